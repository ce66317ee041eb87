/* Stand-in for the Tencent Weibo post of Tencent's open SDK: it completes as com.tencent.tauth.Tencent says. */
package com.tencent.open.t;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;

public class Weibo {
	public Weibo(Context context, QQToken token) {
	}

	/** sendText */
	public void a(String text, IUiListener listener) {
		Tencent.answer(listener, new JSONObject());
	}

	/** releaseResource */
	public void a() {
	}
}
