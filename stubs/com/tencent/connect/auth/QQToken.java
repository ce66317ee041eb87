/* Stand-in for Tencent's open SDK (see com.tencent.tauth.Tencent): the QQ session. */
package com.tencent.connect.auth;

public class QQToken {
	public String openId = null;
	public String accessToken = null;
	public long expiresAt = 0;

	/** getOpenId */
	public String d() {
		return openId;
	}
}
