/*
 * Bottom-style dialog offering camera, album or cancel. Every button dismisses the dialog; camera
 * and album then call the host's IPictureCapture, whose activity result delivers the picture.
 */
package com.brivorix.miao.ui.components;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.brivorix.miao.R;
import com.brivorix.miao.ui.capture.IPictureCapture;

/**
 * 选择图片的对话框：拍照、从相册选择、取消；context 是选图的宿主界面
 */
public class DialogChoosePicture extends Dialog implements View.OnClickListener {
	private final IPictureCapture capture;

	public DialogChoosePicture(Context context, int theme) {
		super(context, theme);
		// The context must implement IPictureCapture, or construction throws ClassCastException.
		this.capture = (IPictureCapture) context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_choose_picture);
		// Set after setContentView, the window spans the full width and wraps its height.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		findViewById(R.id.choose_picture_camera).setOnClickListener(this);
		findViewById(R.id.choose_picture_album).setOnClickListener(this);
		findViewById(R.id.choose_picture_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Dismissing happens for all three buttons; cancel does nothing else.
		dismiss();
		if (v.getId() == R.id.choose_picture_camera) {
			capture.takePhoto();
		} else if (v.getId() == R.id.choose_picture_album) {
			capture.pickPhoto();
		}
	}
}
