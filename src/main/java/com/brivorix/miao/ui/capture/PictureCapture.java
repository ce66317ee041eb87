/*
 * Starts the camera or the album for its host activity, then decodes the returned picture in
 * onActivityResult and passes it to the listener. The camera writes to one fixed file, which is
 * read back by rebuilding the same URI. The album result comes in the intent's data. Decoding runs
 * twice: first for the size only, then with a power-of-two sample size.
 */
package com.brivorix.miao.ui.capture;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.brivorix.miao.services.FileServices;
import com.brivorix.miao.ui.components.AfterSelectPictureListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 拍照和相册选图，两个选图宿主共用：启动相机或相册，在结果中读出图片交给监听器
 */
public class PictureCapture {
	/**
	 * These request codes let onActivityResult tell its own results apart from the host's other
	 * results.
	 */
	public static final int TAKE_PHOTO = 3021;
	public static final int PICK_PHOTO = 3022;
	// 头像用的图片，长边缩到这个大小左右
	private static final int MAX_SIZE = 480;

	private final Activity activity;
	/**
	 * Set by the host's setAfterSelectPictureListener; while null, results are ignored.
	 */
	AfterSelectPictureListener listener;

	PictureCapture(Activity activity) {
		this.activity = activity;
	}

	// 相机把照片写到这里，相机是另一个应用，所以放在外部缓存目录
	private static File getPhotoFile() {
		return new File(FileServices.externalCacheDir, "capture.jpg");
	}

	void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera saves the full photo to this file instead of returning it in the result
		// intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getPhotoFile()));
		activity.startActivityForResult(intent, TAKE_PHOTO);
	}

	void pickPhoto() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		activity.startActivityForResult(intent, PICK_PHOTO);
	}

	void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or a missing listener ends here, before any file is read.
		if (resultCode != Activity.RESULT_OK || listener == null)
			return;
		Uri uri = null;
		if (requestCode == TAKE_PHOTO)
			uri = Uri.fromFile(getPhotoFile());
		else if (requestCode == PICK_PHOTO && data != null)
			uri = data.getData();
		if (uri == null)
			return;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			decode(uri, options);
			options.inSampleSize = 1;
			// Halves until the long side is at most MAX_SIZE. For 3000x2000: 3000, 1500 and 750
			// are all over 480, so the sample size ends at 8 and the bitmap decodes at about
			// 375x250.
			while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIZE)
				options.inSampleSize *= 2;
			options.inJustDecodeBounds = false;
			// A fresh stream is opened for this pass because the bounds pass has already consumed
			// the first one. If decoding fails it returns null and the listener is not called.
			Bitmap bitmap = decode(uri, options);
			if (bitmap != null)
				listener.onPictureSelected(bitmap);
		} catch (IOException e) {
			Log.e("com.brivorix.miao", e.getMessage(), e);
		}
	}

	private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
		InputStream in = activity.getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}
}
