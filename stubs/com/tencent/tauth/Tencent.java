/*
 * Stand-in for Tencent's open SDK (QQ sign-in and sharing). It is not the real service and talks
 * to no server. The account it signs in and the outcome of each call come from system
 * properties, which a test sets with System.setProperty and a run with -D:
 *   tencent.openid (without it a sign-in fails), tencent.token, tencent.expires (seconds),
 *   tencent.nickname, tencent.gender ("男"/"女"), tencent.figureurl: the account;
 *   tencent.result: "complete" (default), "cancel" or any other text, an error with that text.
 * Listeners are answered on the main thread, as the service answers once its own screen closes.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.connect.auth.QQToken;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Tencent {
	private static Tencent instance = null;
	private final QQToken token = new QQToken();

	/** createInstance: one instance per process. */
	public static synchronized Tencent a(String appId, Context context) {
		if (instance == null) {
			instance = new Tencent();
		}
		return instance;
	}

	/** isSessionValid */
	public boolean a() {
		return !TextUtils.isEmpty(token.openId) && !TextUtils.isEmpty(token.accessToken)
				&& System.currentTimeMillis() < token.expiresAt;
	}

	/** getQQToken */
	public QQToken f() {
		return token;
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		token.expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
		token.accessToken = accessToken;
	}

	public void setOpenId(String openId) {
		token.openId = openId;
	}

	public void logout(Context context) {
		token.openId = null;
		token.accessToken = null;
		token.expiresAt = 0;
	}

	/**
	 * Signs in the account of the properties: the response holds openid, access_token, expires_in
	 * and the profile (nickname, gender, figureurl_qq_2); on success the session is set.
	 */
	public void login(Activity activity, String scope, IUiListener listener) {
		JSONObject response = null;
		String openId = System.getProperty("tencent.openid", "");
		if (openId.length() > 0) {
			Map<String, String> values = new HashMap<String, String>();
			values.put("openid", openId);
			values.put("access_token", System.getProperty("tencent.token", UUID.randomUUID().toString()));
			values.put("expires_in", System.getProperty("tencent.expires", "7776000"));
			values.put("nickname", System.getProperty("tencent.nickname", openId));
			values.put("gender", System.getProperty("tencent.gender", ""));
			values.put("figureurl_qq_2", System.getProperty("tencent.figureurl", ""));
			response = new JSONObject(values);
			if (System.getProperty("tencent.result", "complete").equals("complete")) {
				setOpenId(openId);
				setAccessToken(values.get("access_token"), values.get("expires_in"));
			}
		}
		answer(listener, response);
	}

	/** Answers a listener on the main thread as tencent.result says; a null response is an error. */
	public static void answer(final IUiListener listener, final Object response) {
		final String result = response == null ? "stand-in: no QQ account set (tencent.openid)"
				: System.getProperty("tencent.result", "complete");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (result.equals("complete")) {
					listener.a(response);
				} else if (result.equals("cancel")) {
					listener.a();
				} else {
					listener.a(new UiError(result));
				}
			}
		});
	}
}
