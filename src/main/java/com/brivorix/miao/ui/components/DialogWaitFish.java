/*
 * Wait dialog whose look comes wholly from the dialog_wait_fish layout and the theme passed to the
 * constructor.
 */
package com.brivorix.miao.ui.components;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.brivorix.miao.R;

/**
 * 等待对话框：转动的进度圈和提示文字
 */
public class DialogWaitFish extends Dialog {

	public DialogWaitFish(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_wait_fish);
	}
}
