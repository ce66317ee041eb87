package com.brivorix.miao.ui.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.brivorix.miao.ui.tabmain.FragmentMain;

/**
 * Declared in the manifest for CONNECTIVITY_CHANGE. On each change it shows the listener's
 * no-network bar while there is no connection and hides it once connected.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {
	private static FragmentMain listener = null;

	public static void setListener(FragmentMain fragment) {
		listener = fragment;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		boolean connected = info != null && info.isConnected();
		if (listener != null && listener.noNetworkLayout != null) {
			listener.noNetworkLayout.setVisibility(connected ? View.GONE : View.VISIBLE);
		}
	}
}
