// Stand-in for LeanCloud's Android SDK and server: SDK set-up and SMS codes. It is a stand-in.
package com.avos.avoscloud;

import android.content.Context;

public class AVOSCloud {
	/** Keeps the application context (for the current user's file); the keys reach no server here. */
	public static void initialize(Context context, String applicationId, String clientKey) {
		AVStore.context = context.getApplicationContext();
	}

	/** Texts a new code to the phone (see AVStore.sendSmsCode for the log line). */
	public static void requestSMSCode(String phone, String applicationName, String operation, int ttlMinutes) throws AVException {
		AVStore.sendSmsCode(phone);
	}

	public static void verifySMSCodeInBackground(final String code, final String phone, final AVMobilePhoneVerifyCallback callback) {
		AVStore.inBackground(() -> AVStore.useSmsCode(code, phone), (r, e) -> callback.done(e));
	}
}
