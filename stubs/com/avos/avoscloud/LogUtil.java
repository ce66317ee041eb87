// Stand-in for LeanCloud's Android SDK and server: its logger, writing to android.util.Log. It is a stand-in.
package com.avos.avoscloud;

import android.util.Log;

public class LogUtil {
	public static class log {
		static final String TAG = "avoscloud";

		public static void d(String message) {
			Log.d(TAG, String.valueOf(message));
		}

		public static void e(String message) {
			Log.e(TAG, String.valueOf(message));
		}

		public static void e(String message, Exception e) {
			Log.e(TAG, String.valueOf(message), e);
		}
	}
}
