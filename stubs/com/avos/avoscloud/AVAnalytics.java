// Stand-in for LeanCloud's Android SDK and server: analytics and online config, a plain stand-in (nothing is reported).
package com.avos.avoscloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Online parameters are the system properties named "avos.online." + key (a run sets them with
 * System.setProperty); an unset one is "".
 */
public class AVAnalytics {
	static final String PREFIX = "avos.online.";
	static AVOnlineConfigureListener listener;

	public static void enableCrashReport(Context context, boolean enable) {
	}

	public static void onPause(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onFragmentStart(String name) {
	}

	public static void onFragmentEnd(String name) {
	}

	public static void setOnlineConfigureListener(AVOnlineConfigureListener configureListener) {
		listener = configureListener;
	}

	/** Hands the online parameters to the listener on the main thread. */
	public static void updateOnlineConfig(Context context) {
		final AVOnlineConfigureListener l = listener;
		if (l != null)
			new Handler(Looper.getMainLooper()).post(() -> {
				Map<String, String> params = new HashMap<String, String>();
				for (String name : System.getProperties().stringPropertyNames())
					if (name.startsWith(PREFIX))
						params.put(name.substring(PREFIX.length()), System.getProperty(name));
				l.onDataReceived(new JSONObject(params));
			});
	}

	public static String getConfigParams(Context context, String key) {
		return System.getProperty(PREFIX + key, "");
	}
}
