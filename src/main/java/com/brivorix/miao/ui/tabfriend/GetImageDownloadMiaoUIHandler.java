package com.brivorix.miao.ui.tabfriend;

import android.content.Context;
import android.os.Message;

import com.brivorix.miao.R;
import com.brivorix.miao.netflow.NetFlowService;
import com.brivorix.miao.services.FileServices;
import com.brivorix.miao.ui.MiaoUICallBack;
import com.brivorix.miao.util.RefreshHandlerUtils;
import com.brivorix.miao.util.SoftinfoUtil;

/**
 * On what 0, obj holds the downloaded bytes. They are written to the path built from user name and
 * URL, then shown; a failed write is reported. Other messages only reach the base handler.
 */
class GetImageDownloadMiaoUIHandler extends MiaoUICallBack {
	final FriendDetailActivity activity;
	FriendDetailActivity activityRef = null;
	String userName = null;
	String headImageUrl = null;

	public GetImageDownloadMiaoUIHandler(FriendDetailActivity activity,
			Context activityRef, String username, String headImageUrl) {
		super(activityRef);
		this.activity = activity;
		this.activityRef = (FriendDetailActivity) activityRef;
		this.userName = username;
		this.headImageUrl = headImageUrl;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 0) {
			String headImagePath = FileServices.getImagePath(userName,
					headImageUrl);
			byte[] bytes = (byte[]) msg.obj;
			try {
				FileServices.writeBytes(headImagePath, bytes);
				activityRef.showHeadImage(headImagePath, userName);
				RefreshHandlerUtils.getInstance().notifyRefresh(true);
				NetFlowService.loadPackage(activity, "喵朋友详细页头像");
			} catch (Exception e) {
				SoftinfoUtil.showResErrorLog(activityRef, R.string.wrong_operation, e);
			}
		}
		super.handleMessage(msg);
	}

}
