package com.brivorix.miao.ui.tabfriend;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivorix.miao.MiaoException;
import com.brivorix.miao.R;
import com.brivorix.miao.avos.AvosService;
import com.brivorix.miao.avos.SaveFriendTask;
import com.brivorix.miao.model.LocalMiaoUser;
import com.brivorix.miao.ui.BaseActivity;
import com.brivorix.miao.usercenter.TWUserCenter;
import com.brivorix.miao.util.SoftinfoUtil;

import java.util.ArrayList;
import java.util.List;

public class SearchNewFriendActivity extends BaseActivity {

	private ListView friendListView;
	TextView emptyTipView;
	private Bundle searchArgs;

	/**
	 * Rows shown by the adapter; the search handler appends to this list through addFriendItem and
	 * then calls refreshAdapter.
	 */
	private List<Bundle> newFriendItems = new ArrayList<Bundle>();
	private AdapterSearchNewFriend adapter = null;

	public void addFriendItem(Bundle bundle) {
		newFriendItems.add(bundle);
	}

	/**
	 * 清空列表，重新到服务端查找新朋友
	 */
	@Override
	public void onRefresh(Message msg) {
		super.onRefresh(msg);
		// The list is emptied and redrawn at once, so old rows vanish while the query is pending;
		// rows come back only through the handler.
		newFriendItems.clear();
		SearchNewFriendActivity$SearchFirendMiaoUIHandler uiHandler = new SearchNewFriendActivity$SearchFirendMiaoUIHandler(
				this, this);
		AvosService.queryUsers(this, searchArgs, uiHandler);
		refreshAdapter();
	}

	public void initViews() {
		emptyTipView = (TextView) findViewById(R.id.nofriendinfo_friendlist);
		friendListView = (ListView) findViewById(R.id.detail_friendlist);
		adapter = new AdapterSearchNewFriend(this, newFriendItems, friendListView);
		friendListView.setAdapter(adapter);

		// "查找新朋友"页面，点击每一项触发的响应事件
		friendListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						Bundle clickItemBundle = (Bundle) ((Adapter) parent.getAdapter()).getItem(position);
						if (clickItemBundle != null) {
							// 好友的ID
							String friendId = clickItemBundle
									.getString("friendId");

							// 判断是否与自己相同
							if (!friendId.equals(TWUserCenter.getInstance().getCurrentUser()
									.getObjectId())) {
								// Two lookups guard against a duplicate add: the in-memory friend
								// cache first, then the local store, matched by friend id.
								boolean isFound = false;

								// 先在已加载的好友列表中查找该联系人
								if (TWUserCenter.getInstance().getUsers().size() > 0
										&& TWUserCenter.getInstance().getUser(friendId) != null) {
									SoftinfoUtil.showMessage(
											SearchNewFriendActivity.this,
											"已添加该好友了");
									isFound = true;
								} else {
									// 从本地库中查询该记录是否存在
									try {
										List<LocalMiaoUser> friends = TWUserCenter
												.getInstance().loadLocalUsers(true);
										for (LocalMiaoUser f : friends) {
											if (friendId.equals(f.getObjectId())) {
												SoftinfoUtil.showMessage(
														SearchNewFriendActivity.this,
														"已添加该好友了");
												isFound = true;
												break;
											}
										}
									} catch (MiaoException e) {
										SoftinfoUtil.showErrorLog(
												SearchNewFriendActivity.this,
												"喵~~， 操作失败，请稍后重试", e);
										// A failed local lookup counts as not found, so the save
										// still goes ahead.
										isFound = false;
									}
								}

								if (!isFound) {
									// 创建一个AddMiaoFriendCallBack实例，将点击项的Bundle作为参数
									SearchNewFriendActivity$AddMiaoFriendCallBack addFriendCallBack = new SearchNewFriendActivity$AddMiaoFriendCallBack(
											SearchNewFriendActivity.this,
											SearchNewFriendActivity.this,
											clickItemBundle);
									// 保存该好友
									SaveFriendTask saveFriendTask = new SaveFriendTask(
											addFriendCallBack);
									// The callback keeps clickItemBundle so it can mark this row
									// as added once the save returns.
									saveFriendTask.execute(friendId);
								}
							} else {
								SoftinfoUtil.showMessage(
										SearchNewFriendActivity.this,
										"不能加自己哦~~");
							}
						}
					}
				});
		// 刷新好友列表
		onRefresh(null);
	}

	public void refreshAdapter() {
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_new_friend_detail);
		// Must be set before initViews, whose onRefresh call queries with these extras carrying
		// the "mobile" key from SearchFriendActivity.
		searchArgs = getIntent().getExtras();
		initViews();
	}
}
