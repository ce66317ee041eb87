// Stand-in for LeanCloud's instant messaging SDK: where received messages are handed. It is a stand-in.
package com.avos.avoscloud.im.v2;

public class AVIMMessageManager {
	static AVIMMessageHandler defaultHandler;

	public static void registerDefaultMessageHandler(AVIMMessageHandler handler) {
		defaultHandler = handler;
	}
}
