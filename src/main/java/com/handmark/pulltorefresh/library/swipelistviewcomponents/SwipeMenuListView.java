/*
 * Every gesture passes through dispatchTouchEvent before the ListView sees it, and the down point
 * decides its path: a tap that only closes the open menu, a horizontal swipe handed to the row's
 * SwipeMenuLayout, or normal list handling. openView is the one row remembered as open across
 * gestures, and touchView is the row under the current gesture. The caller's adapter is wrapped in
 * a SwipeMenuAdapter that is given this list.
 */
package com.handmark.pulltorefresh.library.swipelistviewcomponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose rows open a menu when swiped to the left. Swiping right, or touching anywhere
 * but the open menu, closes it.
 */
public class SwipeMenuListView extends ListView {

	/**
	 * NONE until the finger passes the slop, X for a swipe owned by the row, Y for scrolling left
	 * to the ListView, CLOSING when the down only closed a menu and the rest of the gesture is
	 * swallowed.
	 */
	private static final int TOUCH_STATE_NONE = 0;
	private static final int TOUCH_STATE_X = 1;
	private static final int TOUCH_STATE_Y = 2;
	private static final int TOUCH_STATE_CLOSING = 3;

	private int touchSlop;
	private float downX;
	private float downY;
	private int touchState;
	private int touchPosition;
	private SwipeMenuLayout touchView;
	/**
	 * Null once the menu is closed here; touchView is null when the down lands off any
	 * SwipeMenuLayout row.
	 */
	private SwipeMenuLayout openView;

	private SwipeMenuCreator menuCreator;
	private OnMenuItemClickListener onMenuItemClickListener;
	private OnSwipeListener onSwipeListener;

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The rows the list shows come from the wrapper, not straight from the caller's adapter.
		super.setAdapter(new SwipeMenuAdapter(getContext(), adapter, this));
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		this.menuCreator = menuCreator;
	}

	SwipeMenuCreator getMenuCreator() {
		return menuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
		this.onMenuItemClickListener = onMenuItemClickListener;
	}

	public void setOnSwipeListener(OnSwipeListener onSwipeListener) {
		this.onSwipeListener = onSwipeListener;
	}

	/** A menu cell was clicked: the listener returns true to keep the menu open. */
	void onMenuItemClick(int position, SwipeMenu menu, int index) {
		// No listener, or a listener returning false, slides the open row shut; true leaves it as
		// it is.
		if (onMenuItemClickListener == null || !onMenuItemClickListener.onMenuItemClick(position, menu, index)) {
			if (openView != null) {
				openView.smoothCloseMenu();
				openView = null;
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touchState = TOUCH_STATE_NONE;
			downX = ev.getX();
			downY = ev.getY();
			// Off any row this is -1, so getChildAt gets a negative index, returns null, and
			// touchView stays null.
			touchPosition = pointToPosition((int) downX, (int) downY);
			View view = getChildAt(touchPosition - getFirstVisiblePosition());
			// A down on the open row's showing menu falls through so a menu cell can take the tap.
			if (openView != null && openView.isOpen() && (view != openView || !openView.isOnMenu(downX))) {
				// a touch outside the open menu only closes it
				openView.smoothCloseMenu();
				openView = null;
				touchState = TOUCH_STATE_CLOSING;
				// Skipping super keeps the down from the list, so no row click or scroll starts.
				return true;
			}
			touchView = view instanceof SwipeMenuLayout ? (SwipeMenuLayout) view : null;
			if (touchView != null) {
				touchView.startSwipe();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchState == TOUCH_STATE_CLOSING) {
				return true;
			}
			float dx = ev.getX() - downX;
			float dy = ev.getY() - downY;
			if (touchState == TOUCH_STATE_NONE && touchView != null) {
				// With slop 16, dx 20 and dy 10 start a swipe; dx 20 and dy 30 become
				// TOUCH_STATE_Y.
				if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
					touchState = TOUCH_STATE_X;
					if (onSwipeListener != null) {
						onSwipeListener.onSwipeStart(touchPosition);
					}
					// the list and the row stop their own handling of this gesture
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(cancel);
					cancel.recycle();
				} else if (Math.abs(dy) > touchSlop) {
					touchState = TOUCH_STATE_Y;
				}
			}
			if (touchState == TOUCH_STATE_X) {
				// dx is measured from the down point, since swipe offsets from the scroll saved in
				// startSwipe.
				touchView.swipe(dx);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The closing gesture's up is swallowed too, so it clicks nothing.
			if (touchState == TOUCH_STATE_CLOSING) {
				return true;
			}
			if (touchState == TOUCH_STATE_X) {
				// Only a row that settles open is remembered; a row swiped shut leaves openView
				// null.
				openView = touchView.settle() ? touchView : null;
				if (onSwipeListener != null) {
					onSwipeListener.onSwipeEnd(touchPosition);
				}
				return true;
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	public static interface OnMenuItemClickListener {
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	public static interface OnSwipeListener {
		void onSwipeStart(int position);

		void onSwipeEnd(int position);
	}
}
