// Stand-in for LeanCloud's instant messaging SDK: the answer to opening or closing a client. It is a stand-in.
package com.avos.avoscloud.im.v2.callback;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.im.v2.AVIMClient;

public abstract class AVIMClientCallback {
	public abstract void done(AVIMClient client, AVException e);
}
