/*
 * Sends invitations to WeChat and handles the reply. shareToWeixinCircle builds a message with a
 * title and description, registers the shared IWXAPI if needed and sends it. When WeChat opens
 * this activity, onCreate hands the intent back to the API so onResp can run. The static api and
 * toTimeline carry state from the send to the reply, so the logged share type reflects the latest
 * send.
 */
package com.brivorix.miao.wxapi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.brivorix.miao.MiaoException;
import com.brivorix.miao.R;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.avos.model.ShareLog;
import com.brivorix.miao.avos.model.ShareType;
import com.brivorix.miao.ui.BaseActivity;
import com.brivorix.miao.usercenter.TWUserCenter;
import com.brivorix.miao.util.SoftinfoUtil;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

/**
 * 微信分享。shareToWeixinCircle 把邀请发给微信，微信处理完后打开本页面（无界面），
 * 本页面显示结果，成功时记录分享日志。
 */
public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler
{
	private static final String APP_ID = "WX_APP_ID";
	/**
	 * Static so it lives across the sending activity and this one; null until registerApp runs and
	 * again after unregisterApp.
	 */
	private static IWXAPI api = null;
	/** 最近一次分享是否发到朋友圈，决定分享日志的类型 */
	private static boolean toTimeline = false;

	public static void registerApp(Context context)
	{
		api = WXAPIFactory.createWXAPI(context, APP_ID);
		api.registerApp(APP_ID);
	}

	public static void unregisterApp(Context context)
	{
		if (api != null)
		{
			api.unregisterApp();
			api = null;
		}
	}

	/**
	 * toTimeline 为 true 时分享到朋友圈，否则分享给微信好友。
	 */
	public static void shareToWeixinCircle(Activity activity, boolean toTimeline)
	{
		if (api == null)
			registerApp(activity.getApplicationContext());
		WXMediaMessage message = new WXMediaMessage();
		message.title = activity.getString(R.string.app_name_share);
		message.description = activity.getString(R.string.share_friend_by_qqweibo);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds serves as the request's transaction id.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = message;
		req.scene = toTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		// Stored before sending so onResp can choose between the timeline and session share types.
		WXEntryActivity.toTimeline = toTimeline;
		api.sendReq(req);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (api == null)
			registerApp(getApplicationContext());
		// If handleIntent returns false the activity closes here; otherwise it closes in onResp.
		if (!api.handleIntent(getIntent(), this))
			finish();
	}

	@Override
	public void onResp(BaseResp resp)
	{
		// Success shows a message and logs the share for a logged-in user; a cancel only shows a
		// message; any other code is reported with the response's error string.
		if (resp.errCode == BaseResp.ErrCode.ERR_OK)
		{
			SoftinfoUtil.showMessage(this, "分享成功！");
			MiaoUser user = TWUserCenter.getInstance().getCurrentUser();
			if (user != null)
			{
				ShareLog log = new ShareLog();
				log.setUserId(user.getObjectId());
				log.setShareType(toTimeline ? ShareType.ShareWeiXinQuan : ShareType.ShareWeiXin);
				log.setResult(0);
				log.saveEventually();
			}
		}
		else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL)
			SoftinfoUtil.showMessage(this, "取消分享！");
		else
			SoftinfoUtil.showErrorLog(this, resp.errStr, new MiaoException(resp.errStr));
		// Each response closes this activity, which has no screen of its own.
		finish();
	}
}
