// Stand-in for LeanCloud's instant messaging SDK and server: a conversation, as one client sees it.
// Its messages are kept in the in-process cloud store (AVStore). It is a stand-in.
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVStore;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AVIMConversation {
	private final AVIMClient client;
	private final String conversationId;
	private final List<String> members;

	AVIMConversation(AVIMClient client, String conversationId, List<String> members) {
		this.client = client;
		this.conversationId = conversationId;
		this.members = members;
	}

	public String getConversationId() {
		return conversationId;
	}

	/** Stores the message as sent by this client; the other members' open clients receive it. */
	public void sendMessage(final AVIMTypedMessage message, final AVIMConversationCallback callback) {
		message.from = client.getClientId();
		message.conversationId = conversationId;
		AVStore.inBackground(() -> {
			if (!client.open)
				throw new AVException("The client is not open.");
			Map<String, Object> fields = new HashMap<String, Object>();
			fields.put("convId", conversationId);
			fields.put("from", message.from);
			fields.put("content", message.content);
			AVStore.insert(AVIMClient.MESSAGE, fields);
			return null;
		}, (r, e) -> {
			if (e == null)
				AVIMClient.deliver(message, members);
			if (callback != null)
				callback.done(e);
		});
	}

	/** The last limit messages of the conversation, oldest first. */
	public void queryMessages(final int limit, final AVIMMessagesQueryCallback callback) {
		AVStore.inBackground(() -> {
			List<AVIMTypedMessage> messages = new ArrayList<AVIMTypedMessage>();
			synchronized (AVStore.class) {
				for (Map<String, Object> row : AVStore.table(AVIMClient.MESSAGE).values())
					if (conversationId.equals(row.get("convId"))) {
						// text is the only message type here
						AVIMTextMessage message = new AVIMTextMessage();
						message.from = (String) row.get("from");
						message.conversationId = conversationId;
						message.content = (String) row.get("content");
						messages.add(message);
					}
			}
			return new ArrayList<AVIMTypedMessage>(messages.subList(Math.max(0, messages.size() - limit), messages.size()));
		}, (messages, e) -> callback.done(messages, e));
	}
}
