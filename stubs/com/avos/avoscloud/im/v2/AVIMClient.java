// Stand-in for LeanCloud's instant messaging SDK and server: a user's messaging client, with the
// conversations and messages kept in the in-process cloud store (AVStore). It is a stand-in.
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVStore;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One client per clientId (a user's objectId), process-wide. A conversation is an AVStore row of
 * "_Conversation" (members "m"); a message a row of "_Message" ("convId", "from", "content").
 * A message sent reaches the open clients of the other members through the handler registered
 * with AVIMMessageManager. Work runs on AVStore.EXECUTOR, callbacks on the main thread.
 */
public class AVIMClient {
	static final String CONVERSATION = "_Conversation";
	static final String MESSAGE = "_Message";
	private static final Map<String, AVIMClient> clients = new HashMap<String, AVIMClient>();

	private final String clientId;
	volatile boolean open;

	private AVIMClient(String clientId) {
		this.clientId = clientId;
	}

	public static synchronized AVIMClient getInstance(String clientId) {
		AVIMClient client = clients.get(clientId);
		if (client == null)
			clients.put(clientId, client = new AVIMClient(clientId));
		return client;
	}

	public String getClientId() {
		return clientId;
	}

	public void open(final AVIMClientCallback callback) {
		AVStore.inBackground(() -> null, (r, e) -> {
			open = true;
			if (callback != null)
				callback.done(this, null);
		});
	}

	public void close(final AVIMClientCallback callback) {
		open = false;
		AVStore.inBackground(() -> null, (r, e) -> {
			if (callback != null)
				callback.done(this, null);
		});
	}

	/** The conversation of exactly these members and this client; a new one when there is none. */
	public void createConversation(final List<String> members, final AVIMConversationCreatedCallback callback) {
		AVStore.inBackground(() -> {
			if (!open)
				throw new AVException("The client is not open.");
			Set<Object> wanted = new HashSet<Object>(members);
			wanted.add(clientId);
			synchronized (AVStore.class) {
				for (Map<String, Object> row : AVStore.table(CONVERSATION).values())
					if (new HashSet<Object>((List<?>) row.get("m")).equals(wanted))
						return (String) row.get("objectId");
				Map<String, Object> fields = new HashMap<String, Object>();
				fields.put("m", new ArrayList<Object>(wanted));
				return (String) AVStore.insert(CONVERSATION, fields).get("objectId");
			}
		}, (id, e) -> callback.done(e == null ? getConversation(id) : null, e));
	}

	/** The stored conversation with this id, seen by this client; null when there is none. */
	@SuppressWarnings("unchecked")
	public AVIMConversation getConversation(String conversationId) {
		try {
			synchronized (AVStore.class) {
				List<String> members = (List<String>) AVStore.row(CONVERSATION, conversationId).get("m");
				return new AVIMConversation(this, conversationId, new ArrayList<String>(members));
			}
		} catch (AVException e) {
			return null;
		}
	}

	/** Hands a stored message to the open clients of the other members (called on the main thread). */
	static void deliver(AVIMTypedMessage message, List<String> members) {
		for (String member : members) {
			AVIMClient client;
			synchronized (AVIMClient.class) {
				client = clients.get(member);
			}
			if (client != null && client.open && !member.equals(message.from) && AVIMMessageManager.defaultHandler != null)
				AVIMMessageManager.defaultHandler.onMessage(message, client.getConversation(message.conversationId), client);
		}
	}
}
