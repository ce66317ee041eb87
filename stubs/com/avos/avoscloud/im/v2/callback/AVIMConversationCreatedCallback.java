// Stand-in for LeanCloud's instant messaging SDK: the answer to finding or creating a conversation. It is a stand-in.
package com.avos.avoscloud.im.v2.callback;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.im.v2.AVIMConversation;

public abstract class AVIMConversationCreatedCallback {
	public abstract void done(AVIMConversation conversation, AVException e);
}
