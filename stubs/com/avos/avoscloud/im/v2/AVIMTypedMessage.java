// Stand-in for LeanCloud's instant messaging SDK: a message of a conversation. It is a stand-in.
package com.avos.avoscloud.im.v2;

/** Sender and conversation are set when the message is sent (or read back from the store). */
public class AVIMTypedMessage {
	String from;
	String conversationId;
	String content;

	public String getFrom() {
		return from;
	}
}
