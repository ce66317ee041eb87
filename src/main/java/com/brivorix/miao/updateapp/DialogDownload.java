/*
 * Shows download progress. After its layout is bound, it starts a DownloadTask that writes the
 * percentage into percentText and dismisses this dialog when it finishes.
 */
package com.brivorix.miao.updateapp;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.brivorix.miao.R;

public class DialogDownload extends Dialog {


	/**
	 * Package-private so that DownloadTask can update it directly.
	 */
	TextView percentText ;
	
	public DialogDownload(Context context  , int theme ) {
		super(context  , theme);
	}

	private void initViews()
	{
		percentText = (TextView) this.findViewById(R.id.percent_download );
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_downloadapp);
		initViews();
		new DownloadTask ( this ).execute();
	}

}
