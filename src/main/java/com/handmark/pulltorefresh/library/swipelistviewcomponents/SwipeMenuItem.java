package com.handmark.pulltorefresh.library.swipelistviewcomponents;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One cell of a swipe menu: title, title size and colour, icon, background and width in px.
 */
public class SwipeMenuItem {

	private Context mContext;
	private String title;
	private Drawable icon;
	private Drawable background;
	private int titleColor;
	private int titleSize;
	private int width;

	public SwipeMenuItem(Context context) {
		mContext = context;
	}

	public int a() {
		return titleColor;
	}

	public int b() {
		return titleSize;
	}

	public String c() {
		return title;
	}

	public Drawable d() {
		return icon;
	}

	public Drawable e() {
		return background;
	}

	public int f() {
		return width;
	}

	public void a(String title) {
		this.title = title;
	}

	public void a(int titleSize) {
		this.titleSize = titleSize;
	}

	public void b(int titleColor) {
		this.titleColor = titleColor;
	}

	public void c(int resId) {
		this.background = mContext.getResources().getDrawable(resId);
	}

	public void d(int width) {
		this.width = width;
	}
}
