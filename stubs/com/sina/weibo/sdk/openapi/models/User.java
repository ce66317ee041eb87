/* Stand-in for Sina's Weibo SDK (see auth.sso.SsoHandler): a Weibo user's profile. */
package com.sina.weibo.sdk.openapi.models;

public class User {
	public String id;
	public String screen_name;
	public String gender;
	public String avatar_large;
}
