package com.handmark.pulltorefresh.library.swipelistviewcomponents;

/**
 * Fills the menu of a row; the menu carries the row's view type.
 */
public interface SwipeMenuCreator {

	void create(SwipeMenu menu);
}
