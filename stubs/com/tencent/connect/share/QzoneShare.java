/* Stand-in for the Qzone share of Tencent's open SDK: it completes as com.tencent.tauth.Tencent says. */
package com.tencent.connect.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;

public class QzoneShare {
	public QzoneShare(Context context, QQToken token) {
	}

	/** shareToQzone */
	public void a(Activity activity, Bundle params, IUiListener listener) {
		Tencent.answer(listener, new JSONObject());
	}

	/** releaseResource */
	public void a() {
	}
}
