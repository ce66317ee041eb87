/*
 * Refreshes one friend's profile. doInBackground queries the user by objectId and caches it in
 * TWUserCenter. Only when the record differs from what the activity loaded does it fetch the
 * current user's PushType for that friend and return the friend's objectId. A null result means no
 * change, no user, or an error, which is kept in error. On the main thread the error is reported;
 * otherwise the cached user is re-read, saved, and applied to the activity's name, zone, sex icon
 * and head image.
 */
package com.brivorix.miao.ui.tabfriend;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.avos.avoscloud.AVQuery;
import com.brivorix.miao.MiaoException;
import com.brivorix.miao.R;
import com.brivorix.miao.avos.AvosService;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.avos.model.PushType;
import com.brivorix.miao.netflow.NetFlowService;
import com.brivorix.miao.services.FileServices;
import com.brivorix.miao.usercenter.TWUserCenter;
import com.brivorix.miao.util.RefreshHandlerUtils;
import com.brivorix.miao.util.SoftinfoUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

class UpdateFriendTask extends AsyncTask<String, Void, String> {
	final FriendDetailActivity activity;
	/**
	 * Set on the background thread and read in applyResult; a non-null error is reported in place
	 * of any result.
	 */
	Exception error = null;

	UpdateFriendTask(FriendDetailActivity activity) {
		this.activity = activity;
	}

	protected String loadUserInBackground(String... id) {

		String userid = id[0];
		Bundle params = new Bundle();
		params.putString("objectId", userid);
		try {
			List<MiaoUser> list = AvosService.queryMiaoUsers(activity, params);
			if (list != null && list.size() > 0) {
				MiaoUser user = list.get(0);
				TWUserCenter.getInstance().addUser(user);
				if (activity.hasProfileChanged(user)) {
					AVQuery<PushType> query = new AVQuery<PushType>("PushType");
					query.whereEqualTo("receiveUserId", userid);
					query.whereEqualTo("sendUserId", TWUserCenter
							.getInstance().getCurrentUser().getObjectId());
					// Only the first matching PushType is cached; when none matches, the cache for
					// this friend is left as it was.
					query.setLimit(1);
					List<PushType> pushTypes = query.find();
					if (pushTypes != null && !pushTypes.isEmpty()) {
						TWUserCenter.getInstance().putPushType(userid, pushTypes.get(0));
					}
					return user.getObjectId();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			this.error = e;
		}
		return null;
	}

	protected void applyResult(String result) {
		super.onPostExecute(result);
		if (error != null) {
			if (error.getCause() instanceof IOException) {
				SoftinfoUtil.showResErrorLog(activity, R.string.no_network,
						error);
			} else {
				SoftinfoUtil.showResErrorLog(activity,
						R.string.wrong_operation, error);
			}
		} else {
			final MiaoUser user;
			// The user is read back from TWUserCenter, where loadUserInBackground stored it, and
			// hasProfileChanged is checked again against the activity's fields.
			if (result != null) {
				user = TWUserCenter
						.getInstance().getUser(result);
			} else {
				user = null;
			}
			if (user != null && activity.hasProfileChanged(user)) {
				try {
					TWUserCenter
							.getInstance().saveUser(user, 2);
				} catch (MiaoException e) {
					e.printStackTrace();
				}
				activity.setSexIcon(user.getSex());
				activity.nameView.setText(user.getNickName());
				if (user.getZone() != null) {
					activity.zoneView.setText(user.getZone());
				}
				// Downloads only when the URL changed to a non-empty head image.
				if (!user.getHeadImgUrl().equals(activity.headImage)
						&& !TextUtils.isEmpty(user.getHeadImgUrl())) {
					String headImagePath = FileServices.getImagePath(
							user.getUsername(), user.getHeadImgUrl());
					File file = new File(headImagePath);
					if (!file.exists()) {// 没有的到服务器上下载
						GetImageDownloadMiaoUIHandler miaoUICallBack = new GetImageDownloadMiaoUIHandler(
								activity, activity, user.getUsername(),
								user.getHeadImgUrl());
						AvosService.downloadFile(activity, user.getUsername(),
								user.getHeadImgUrl(), miaoUICallBack);
					} else {
						activity.showHeadImage(headImagePath, user.getUsername());
					}
				}
			}
			// Runs for every error-free result, including when nothing changed.
			NetFlowService.loadPackage(activity, "喵朋友详细页");
			RefreshHandlerUtils.getInstance().notifyRefresh(true);
		}
	}

	@Override
	protected String doInBackground(String... params) {
		return loadUserInBackground(params);
	}

	@Override
	protected void onPostExecute(String result) {
		applyResult(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
}
