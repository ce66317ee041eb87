/*
 * Horizontal row of clickable menu cells for one swiped list item, built from a SwipeMenu's items
 * in order. Each cell holds the item's icon and/or title. Clicks reach the listener with the
 * cell's index, but only while the layout given through setLayout is open.
 */
package com.handmark.pulltorefresh.library.swipelistviewcomponents;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SwipeMenuView extends LinearLayout implements View.OnClickListener {

	private SwipeMenuListView listView;
	private SwipeMenuLayout swipeMenuLayout;
	private SwipeMenu menu;
	private OnSwipeItemClickListener onItemClickListener;
	private int position;

	public SwipeMenuView(SwipeMenu menu, SwipeMenuListView listView) {
		super(menu.getContext());
		this.listView = listView;
		this.menu = menu;
        int i = 0;
		// The counter gives the cells ids 0, 1, 2 and so on in menu order.
		for (SwipeMenuItem item : menu.getMenuItems()) {
			addItemView(item, i);
            i++;
		}
	}

	private ImageView createIconView(SwipeMenuItem item) {
		ImageView iv = new ImageView(getContext());
		iv.setImageDrawable(item.getIcon());
		return iv;
	}

	private void addItemView(SwipeMenuItem item, int id) {
		// Cell width comes from the item, and its height fills the row.
		LayoutParams params = new LayoutParams(item.getWidth(),
				LayoutParams.MATCH_PARENT);
		LinearLayout parent = new LinearLayout(getContext());
        // The view id is the item's position in the menu, and onClick passes it on as the index,
        // so ids must follow the order of menu.getMenuItems().
        parent.setId(id);
		parent.setGravity(Gravity.CENTER);
		parent.setOrientation(LinearLayout.VERTICAL);
		parent.setLayoutParams(params);
		parent.setBackgroundDrawable(item.getBackground());
		parent.setOnClickListener(this);
		addView(parent);

		// An item with neither icon nor title still gets an empty clickable cell of its width.
		if (item.getIcon() != null) {
			parent.addView(createIconView(item));
		}
		if (!TextUtils.isEmpty(item.getTitle())) {
			parent.addView(createTextView(item));
		}
	}

	private TextView createTextView(SwipeMenuItem item) {
		TextView tv = new TextView(getContext());
		tv.setText(item.getTitle());
		tv.setGravity(Gravity.CENTER);
		// The single-argument setTextSize takes the size in sp units.
		tv.setTextSize(item.getTitleSize());
		tv.setTextColor(item.getTitleColor());
		return tv;
	}

	@Override
	public void onClick(View v) {
		// With a listener set, a click before setLayout has been called throws a
		// NullPointerException here. With no listener, the layout is never checked.
		if (onItemClickListener != null && this.swipeMenuLayout.isOpen()) {
			onItemClickListener.onItemClick(this, menu, v.getId());
		}
	}

	public OnSwipeItemClickListener getOnSwipeItemClickListener() {
		return onItemClickListener;
	}

	public void setOnSwipeItemClickListener(
			OnSwipeItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	public void setLayout(SwipeMenuLayout mLayout) {
		this.swipeMenuLayout = mLayout;
	}

	public int getPosition() {
		return position;
	}

	/**
	 * Read back through getPosition; nothing else in this class reads it.
	 */
	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * index is the clicked cell's view id, which is the item's position in menu.getMenuItems().
	 */
	public static interface OnSwipeItemClickListener {
		void onItemClick(SwipeMenuView view, SwipeMenu menu, int index);
	}
}
