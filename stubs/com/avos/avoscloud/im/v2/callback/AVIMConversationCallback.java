// Stand-in for LeanCloud's instant messaging SDK: the answer to sending a message. It is a stand-in.
package com.avos.avoscloud.im.v2.callback;

import com.avos.avoscloud.AVException;

public abstract class AVIMConversationCallback {
	public abstract void done(AVException e);
}
