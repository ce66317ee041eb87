package com.handmark.pulltorefresh.library.swipelistviewcomponents;

import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * One list row: the adapter's content view with the menu view laid out to its right. Scrolling
 * the row to the left moves both, so the menu slides in; it settles open or closed.
 */
public class SwipeMenuLayout extends FrameLayout {

	private static final int SETTLE_DURATION = 200;

	private View mContentView;
	private SwipeMenuView mMenuView;
	private Scroller mScroller;
	private int startScrollX;
	private boolean open;

	private final Runnable settleStep = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), 0);
				postOnAnimation(this);
			}
		}
	};

	public SwipeMenuLayout(View contentView, SwipeMenuView menuView) {
		super(contentView.getContext());
		mContentView = contentView;
		mMenuView = menuView;
		mMenuView.setLayout(this);
		mScroller = new Scroller(getContext());
		setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		if (contentView.getLayoutParams() == null) {
			contentView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		addView(contentView);
		addView(menuView);
	}

	public View getContentView() {
		return mContentView;
	}

	public boolean isOpen() {
		return open;
	}

	public void setPosition(int position) {
		mMenuView.setPosition(position);
	}

	private int menuWidth() {
		return mMenuView.getWidth();
	}

	/** Whether x (in the list's coordinates) falls on the part of the menu that shows. */
	boolean isOnMenu(float x) {
		return x - getLeft() + getScrollX() >= getWidth();
	}

	void startSwipe() {
		mScroller.forceFinished(true);
		startScrollX = getScrollX();
	}

	void swipe(float dx) {
		int x = (int) (startScrollX - dx);
		scrollTo(Math.max(0, Math.min(x, menuWidth())), 0);
	}

	/** Settles open when more than half of the menu shows; returns whether it is open. */
	boolean settle() {
		if (menuWidth() > 0 && getScrollX() > menuWidth() / 2) {
			smoothOpenMenu();
		} else {
			smoothCloseMenu();
		}
		return open;
	}

	public void smoothOpenMenu() {
		open = true;
		smoothScrollTo(menuWidth());
	}

	public void smoothCloseMenu() {
		open = false;
		smoothScrollTo(0);
	}

	public void closeMenu() {
		mScroller.forceFinished(true);
		open = false;
		scrollTo(0, 0);
	}

	private void smoothScrollTo(int x) {
		mScroller.startScroll(getScrollX(), 0, x - getScrollX(), 0, SETTLE_DURATION);
		removeCallbacks(settleStep);
		postOnAnimation(settleStep);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChild(mContentView, widthMeasureSpec, heightMeasureSpec);
		int height = mContentView.getMeasuredHeight();
		mMenuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		setMeasuredDimension(resolveSize(mContentView.getMeasuredWidth(), widthMeasureSpec), height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		mContentView.layout(0, 0, width, height);
		mMenuView.layout(width, 0, width + mMenuView.getMeasuredWidth(), height);
	}
}
