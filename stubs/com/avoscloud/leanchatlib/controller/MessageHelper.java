// Stand-in for leanchatlib (a chat UI library that is not served): message texts. It is a stand-in.
package com.avoscloud.leanchatlib.controller;

import com.avos.avoscloud.im.v2.AVIMTextMessage;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;

public class MessageHelper {
	/** outlineOfMsg: the text of a text message. */
	public static String c(AVIMTypedMessage message) {
		return message instanceof AVIMTextMessage ? ((AVIMTextMessage) message).getText() : "";
	}
}
