/*
 * Lists the locally stored friends sorted by index letter, and reloads them from the local store
 * whenever onRefresh runs. That happens on resume when the page is refreshable, and when the page
 * becomes visible after its view exists. A click reads the row's item from the adapter: a null
 * item opens the search page, and any other opens the detail page with the friend's fields and
 * push-type id as extras. listView and adapter are set in onCreateView, so onRefresh must not run
 * before it.
 */
package com.brivorix.miao.ui.tabfriend;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brivorix.miao.MiaoException;
import com.brivorix.miao.R;
import com.brivorix.miao.avos.model.PushType;
import com.brivorix.miao.model.LocalMiaoUser;
import com.brivorix.miao.ui.BaseFragment;
import com.brivorix.miao.usercenter.TWUserCenter;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 喵友页：本地好友按拼音排序，首行“新的喵友”进入查找页，其余行进入好友详情
 */
public class FragmentFriend extends BaseFragment {
	ListView listView;
	FriendListAdapter adapter;

	/**
	 * cached true returns the list already loaded; false reads the local store again. A failed
	 * load gives null, which the adapter shows as an empty list.
	 */
	List<LocalMiaoUser> loadUsers(boolean cached) {
		// Index letters are compared ignoring case, so "a" and "B" sort as a then B;
		// Collections.sort is stable, so friends with the same letter keep their loaded order.
		try {
			List<LocalMiaoUser> users = TWUserCenter.getInstance().loadLocalUsers(cached);
			Collections.sort(users, new Comparator<LocalMiaoUser>() {
				@Override
				public int compare(LocalMiaoUser first, LocalMiaoUser second) {
					return first.getIndexLetter().compareToIgnoreCase(second.getIndexLetter());
				}
			});
			return users;
		} catch (MiaoException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_friend, container, false);
		listView = (ListView) view.findViewById(R.id.friend_list);
		// The first load may take the cached list; later refreshes pass false to read the store
		// again.
		adapter = new FriendListAdapter(getActivity(), loadUsers(true), listView);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(adapter.scrollListener);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				LocalMiaoUser user = (LocalMiaoUser) adapter.getItem(position);
				if (user == null) {
					startActivity(new Intent(getActivity(), SearchFriendActivity.class));
					return;
				}
				Intent intent = new Intent(getActivity(), FriendDetailActivity.class);
				intent.putExtra("friendid", user.getObjectId());
				intent.putExtra("nickname", user.getNickname());
				intent.putExtra("signature", user.getSignature());
				intent.putExtra("headimage", user.getAvatarUrl());
				intent.putExtra("sex", user.getSex());
				intent.putExtra("zone", user.getZone());
				intent.putExtra("username", user.getName());
				intent.putExtra("devicetype", user.getDeviceType());
				PushType pushType = TWUserCenter.getInstance().getPushType(user.getObjectId());
				// An empty string stands in the extra for a friend with no push type.
				intent.putExtra("pt", pushType != null ? pushType.getObjectId() : "");
				startActivity(intent);
			}
		});
		return view;
	}

	@Override
	public void onRefresh(Message message) {
		setRefreshing(false);
		// Passes false so changes made elsewhere, such as a newly saved friend, show up; a null
		// from a failed load is handed to the adapter as is.
		adapter.setUsers(loadUsers(false));
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (isRefreshable()) {
			// Reloads only when the base class reports the page as refreshable.
			onRefresh(null);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// 页面被选中时重新读取本地好友，视图尚未建立时不刷新
		if (isVisibleToUser && viewCreated) {
			onRefresh(null);
		}
	}
}
