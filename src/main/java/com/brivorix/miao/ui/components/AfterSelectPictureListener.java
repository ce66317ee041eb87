/*
 * Receives the bitmap chosen from the camera or the album.
 */
package com.brivorix.miao.ui.components;

import android.graphics.Bitmap;

/**
 * 拍照或从相册选择图片之后的回调
 */
public interface AfterSelectPictureListener {

	void onPictureSelected(Bitmap bitmap);
}
