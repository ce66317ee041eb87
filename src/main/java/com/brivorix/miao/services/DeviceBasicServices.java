/*
 * Static holders for a shared DeviceInformation and the application Context given to
 * setAppContext.
 */
package com.brivorix.miao.services;

import android.content.Context;

import com.brivorix.miao.model.DeviceInformation;

public final class DeviceBasicServices {
	public static DeviceInformation deviceInfo = null;
	private static Context appContext = null;

	public static void setAppContext(Context ctx) {
		appContext = ctx;		
	}

}
