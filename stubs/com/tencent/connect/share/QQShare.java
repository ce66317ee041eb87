/* Stand-in for the QQ share of Tencent's open SDK: it completes as com.tencent.tauth.Tencent says. */
package com.tencent.connect.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;

public class QQShare {
	public QQShare(Context context, QQToken token) {
	}

	/** shareToQQ */
	public void a(Activity activity, Bundle params, IUiListener listener) {
		Tencent.answer(listener, new JSONObject());
	}

	/** releaseResource */
	public void a() {
	}
}
