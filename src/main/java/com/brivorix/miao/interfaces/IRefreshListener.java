/*
 * Contract for a screen that takes refresh messages and tracks whether it is refreshing.
 */
package com.brivorix.miao.interfaces;

import android.os.Message;

public interface IRefreshListener {
	void onRefresh(Message message);

	boolean isRefreshable();

	void setRefreshing(boolean refreshing);
}
