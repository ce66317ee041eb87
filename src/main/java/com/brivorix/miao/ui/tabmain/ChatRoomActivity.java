/*
 * Runs the chat screen for one conversation looked up by id from ChatManager. On resume it
 * registers its message handler with ChatManager and replaces the shown messages with up to 100
 * queried from the conversation. On pause it clears that registration, so live messages reach this
 * screen only while it is in the foreground. messages backs the adapter; the live handler and
 * successful sends append to it, and each query replaces it, with notifyDataSetChanged after every
 * change.
 */
package com.brivorix.miao.ui.tabmain;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMMessageHandler;
import com.avos.avoscloud.im.v2.AVIMTextMessage;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;
import com.avoscloud.leanchatlib.controller.ChatManager;
import com.avoscloud.leanchatlib.controller.MessageHelper;
import com.brivorix.miao.R;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.ui.BaseActivity;
import com.brivorix.miao.usercenter.TWUserCenter;
import com.brivorix.miao.util.SoftinfoUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The private chat with a friend: the messages of the conversation registered with ChatManager
 * under the extra "convid", and a box to send text messages in it.
 */
public class ChatRoomActivity extends BaseActivity {

	/**
	 * Set once in onCreate; when it is null the activity finishes before the layout is set and
	 * onResume does not run, so later methods can rely on it being non-null.
	 */
	private AVIMConversation conversation;
	private List<AVIMTypedMessage> messages = new ArrayList<AVIMTypedMessage>();
	private ArrayAdapter<AVIMTypedMessage> adapter;
	private EditText editText;

	// 聊天中收到的消息直接显示
	private AVIMMessageHandler messageHandler = new AVIMMessageHandler() {
		@Override
		public void onMessage(AVIMTypedMessage message, AVIMConversation conv, AVIMClient client) {
			// Incoming messages go to the end of the list, after those loaded by the last query.
			messages.add(message);
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		conversation = ChatManager.getInstance().getConversation(getIntent().getStringExtra("convid"));
		if (conversation == null) {
			finish();
			return;
		}
		setContentView(R.layout.activity_chat_room);
		editText = (EditText) findViewById(R.id.chat_room_edittext);
		// The layout id given here is not used for inflation, since getView inflates the row
		// itself.
		adapter = new ArrayAdapter<AVIMTypedMessage>(this, R.layout.item_chat_room_message, messages) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null)
					convertView = getLayoutInflater().inflate(R.layout.item_chat_room_message, parent, false);
				// Each row shows the sender's label from nameOf and the text MessageHelper builds
				// for the message.
				AVIMTypedMessage message = getItem(position);
				((TextView) convertView.findViewById(R.id.chat_room_item_name)).setText(nameOf(message.getFrom()));
				((TextView) convertView.findViewById(R.id.chat_room_item_text)).setText(MessageHelper.c(message));
				return convertView;
			}
		};
		((ListView) findViewById(R.id.chat_room_list)).setAdapter(adapter);
	}

	/**
	 * Maps a sender id to a label: "我" for the current user, the cached nickname for a user the
	 * user center knows, and an empty string otherwise.
	 */
	private String nameOf(String userId) {
		MiaoUser current = TWUserCenter.getInstance().getCurrentUser();
		// userId must be non-null, since equals is called on it.
		if (current != null && userId.equals(current.getObjectId()))
			return "我";
		MiaoUser user = TWUserCenter.getInstance().getUser(userId);
		return user != null ? user.getNickName() : "";
	}

	@Override
	protected void onResume() {
		super.onResume();
		ChatManager.getInstance().setChatRoom(conversation.getConversationId(), messageHandler);
		// Each resume reloads the latest 100 messages and replaces whatever was shown, including
		// messages the handler appended in between.
		conversation.queryMessages(100, new AVIMMessagesQueryCallback() {
			@Override
			public void done(List<AVIMTypedMessage> list, AVException e) {
				if (e != null) {
					SoftinfoUtil.showMessage(ChatRoomActivity.this, e.getMessage());
				} else {
					messages.clear();
					messages.addAll(list);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the registration keeps the handler from touching the adapter while the screen
		// is hidden.
		ChatManager.getInstance().setChatRoom(null, null);
	}

	/**
	 * The clicked view is not used; only the text box is read.
	 */
	public void OnSendButtonClick(View view) {
		String text = editText.getText().toString();
		// 空消息不发送
		if (TextUtils.isEmpty(text.trim()))
			return;
		final AVIMTextMessage message = new AVIMTextMessage();
		message.setText(text);
		// The message is added to the list and the box cleared only after the send succeeds; on
		// failure the text stays in the box.
		conversation.sendMessage(message, new AVIMConversationCallback() {
			@Override
			public void done(AVException e) {
				if (e != null) {
					SoftinfoUtil.showMessage(ChatRoomActivity.this, e.getMessage());
				} else {
					messages.add(message);
					adapter.notifyDataSetChanged();
					editText.setText("");
				}
			}
		});
	}
}
