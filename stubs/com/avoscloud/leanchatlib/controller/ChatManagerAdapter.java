// Stand-in for leanchatlib (a chat UI library that is not served): what the app tells the chat about
// its users and received messages. It is a stand-in.
package com.avoscloud.leanchatlib.controller;

import android.content.Context;

import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avoscloud.leanchatlib.model.UserInfo;

import java.util.List;

public interface ChatManagerAdapter {
	/** getUserInfoById */
	UserInfo a(String userId);

	/** shouldShowNotification: a message arrived in a conversation that is not open on screen. */
	void a(Context context, String selfId, AVIMConversation conversation, AVIMTypedMessage message);

	/** cacheUserInfoByIdsInBackground */
	void a(List<String> userIds);
}
