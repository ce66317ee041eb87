/*
 * Lists the users that a server query finds for the search arguments received as intent extras,
 * and lets the user add one as a friend. onCreate stores the extras, and initViews binds the
 * adapter to newFriendItems before calling onRefresh. onRefresh clears the list and starts
 * AvosService.queryUsers with a SearchFirendMiaoUIHandler. That handler turns each returned
 * MiaoUser into a Bundle row marked with an isAdded status, appends it to the shared list and
 * refreshes the adapter. Tapping a row runs SaveFriendTask, whose AddMiaoFriendCallBack stores the
 * friend, marks the row as added and closes the screen.
 */
package com.brivorix.miao.ui.tabfriend;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivorix.miao.MiaoException;
import com.brivorix.miao.R;
import com.brivorix.miao.avos.AvosService;
import com.brivorix.miao.avos.IAvosUICallBack;
import com.brivorix.miao.avos.SaveFriendTask;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.db.DBServices;
import com.brivorix.miao.model.LocalMiaoUser;
import com.brivorix.miao.netflow.NetFlowService;
import com.brivorix.miao.ui.BaseActivity;
import com.brivorix.miao.ui.MiaoUICallBack;
import com.brivorix.miao.usercenter.TWUserCenter;
import com.brivorix.miao.util.RefreshHandlerUtils;
import com.brivorix.miao.util.SoftinfoUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SearchNewFriendActivity extends BaseActivity {

	private ListView friendListView;
	TextView emptyTipView;
	private Bundle searchArgs;

	/**
	 * The same list instance is handed to the adapter, so rows added or cleared here show up after
	 * refreshAdapter. Each row holds the keys name, area, sex, friendId, headImageUrl, username
	 * and isAdded.
	 */
	private List<Bundle> newFriendItems = new ArrayList<Bundle>();
	private AdapterSearchNewFriend adapter = null;

	public void addFriendItem(Bundle bundle) {
		// Only appends the row; the caller must call refreshAdapter afterwards for it to be drawn.
		newFriendItems.add(bundle);
	}

	/**
	 * 清空列表，重新到服务端查找新朋友
	 */
	@Override
	public void onRefresh(Message msg) {
		super.onRefresh(msg);
		newFriendItems.clear();
		SearchFirendMiaoUIHandler uiHandler = new SearchFirendMiaoUIHandler(
				this, this);
		AvosService.queryUsers(this, searchArgs, uiHandler);
		// Redraws the now-cleared list; the rows come in through the handler's handleMessage,
		// which refreshes the adapter again itself.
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
						// The cast assumes the adapter's items are the Bundle rows of
						// newFriendItems.
						Bundle clickItemBundle = (Bundle) parent.getAdapter().getItem(position);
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
									// The cached friends are checked first, and only when that
									// cache is non-empty.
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
										// When loading the local friends fails, an error is shown
										// but isFound stays false, so the add below still goes
										// ahead.
										SoftinfoUtil.showErrorLog(
												SearchNewFriendActivity.this,
												"喵~~， 操作失败，请稍后重试", e);
										isFound = false;
									}
								}

								if (!isFound) {
									// 创建一个AddMiaoFriendCallBack实例，将点击项的Bundle作为参数
									AddMiaoFriendCallBack addFriendCallBack = new AddMiaoFriendCallBack(
											SearchNewFriendActivity.this,
											SearchNewFriendActivity.this,
											clickItemBundle);
									// 保存该好友
									SaveFriendTask saveFriendTask = new SaveFriendTask(
											addFriendCallBack);
									// The callback holds the tapped row's Bundle so that it can
									// flip that row's isAdded once the save succeeds.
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

	/**
	 * Called from onRefresh, from the search handler and from the add callback after it changes a
	 * row.
	 */
	public void refreshAdapter() {
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_new_friend_detail);
		searchArgs = getIntent().getExtras();
		// Must follow setContentView because initViews looks up its views with findViewById.
		initViews();
	}

	/**
	 * 添加好友的回调，保存成功后更新列表项并关闭页面
	 */
	static class AddMiaoFriendCallBack implements IAvosUICallBack {

		Bundle itemBundle = null;
		SearchNewFriendActivity hostActivity = null;
		/**
		 * The click handler passes the same activity as both outer and context, so activity and
		 * hostActivity refer to one instance; a context that is not a SearchNewFriendActivity
		 * would fail the cast in the constructor.
		 */
		final SearchNewFriendActivity activity;

		public AddMiaoFriendCallBack(
				SearchNewFriendActivity outer,
				Context context,
				Bundle itemBundle) {

			activity = outer;

			// 初始化父Activity
			hostActivity = (SearchNewFriendActivity) context;
			// 初始化要添加的好友信息项
			this.itemBundle = itemBundle;
		}

		/**
		 * 本地化数据，并刷新UI，服务返回的参数是objectId
		 */
		@Override
		public void onResult(Object object) {
			// Any result other than a String, including null, is ignored, so the list is not
			// updated and no refresh is notified.
			if (object != null && object instanceof String) {
				String objectId = (String) object;

				MiaoUser addedUser = TWUserCenter.getInstance().getUser(objectId);
				try {
					TWUserCenter.getInstance().saveUser(addedUser, 2);

					// 更新搜索列表项中该user的未添加状态为已添加
					itemBundle.putString("isAdded", "1");
					hostActivity.refreshAdapter();
					SoftinfoUtil.showMessage(hostActivity, "添加成功");

					DBServices.savePushRecord(addedUser.getObjectId(), -1, -1,
							SoftinfoUtil.getCurrentTime(), addedUser.getNickName(),
							addedUser.getHeadImgUrl(), addedUser.getPushToken(),
							addedUser.getSignature(), true, false);

					// 设置更新指令
					TWUserCenter.getInstance().saveUser(addedUser, 2);
					RefreshHandlerUtils.getInstance().notifyRefresh(true);

					NetFlowService.loadPackage(hostActivity, "添加喵友");
					// The screen closes only on success; after a MiaoException it stays open with
					// an error shown.
					activity.finish();
				} catch (MiaoException e) {

					e.printStackTrace();
					SoftinfoUtil.showResErrorLog(hostActivity, R.string.wrong_operation, e);
				}
				// Runs after a success and after a caught MiaoException alike, so on success
				// listeners are told to refresh twice.
				RefreshHandlerUtils.getInstance().notifyRefresh(true);
			}
		}
	}

	static class SearchFirendMiaoUIHandler extends
			MiaoUICallBack {

		SearchNewFriendActivity searchActivity;
		final SearchNewFriendActivity outerActivity;

		public SearchFirendMiaoUIHandler(
				SearchNewFriendActivity outer, Context context) {
			super(context);
			outerActivity = outer;
			// 初始化SearchNewFriendActivity实例
			searchActivity = (SearchNewFriendActivity) context;
		}

		/**
		 * 处理在服务端查找新好友的结果，将每一项添加到显示的列表中
		 */
		@Override
		public void handleMessage(Message msg) {
			// A what of 0 means success with a List in obj; any other value means obj carries the
			// Exception.
			if (msg.what == 0) {// 成功
				if (msg.obj != null && msg.obj instanceof List<?>) {
					List<MiaoUser> miaoUsers = (List<MiaoUser>) msg.obj;

					// When obj is not a List, neither branch runs and the empty tip keeps its
					// current visibility.
					if (miaoUsers.size() == 0) {// 提示没有找到新朋友
						outerActivity.emptyTipView.setVisibility(View.VISIBLE);
					} else {
						outerActivity.emptyTipView.setVisibility(View.INVISIBLE);
						List<MiaoUser> friends = TWUserCenter.getInstance().getUsers();
						List<LocalMiaoUser> localFriends = new ArrayList<LocalMiaoUser>();
						// With an empty friend cache, friends are loaded from the local store before
						// marking rows; a load failure is only printed and the results are still listed.
						if (friends.size() == 0) {
							try {
								localFriends = TWUserCenter.getInstance().loadLocalUsers(false);
							} catch (MiaoException e) {
								e.printStackTrace();
							}
						}
						for (MiaoUser user : miaoUsers) {

							// 构建显示的某一项，也就是itemBundle （其中的内容就是普通的String）
							Bundle bundle = new Bundle();
							bundle.putString("name", user.getDisplayName());
							bundle.putString("area", user.getZone());
							bundle.putString("sex", user.getSex());
							bundle.putString("friendId", user.getObjectId());
							bundle.putString("headImageUrl", user.getHeadImgUrl());
							bundle.putString("username", user.getUsername());
							// The default "0" is overwritten with "2" for the current user, or "1"
							// when the id matches a cached or local friend. For example, three
							// results made up of the current user, a cached friend and a stranger
							// get "2", "1" and "0".
							bundle.putString("isAdded", "0");
							if (user.getObjectId().equals(
									TWUserCenter.getInstance().getCurrentUser().getObjectId())) {// 判断是否自己
								bundle.putString("isAdded", "2");
							} else {
								// 判断是否已经添加过
								for (MiaoUser friend : friends) {
									// The loop does not break; repeated matches only set the same
									// "1" again.
									if (friend.getObjectId().equals(
											user.getObjectId())) {
										bundle.putString("isAdded", "1");
									}
								}
								for (LocalMiaoUser friend : localFriends) {
									if (user.getObjectId().equals(friend.getObjectId())) {
										bundle.putString("isAdded", "1");
									}
								}
							}

							// 将检索得到的一项添加到显示的列表中
							searchActivity.addFriendItem(bundle);
						}
					}
				}
			} else {// 处理错误，判断是网络问题，还是服务器问题
				Exception ex = (Exception) msg.obj;
				if (ex != null) {
					// A failure caused by an IOException shows no_network, and any other failure
					// shows wrong_operation; a null exception shows nothing.
					if (ex.getCause() instanceof IOException) {
						SoftinfoUtil.showResErrorLog(searchActivity,
								R.string.no_network, ex);
					} else {
						SoftinfoUtil.showResErrorLog(searchActivity,
								R.string.wrong_operation, ex);
					}
				}
			}
			// Runs on both the success and the error path, so the list is redrawn whatever the
			// query returned.
			searchActivity.refreshAdapter();
			super.handleMessage(msg);
		}
	}
}
