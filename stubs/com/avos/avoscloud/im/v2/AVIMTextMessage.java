// Stand-in for LeanCloud's instant messaging SDK: a text message. It is a stand-in.
package com.avos.avoscloud.im.v2;

public class AVIMTextMessage extends AVIMTypedMessage {
	public String getText() {
		return content;
	}

	public void setText(String text) {
		content = text;
	}
}
