/*
 * Wraps another ListAdapter so each row can carry a swipe menu. A new row gets the wrapped
 * adapter's view plus a menu built for the row's view type by the list's creator. A recycled row
 * has its menu closed and its content view rebound by the wrapped adapter. Menu clicks come back
 * through onItemClick and go to the list view with the row's position; data and observer calls go
 * straight to the wrapped adapter.
 */
package com.handmark.pulltorefresh.library.swipelistviewcomponents;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

/**
 * Wraps the list's adapter: each row becomes a SwipeMenuLayout holding the adapter's view and the
 * menu built for the row's view type. Everything else passes through to the wrapped adapter.
 */
public class SwipeMenuAdapter implements WrapperListAdapter, SwipeMenuView.OnSwipeItemClickListener {

	private ListAdapter mAdapter;
	private Context mContext;
	private SwipeMenuListView mListView;

	public SwipeMenuAdapter(Context context, ListAdapter adapter, SwipeMenuListView listView) {
		mContext = context;
		mAdapter = adapter;
		mListView = listView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SwipeMenuLayout layout;
		if (convertView == null) {
			View contentView = mAdapter.getView(position, null, parent);
			SwipeMenu menu = new SwipeMenu(mContext);
			// The view type is set before the creator runs, so it can build a different menu per
			// type.
			menu.setViewType(mAdapter.getItemViewType(position));
			// With no creator the menu stays empty.
			if (mListView.getMenuCreator() != null) {
				mListView.getMenuCreator().create(menu);
			}
			SwipeMenuView menuView = new SwipeMenuView(menu, mListView);
			menuView.setOnSwipeItemClickListener(this);
			layout = new SwipeMenuLayout(contentView, menuView);
		} else {
			// Recycled views were built by this method, so the cast holds; the list reuses views
			// only within the same view type, so the existing menu still fits.
			layout = (SwipeMenuLayout) convertView;
			// Closing first keeps a menu left open on the old row from showing on the new one.
			layout.closeMenu();
			// The returned view is ignored, so the wrapped adapter must rebind the given content
			// view in place.
			mAdapter.getView(position, layout.getContentView(), parent);
		}
		// Set on every bind, new or recycled, so the row reflects its current position.
		layout.setPosition(position);
		return layout;
	}

	@Override
	public void onItemClick(SwipeMenuView view, SwipeMenu menu, int index) {
		mListView.onMenuItemClick(view.getPosition(), menu, index);
	}

	@Override
	public ListAdapter getWrappedAdapter() {
		return mAdapter;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return mAdapter.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		return mAdapter.isEnabled(position);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Observers register on the wrapped adapter, so its change notifications reach the list
		// directly.
		mAdapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mAdapter.unregisterDataSetObserver(observer);
	}

	@Override
	public int getCount() {
		return mAdapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		return mAdapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return mAdapter.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return mAdapter.hasStableIds();
	}

	@Override
	public int getItemViewType(int position) {
		return mAdapter.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return mAdapter.getViewTypeCount();
	}

	@Override
	public boolean isEmpty() {
		return mAdapter.isEmpty();
	}
}
