package com.brivorix.miao.ui.tabfriend;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.brivorix.miao.MiaoException;
import com.brivorix.miao.R;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.model.LocalMiaoUser;
import com.brivorix.miao.ui.MiaoUICallBack;
import com.brivorix.miao.usercenter.TWUserCenter;
import com.brivorix.miao.util.SoftinfoUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class SearchNewFriendActivity$SearchFirendMiaoUIHandler extends
		MiaoUICallBack {

	SearchNewFriendActivity searchActivity;
	final SearchNewFriendActivity outerActivity;

	public SearchNewFriendActivity$SearchFirendMiaoUIHandler(
			SearchNewFriendActivity childActivity, Context context) {
		super(context);
		outerActivity = childActivity;
		// 初始化SearchNewFriendActivity实例
		searchActivity = (SearchNewFriendActivity) context;
	}

	/**
	 * 处理在服务端查找新好友的结果，将每一项添加到显示的列表中
	 */
	@Override
	public void handleMessage(Message msg) {
		// what 0 means success with a List of MiaoUser in obj; any other value carries an
		// Exception, or null, in obj.
		if (msg.what == 0) {// 成功
			if (msg.obj != null && msg.obj instanceof List<?>) {
				List<MiaoUser> miaoUsers = (List<MiaoUser>) msg.obj;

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
						bundle.putString("isAdded", "0");
						// The self check comes first, so the current user's row is always "2" and
						// never "1".
						if (user.getObjectId().equals(
								TWUserCenter.getInstance().getCurrentUser().getObjectId())) {// 判断是否自己
							bundle.putString("isAdded", "2");
						} else {
							// 判断是否已经添加过
							for (MiaoUser friend : friends) {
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
			// An IOException cause is shown as a network problem, anything else as a failed
			// operation; a null exception shows nothing.
			Exception ex = (Exception) msg.obj;
			if (ex != null) {
				Throwable t = ex.getCause();
				if (t instanceof IOException) {
					SoftinfoUtil.showResErrorLog(searchActivity,
							R.string.no_network, ex);
				} else {
					SoftinfoUtil.showResErrorLog(searchActivity,
							R.string.wrong_operation, ex);
				}
			}
		}
		// Runs on both branches so the list redraws after rows are appended, before the base class
		// handling.
		searchActivity.refreshAdapter();
		super.handleMessage(msg);
	}
}
