/* Stand-in for Sina's Weibo SDK status API: a post completes as auth.sso.SsoHandler says. */
package com.sina.weibo.sdk.openapi;

import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONObject;

public class StatusesAPI {
	private final Oauth2AccessToken token;

	public StatusesAPI(Oauth2AccessToken token) {
		this.token = token;
	}

	/** Posts a status; the answer is the posted status as JSON. */
	public void update(final String content, final RequestListener listener) {
		final String result = token == null || !token.isSessionValid() ? "stand-in: invalid access token"
				: System.getProperty("weibo.result", "complete");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (result.equals("complete")) {
					listener.onComplete("{\"text\":" + JSONObject.quote(content) + "}");
				} else {
					listener.onWeiboException(new WeiboException(result));
				}
			}
		});
	}
}
