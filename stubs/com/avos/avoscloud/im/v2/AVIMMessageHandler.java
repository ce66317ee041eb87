// Stand-in for LeanCloud's instant messaging SDK: receives the messages that reach an open client. It is a stand-in.
package com.avos.avoscloud.im.v2;

public abstract class AVIMMessageHandler {
	/** Called on the main thread for each message another member sends in a conversation of client. */
	public abstract void onMessage(AVIMTypedMessage message, AVIMConversation conversation, AVIMClient client);
}
