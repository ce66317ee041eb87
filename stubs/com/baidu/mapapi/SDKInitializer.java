// Stand-in for Baidu's map SDK: its start-up. It is a stand-in: there is no key or engine to start.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	private static Context context;

	public static void initialize(Context context) {
		SDKInitializer.context = context;
	}

	/** The context kept by initialize; the icons load their resources through it. */
	public static Context getContext() {
		return context;
	}
}
