/*
 * Handles push SDK callbacks. A registration result stores its first command argument as the
 * selected key in TWUserCenter and then tries to save it to the current user's device record. A
 * pass-through message is wrapped as obj of a what-0 message for the application's push handler.
 */
package com.brivorix.miao.mipush;

import android.content.Context;

import com.brivorix.miao.MiaoApplication;
import com.brivorix.miao.avos.AvosService;
import com.brivorix.miao.usercenter.TWUserCenter;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

/**
 * 接收小米推送：注册结果保存为本机的推送 token（已登录时存到用户上），喵交给 MiaoPushMessageHandler。
 */
public class MiaoPushMessageReceiver extends PushMessageReceiver {

	@Override
	public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
		// Assumes the registration result carries at least one command argument.
		TWUserCenter.getInstance().setSelectedKey(message.getCommandArguments().get(0));
		try {
			// Does nothing when no user is logged in; login stores the key then.
			AvosService.updateCurrentUserDevice();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
		MiaoApplication.getPushMessageHandler().obtainMessage(0, message).sendToTarget();
	}
}
