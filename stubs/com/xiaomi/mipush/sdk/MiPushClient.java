// Stand-in for Xiaomi's push client SDK: there is no push channel; this app install gets a
// registration id, and the messages the push server stand-in holds for it are handed to the app's
// PushMessageReceiver subclass. It is a stand-in.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.xiaomi.xmpush.server.Message;
import com.xiaomi.xmpush.server.Sender;

import java.io.Serializable;
import java.util.UUID;

public abstract class MiPushClient {
	static final String ACTION = "com.xiaomi.mipush.RECEIVE_MESSAGE";
	static final String EXTRA_MESSAGE = "message";

	/**
	 * The registration id is made once and kept (preferences "mipush") until unregisterPush. The
	 * register result, then each message held for the id, goes to the receiver as a broadcast, so
	 * they arrive on the main thread in that order.
	 */
	public static void registerPush(Context context, String appId, String appKey) {
		SharedPreferences prefs = context.getSharedPreferences("mipush", Context.MODE_PRIVATE);
		String regId = prefs.getString("regId", null);
		if (regId == null) {
			regId = UUID.randomUUID().toString();
			prefs.edit().putString("regId", regId).commit();
		}
		Logger.log("registered " + appId + " as " + regId);
		deliver(context, new MiPushCommandMessage(regId));
		for (Message message : Sender.takeHeld(regId)) {
			deliver(context, new MiPushMessage(message.getTitle(), message.getDescription(), message.getExtra()));
		}
	}

	public static void unregisterPush(Context context) {
		context.getSharedPreferences("mipush", Context.MODE_PRIVATE).edit().remove("regId").commit();
	}

	/** Nothing in this app sends to a topic, so a subscription changes nothing here. */
	public static void subscribe(Context context, String topic, String category) {
		Logger.log("subscribed " + topic);
	}

	private static void deliver(Context context, Serializable message) {
		Intent intent = new Intent(ACTION);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
	}
}
