/*
 * Host that DialogChoosePicture calls to launch the camera or album.
 */
package com.brivorix.miao.ui.capture;

/**
 * 选择图片的宿主界面：DialogChoosePicture 通过它启动拍照或相册
 */
public interface IPictureCapture {

	void takePhoto();

	void pickPhoto();
}
