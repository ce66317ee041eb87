// Stand-in for leanchatlib (a chat UI library that is not served): the current user's chat
// connection over the instant messaging stand-in. It is a stand-in.
package com.avoscloud.leanchatlib.controller;

import android.content.Context;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMMessageHandler;
import com.avos.avoscloud.im.v2.AVIMMessageManager;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * One per process. Messages reaching the current user's client go to the chat room showing their
 * conversation, else to the adapter's shouldShowNotification.
 */
public class ChatManager {
	private static ChatManager instance;

	private Context context;
	private ChatManagerAdapter adapter;
	private String selfId;
	private AVIMClient client;
	private final Map<String, AVIMConversation> conversations = new HashMap<String, AVIMConversation>();
	private String chatRoomConversationId;
	private AVIMMessageHandler chatRoomHandler;

	/** getInstance */
	public static synchronized ChatManager a() {
		if (instance == null)
			instance = new ChatManager();
		return instance;
	}

	public static ChatManager getInstance() {
		return a();
	}

	/** init */
	public void a(Context context) {
		this.context = context;
		AVIMMessageManager.registerDefaultMessageHandler(new AVIMMessageHandler() {
			@Override
			public void onMessage(AVIMTypedMessage message, AVIMConversation conversation, AVIMClient client) {
				if (client != ChatManager.this.client)
					return;
				if (chatRoomHandler != null && conversation.getConversationId().equals(chatRoomConversationId))
					chatRoomHandler.onMessage(message, conversation, client);
				else if (adapter != null)
					adapter.a(ChatManager.this.context, selfId, conversation, message);
			}
		});
	}

	/** setChatManagerAdapter */
	public void a(ChatManagerAdapter adapter) {
		this.adapter = adapter;
	}

	/** setupDatabaseWithSelfId */
	public void a(String selfId) {
		this.selfId = selfId;
	}

	/** openClientWithSelfId */
	public void a(String selfId, AVIMClientCallback callback) {
		this.selfId = selfId;
		client = AVIMClient.getInstance(selfId);
		client.open(callback);
	}

	/** closeWithCallback */
	public void a(AVIMClientCallback callback) {
		if (client == null) {
			callback.done(null, null);
			return;
		}
		client.close(callback);
		client = null;
	}

	/** fetchConversationWithUserId: the one-to-one conversation with the user. */
	public void a(String userId, AVIMConversationCreatedCallback callback) {
		if (client == null) {
			callback.done(null, new AVException("The chat is not connected."));
			return;
		}
		client.createConversation(Arrays.asList(userId), callback);
	}

	/** registerConversation */
	public void a(AVIMConversation conversation) {
		conversations.put(conversation.getConversationId(), conversation);
	}

	/** A conversation registered before; null when there is none. */
	public AVIMConversation getConversation(String conversationId) {
		return conversations.get(conversationId);
	}

	/** The chat room on screen gets the messages of its conversation (a null handler: none on screen). */
	public void setChatRoom(String conversationId, AVIMMessageHandler handler) {
		chatRoomConversationId = conversationId;
		chatRoomHandler = handler;
	}
}
