// Stand-in for Xiaomi's push client SDK: the receiver the app subclasses (declared in the app's
// manifest for the action MiPushClient.ACTION). It is a stand-in.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

public abstract class PushMessageReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Serializable message = intent.getSerializableExtra(MiPushClient.EXTRA_MESSAGE);
		if (message instanceof MiPushCommandMessage) {
			onReceiveRegisterResult(context, (MiPushCommandMessage) message);
		} else if (message instanceof MiPushMessage) {
			onReceivePassThroughMessage(context, (MiPushMessage) message);
		}
	}

	public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
	}

	public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
	}
}
