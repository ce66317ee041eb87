// Stand-in for Xiaomi's push client SDK: a message handed to the app's receiver. It is a stand-in.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MiPushMessage implements Serializable {
	private final String title;
	private final String description;
	private final HashMap<String, String> extra;

	MiPushMessage(String title, String description, Map<String, String> extra) {
		this.title = title;
		this.description = description;
		this.extra = new HashMap<String, String>(extra);
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public Map<String, String> getExtra() {
		return extra;
	}
}
