// Stand-in for Xiaomi's push server SDK: a message to send, as built by the app. It is a stand-in.
package com.xiaomi.xmpush.server;

import java.util.HashMap;
import java.util.Map;

public class Message {
	private String title;
	private String description;
	private String payload;
	private final Map<String, String> extra = new HashMap<String, String>();

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public Map<String, String> getExtra() {
		return extra;
	}

	public static class Builder {
		private final Message message = new Message();

		public Builder title(String title) {
			message.title = title;
			return this;
		}

		public Builder description(String description) {
			message.description = description;
			return this;
		}

		/**
		 * Payload is stored but never delivered here; Xiaomi's server delivers it as the message
		 * content.
		 */
		public Builder payload(String payload) {
			message.payload = payload;
			return this;
		}

		public Builder extra(String key, String value) {
			message.extra.put(key, value);
			return this;
		}

		public Message build() {
			return message;
		}
	}
}
