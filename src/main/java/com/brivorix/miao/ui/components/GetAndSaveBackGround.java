package com.brivorix.miao.ui.components;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Takes a snapshot of what an activity's window shows.
 */
public class GetAndSaveBackGround {

	/**
	 * Draws the window's decor view on a new bitmap. A view not laid out yet gives a blank
	 * bitmap of the screen's size.
	 */
	public static Bitmap getBackground(Activity activity) {
		View view = activity.getWindow().getDecorView();
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		int width = view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
		int height = view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
