/*
 * Stand-in for Sina's Weibo SDK (Weibo sign-in and posting). It is not the real service and talks
 * to no server. The account it authorises and the outcome of each call come from system
 * properties, which a test sets with System.setProperty and a run with -D:
 *   weibo.uid (without it an authorisation fails), weibo.token, weibo.expires (seconds),
 *   weibo.screen_name, weibo.gender ("m"/"f"), weibo.avatar: the account;
 *   weibo.result: "complete" (default), "cancel" (authorisation only) or any other text, an
 *   error with that text.
 * Listeners are answered on the main thread, as the service answers once its own screen closes.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

import java.util.UUID;

public class SsoHandler {
	public SsoHandler(Activity activity) {
	}

	/** Answers with uid, access_token, expires_in and the profile (screen_name, gender, avatar_large). */
	public void authorize(final WeiboAuthListener listener) {
		final Bundle values = new Bundle();
		String uid = System.getProperty("weibo.uid", "");
		values.putString("uid", uid);
		values.putString("access_token", System.getProperty("weibo.token", UUID.randomUUID().toString()));
		values.putString("expires_in", System.getProperty("weibo.expires", "7776000"));
		values.putString("screen_name", System.getProperty("weibo.screen_name", uid));
		values.putString("gender", System.getProperty("weibo.gender", ""));
		values.putString("avatar_large", System.getProperty("weibo.avatar", ""));
		final String result = uid.length() == 0 ? "stand-in: no Weibo account set (weibo.uid)"
				: System.getProperty("weibo.result", "complete");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (result.equals("complete")) {
					listener.onComplete(values);
				} else if (result.equals("cancel")) {
					listener.onCancel();
				} else {
					listener.onWeiboException(new WeiboException(result));
				}
			}
		});
	}
}
