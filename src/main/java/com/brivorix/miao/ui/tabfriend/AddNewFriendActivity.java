/*
 * Shows the phone's contacts as candidate friends. Each contact's number, held as its display
 * name, is sent to the cloud, and the users that come back mark matching contacts as registered or
 * already added. Tapping a row sends an SMS invite, shows a warning or adds the friend, depending
 * on that status. contacts is the one list shared by the adapter, the click handler and
 * markRegistered, so each change to it is followed by notifyDataSetChanged. The cloud lookup is
 * issued only after ContactUtil has filled contacts, because the numbers are copied from it.
 */
package com.brivorix.miao.ui.tabfriend;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.brivorix.miao.MiaoException;
import com.brivorix.miao.R;
import com.brivorix.miao.avos.AvosService;
import com.brivorix.miao.avos.IAvosUICallBack;
import com.brivorix.miao.avos.SaveFriendTask;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.db.DBServices;
import com.brivorix.miao.model.LocalMiaoUser;
import com.brivorix.miao.model.MiaoHomeUser;
import com.brivorix.miao.model.MiaoUserStatus;
import com.brivorix.miao.ui.BaseActivity;
import com.brivorix.miao.ui.MiaoUICallBack;
import com.brivorix.miao.usercenter.TWUserCenter;
import com.brivorix.miao.util.ContactUtil;
import com.brivorix.miao.util.RefreshHandlerUtils;
import com.brivorix.miao.util.SMSShareUtil;
import com.brivorix.miao.util.SoftinfoUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录中的喵友：联系人号码交给云端查出已注册的用户，已注册的可添加，未注册的可短信邀请
 */
public class AddNewFriendActivity extends BaseActivity {
	/**
	 * Row state texts in MiaoUserStatus order: REGISTERED, NONE, ADDED.
	 */
	static final String[] STATUS_TEXTS = {"添加", "邀请", "已添加"};

	/**
	 * Filled in place by ContactUtil and later reordered in place by MiaoHomeUser.sortByStatus;
	 * the ArrayAdapter is built on this same list.
	 */
	List<MiaoHomeUser> contacts = new ArrayList<MiaoHomeUser>();
	ArrayAdapter<MiaoHomeUser> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_new_friend);
		ListView listView = (ListView) findViewById(R.id.contact_list);
		listView.setEmptyView(findViewById(R.id.nocontact_textview));
		// Resource id 0 is passed because getView inflates its own row layout instead of using
		// ArrayAdapter's default text view.
		adapter = new ArrayAdapter<MiaoHomeUser>(this, 0, contacts) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.item_add_new_friend, null);
				}
				MiaoHomeUser contact = getItem(position);
				((TextView) convertView.findViewById(R.id.name)).setText(contact.getUsername());
				((TextView) convertView.findViewById(R.id.mobile)).setText(contact.getDisplayName());
				((TextView) convertView.findViewById(R.id.added_state)).setText(
						STATUS_TEXTS[contact.getStatus().ordinal()]);
				return convertView;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads contacts directly; this matches the clicked position because the adapter
				// is backed by the same list and no header views are added to the list view.
				MiaoHomeUser contact = contacts.get(position);
				if (contact.getStatus() == MiaoUserStatus.NONE) {
					// For an unregistered contact the display name is the phone number the
					// invitation SMS is sent to.
					SMSShareUtil.sendSms(AddNewFriendActivity.this, contact.getDisplayName(),
							getString(R.string.share_friend_by_sms));
				} else if (contact.getStatus() == MiaoUserStatus.ADDED) {
					SoftinfoUtil.showMessage(AddNewFriendActivity.this, "已添加该好友了");
				} else {
					// Reached for any status other than NONE and ADDED; a REGISTERED contact had
					// its user set in markRegistered, and addFriend needs that user's object id.
					addFriend(contact);
				}
			}
		});

		// 本地联系人（不含自己的号码），号码提交到云端查询
		ContactUtil.getPhoneContacts(this, contacts,
				TWUserCenter.getInstance().getCurrentUser().getUsername());
		// The display names hold the numbers, so this list is what the cloud matches against user
		// mobiles.
		List<String> mobiles = new ArrayList<String>();
		for (MiaoHomeUser contact : contacts) {
			mobiles.add(contact.getDisplayName());
		}
		showDefaultWaitDialog();
		// Both paths dismiss the wait dialog first. A what of 0 means success, with the list of
		// AVUser in obj. Any other value carries an Exception in obj, and a cause of IOException
		// is reported as no network.
		AvosService.fetchFriendsByMobiles(this, mobiles, new MiaoUICallBack(this) {
			@Override
			public void handleMessage(Message msg) {
				dismissWaitDialog();
				if (msg.what != 0) {
					Exception e = (Exception) msg.obj;
					SoftinfoUtil.showResErrorLog(AddNewFriendActivity.this,
							e.getCause() instanceof IOException ? R.string.no_network : R.string.wrong_operation, e);
				} else if (msg.obj != null) {
					// A null result leaves every contact in its initial state.
					markRegistered((List<AVUser>) msg.obj);
				}
			}
		});
	}

	/**
	 * The registered users among the numbers. A contact with a user's mobile is marked ADDED when
	 * that user is already a friend in the local store, else REGISTERED; the list is then sorted by
	 * status.
	 */
	void markRegistered(List<AVUser> registeredUsers) {
		// Ids of friends already in the local store; if loading them fails the list stays empty
		// and every match is marked REGISTERED.
		List<String> friendIds = new ArrayList<String>();
		try {
			for (LocalMiaoUser friend : TWUserCenter.getInstance().loadLocalUsers(false)) {
				friendIds.add(friend.getObjectId());
			}
		} catch (MiaoException e) {
			e.printStackTrace();
		}
		// Nested scan over users and contacts, so a number stored in several contacts marks each
		// of them; the work grows with users times contacts.
		for (AVUser registered : registeredUsers) {
			MiaoUser user = AVUser.cast(registered, MiaoUser.class);
			for (MiaoHomeUser contact : contacts) {
				if (contact.getDisplayName().equals(user.getMobile())) {
					contact.setUser(user);
					// Example: a user whose object id is in friendIds becomes ADDED and shows
					// "已添加"; any other match becomes REGISTERED and shows "添加".
					contact.setStatus(friendIds.contains(user.getObjectId())
							? MiaoUserStatus.ADDED : MiaoUserStatus.REGISTERED);
				}
			}
		}
		// Sorting moves rows, so the notify below is needed for clicks to map to the contact shown
		// at each position.
		MiaoHomeUser.sortByStatus(contacts);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 添加好友，成功后与查找页一样保存到本地并刷新列表
	 */
	void addFriend(final MiaoHomeUser contact) {
		// The task gets the contact's user object id; its result is taken as the id of the user to
		// read back from the user center.
		new SaveFriendTask(new IAvosUICallBack() {

			@Override
			public void onResult(Object result) {
				MiaoUser added = TWUserCenter.getInstance().getUser((String) result);
				// A null lookup means nothing is saved and the row keeps its status.
				if (added == null) {
					SoftinfoUtil.showMessage(AddNewFriendActivity.this, getString(R.string.wrong_operation));
					return;
				}
				try {
					// The user is saved first; if that or the push record throws, the status
					// change, refresh signal and success message below are skipped.
					TWUserCenter.getInstance().saveUser(added, 2);
					DBServices.savePushRecord(added.getObjectId(), -1, -1,
							SoftinfoUtil.getCurrentTime(), added.getNickName(),
							added.getHeadImgUrl(), added.getPushToken(),
							added.getSignature(), true, false);
					contact.setStatus(MiaoUserStatus.ADDED);
					adapter.notifyDataSetChanged();
					// Signals the refresh listeners registered with RefreshHandlerUtils to reload
					// their data.
					RefreshHandlerUtils.getInstance().notifyRefresh(true);
					SoftinfoUtil.showMessage(AddNewFriendActivity.this, "添加成功");
				} catch (MiaoException e) {
					SoftinfoUtil.showErrorLog(AddNewFriendActivity.this, "喵~~， 操作失败，请稍后重试", e);
				}
			}
		}).execute(contact.getUser().getObjectId());
	}
}
