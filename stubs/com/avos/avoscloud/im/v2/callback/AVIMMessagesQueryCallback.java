// Stand-in for LeanCloud's instant messaging SDK: the answer to a query of a conversation's messages. It is a stand-in.
package com.avos.avoscloud.im.v2.callback;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;

import java.util.List;

public abstract class AVIMMessagesQueryCallback {
	public abstract void done(List<AVIMTypedMessage> messages, AVException e);
}
