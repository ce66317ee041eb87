// Stand-in for LeanCloud's instant messaging SDK: a message of a conversation. It is a stand-in.
package com.avos.avoscloud.im.v2;

/** Sender, conversation and time are set when the message is sent (or read back from the store). */
public class AVIMTypedMessage {
	String messageId;
	String from;
	String conversationId;
	long timestamp;
	String content;

	public String getMessageId() {
		return messageId;
	}

	public String getFrom() {
		return from;
	}

	public String getConversationId() {
		return conversationId;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
