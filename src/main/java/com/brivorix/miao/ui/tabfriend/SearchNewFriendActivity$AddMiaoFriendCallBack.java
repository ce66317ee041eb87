package com.brivorix.miao.ui.tabfriend;

import android.content.Context;
import android.os.Bundle;

import com.brivorix.miao.MiaoException;
import com.brivorix.miao.R;
import com.brivorix.miao.avos.IAvosUICallBack;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.db.DBServices;
import com.brivorix.miao.netflow.NetFlowService;
import com.brivorix.miao.usercenter.TWUserCenter;
import com.brivorix.miao.util.RefreshHandlerUtils;
import com.brivorix.miao.util.SoftinfoUtil;

/**
 * 添加好友的回调，保存成功后更新列表项并关闭页面
 */
class SearchNewFriendActivity$AddMiaoFriendCallBack implements IAvosUICallBack {

	Bundle itemBundle = null;
	SearchNewFriendActivity hostActivity = null;
	final SearchNewFriendActivity activity;

	public SearchNewFriendActivity$AddMiaoFriendCallBack(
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
		// Only a String objectId counts as success; null or any other result is ignored and
		// nothing is refreshed.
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
				activity.finish();
			} catch (MiaoException e) {

				e.printStackTrace();
				SoftinfoUtil.showResErrorLog(hostActivity, R.string.wrong_operation, e);
			}
			// Runs after the try as well, so the refresh flag is set even when a MiaoException
			// stops the steps above and the page stays open.
			RefreshHandlerUtils.getInstance().notifyRefresh(true);
		}
	}
}
