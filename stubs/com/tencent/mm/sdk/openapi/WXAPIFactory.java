/*
 * Stand-in for WeChat's open SDK (sharing to a WeChat chat or Moments). It is not the real service
 * and talks to no server. Like the service, it answers a share by opening the app's
 * <package>.wxapi.WXEntryActivity, whose handleIntent gives the answer to its IWXAPIEventHandler.
 * The outcome comes from the system property wechat.result (System.setProperty in a test, -D in
 * a run): "complete" (default), "cancel" or any other text, an error with that text.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

public class WXAPIFactory {
	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String appId) {
				return true;
			}

			@Override
			public void unregisterApp() {
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				String result = System.getProperty("wechat.result", "complete");
				Intent intent = new Intent();
				intent.setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("wx_errcode", result.equals("complete") ? BaseResp.ErrCode.ERR_OK
						: result.equals("cancel") ? BaseResp.ErrCode.ERR_USER_CANCEL : BaseResp.ErrCode.ERR_COMM);
				intent.putExtra("wx_errstr", result);
				context.startActivity(intent);
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (!intent.hasExtra("wx_errcode")) {
					return false;
				}
				BaseResp resp = new BaseResp();
				resp.errCode = intent.getIntExtra("wx_errcode", BaseResp.ErrCode.ERR_COMM);
				resp.errStr = intent.getStringExtra("wx_errstr");
				handler.onResp(resp);
				return true;
			}
		};
	}
}
