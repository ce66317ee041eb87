/* Stand-in for WeChat's open SDK (see WXAPIFactory): receives WeChat's answer. */
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {
	void onResp(BaseResp resp);
}
