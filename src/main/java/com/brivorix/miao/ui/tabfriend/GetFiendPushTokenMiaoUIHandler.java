/*
 * Receives the result of the user query started by OnMiaoHimClick. On what 0 with a non-empty
 * List, it stores the first user's push token under "pushtoken" in the activity's shared extras.
 * It then always calls sendMiao, even when the query failed or returned nothing.
 */
package com.brivorix.miao.ui.tabfriend;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.ui.MiaoUICallBack;

import java.util.List;

class GetFiendPushTokenMiaoUIHandler extends MiaoUICallBack {
	final FriendDetailActivity activity;

	Bundle extras = null;
	FriendDetailActivity activityRef;

	public GetFiendPushTokenMiaoUIHandler(FriendDetailActivity activity,
			Context activityRef, Bundle extras) {
		super(activityRef);
		this.activity = activity;
		this.activityRef = (FriendDetailActivity) activityRef;
		this.extras = extras;
	}

	@Override
	public void handleMessage(Message msg) {
		// A failed or empty result stores nothing, so the next click runs the query again.
		if (msg.what == 0 && msg.obj != null && (msg.obj instanceof List)) {
			List<MiaoUser> muserList = (List<MiaoUser>) msg.obj;
			if (muserList.size() > 0) {
				MiaoUser m = muserList.get(0);
				extras.putString("pushtoken", m.getPushToken());
			}
		}
		activityRef.sendMiao();
		super.handleMessage(msg);
	}

}
