/* Stand-in for Sina's Weibo SDK (see auth.sso.SsoHandler): an error answer. */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
	public WeiboException(String message) {
		super(message);
	}
}
