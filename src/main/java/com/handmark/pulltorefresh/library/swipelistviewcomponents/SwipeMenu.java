package com.handmark.pulltorefresh.library.swipelistviewcomponents;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu items of one row, built by a SwipeMenuCreator for the row's view type.
 */
public class SwipeMenu {

	private Context mContext;
	private List<SwipeMenuItem> mItems;
	private int mViewType;

	public SwipeMenu(Context context) {
		mContext = context;
		mItems = new ArrayList<SwipeMenuItem>();
	}

	public Context getContext() {
		return mContext;
	}

	public List<SwipeMenuItem> getMenuItems() {
		return mItems;
	}

	public int getViewType() {
		return mViewType;
	}

	public void addMenuItem(SwipeMenuItem item) {
		mItems.add(item);
	}

	public void setViewType(int viewType) {
		this.mViewType = viewType;
	}
}
