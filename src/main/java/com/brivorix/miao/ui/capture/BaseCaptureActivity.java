/*
 * Hosts picture selection in an activity. It forwards the camera and album requests to a
 * PictureCapture bound to itself, and passes every activity result on so that PictureCapture can
 * deliver the chosen bitmap.
 */
package com.brivorix.miao.ui.capture;

import android.content.Intent;

import com.brivorix.miao.ui.BaseActivity;
import com.brivorix.miao.ui.components.AfterSelectPictureListener;

/**
 * 可以拍照或从相册选择图片的界面，选好的图片交给 AfterSelectPictureListener
 */
public class BaseCaptureActivity extends BaseActivity implements IPictureCapture
{
	private PictureCapture capture = new PictureCapture(this);

	public void setAfterSelectPictureListener(AfterSelectPictureListener listener)
	{
		// Without a listener, PictureCapture drops every result.
		capture.listener = listener;
	}

	@Override
	public void takePhoto()
	{
		capture.takePhoto();
	}

	@Override
	public void pickPhoto()
	{
		capture.pickPhoto();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded; PictureCapture ignores request codes other than its own.
		capture.onActivityResult(requestCode, resultCode, data);
	}
}
