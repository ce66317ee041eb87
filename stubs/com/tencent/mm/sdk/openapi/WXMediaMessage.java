/* Stand-in for WeChat's open SDK (see WXAPIFactory): the message shared. */
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
	public String title;
	public String description;
}
