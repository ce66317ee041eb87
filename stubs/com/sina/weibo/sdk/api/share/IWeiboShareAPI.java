/* Stand-in for Sina's Weibo SDK (see auth.sso.SsoHandler): its share API, named as a type only. */
package com.sina.weibo.sdk.api.share;

public interface IWeiboShareAPI {
}
