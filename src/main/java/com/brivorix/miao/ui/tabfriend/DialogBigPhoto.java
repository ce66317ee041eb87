/*
 * Shows one photo in a dialog that closes when the photo is tapped; the layout and click handler
 * are set in the constructor, so setPhotoPath can be called before show.
 */
package com.brivorix.miao.ui.tabfriend;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.brivorix.miao.R;

/**
 * 大图显示头像，点击关闭
 */
public class DialogBigPhoto extends Dialog {
	ImageView photoView;

	public DialogBigPhoto(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.dialog_big_photo);
		photoView = (ImageView) findViewById(R.id.big_photo_imageview);
		photoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * Shows the image file at file; a missing or undecodable file leaves the default photo.
	 */
	public void setPhotoPath(String file, String username) {
		// Decoded at full resolution, so memory use grows with the image's pixel count.
		Bitmap bitmap = BitmapFactory.decodeFile(file);
		if (bitmap != null) {
			photoView.setImageBitmap(bitmap);
		}
	}
}
