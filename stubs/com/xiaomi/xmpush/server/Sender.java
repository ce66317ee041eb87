// Stand-in for Xiaomi's push server (reached through its server SDK's Sender): the server commands
// other machines, so this one only keeps each sent message for its registration id until the
// device collects it (MiPushClient.registerPush). It is a stand-in.
package com.xiaomi.xmpush.server;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Sender {
	private static final Map<String, List<Message>> held = new HashMap<String, List<Message>>();
	private final String appSecret;

	public Sender(String appSecret) {
		this.appSecret = appSecret;
	}

	/** Blocking. A sender without an app secret is refused, as the server authenticates each app. */
	public void send(Message message, String regId) throws IOException {
		if (TextUtils.isEmpty(appSecret))
			throw new IOException("invalid app secret");
		synchronized (held) {
			List<Message> messages = held.get(regId);
			if (messages == null) {
				messages = new ArrayList<Message>();
				held.put(regId, messages);
			}
			messages.add(message);
		}
	}

	/** The device side: takes the messages held for regId. */
	public static List<Message> takeHeld(String regId) {
		synchronized (held) {
			List<Message> messages = held.remove(regId);
			return messages != null ? messages : new ArrayList<Message>();
		}
	}
}
