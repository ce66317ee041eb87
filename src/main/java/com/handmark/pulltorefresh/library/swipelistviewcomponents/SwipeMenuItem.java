/*
 * Holds the look of one swipe-menu button as plain fields; only the background is resolved through
 * the context, and the rest is stored as given. Unset fields keep Java defaults: null title, icon
 * and background, and zero colour, size and width.
 */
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

	public int getTitleColor() {
		return titleColor;
	}

	public int getTitleSize() {
		return titleSize;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}

	public Drawable getBackground() {
		return background;
	}

	public int getWidth() {
		return width;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleSize(int titleSize) {
		this.titleSize = titleSize;
	}

	public void setTitleColor(int titleColor) {
		this.titleColor = titleColor;
	}

	public void setBackground(int resId) {
		// Resolves the resource at once with the constructor's context, so a bad id throws here
		// rather than when the menu is drawn.
		this.background = mContext.getResources().getDrawable(resId);
	}

	public void setWidth(int width) {
		this.width = width;
	}
}
