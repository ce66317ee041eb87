/*
 * Saves and restores sign-in tokens for the Weibo and QQ SDKs, each in its own SharedPreferences
 * file under the keys uid, access_token and expires_in. The write methods commit synchronously,
 * and the read methods either rebuild an Oauth2AccessToken or fill the Tencent object passed in.
 * Weibo stores expiry as a long and QQ as a string, so each file must be read with its own method.
 */
package com.brivorix.miao.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.tencent.tauth.Tencent;

/**
 * 
 * 该类用于保存用户授权后的相关信息。
 * 
 */
public class AccessTokenKeeper {

	/**
	 * 读取access_token等信息。
	 * 
	 * @param context
	 *            应用程序上下文环境
	 * @return 返回access_token等信息
	 */
	public static Oauth2AccessToken readWeiboToken(Context context) {
		if (context == null) {
			return null;
		}
		Oauth2AccessToken token = new Oauth2AccessToken();
		// Absent keys give an empty uid and token and an expiry of 0, so an unsaved login still
		// yields a non-null token object.
		SharedPreferences pref = context.getSharedPreferences("com_weibo_sdk_android", Context.MODE_APPEND);
		token.setUid(pref.getString("uid", ""));
		token.setToken(pref.getString("access_token", ""));
		token.setExpiresTime(pref.getLong("expires_in", 0));
		return token;
	}

	/**
	 * 读取access_token等信息。
	 * 
	 * @param context
	 *            应用程序上下文环境
	 * @return 返回access_token等信息
	 */
	public static Tencent readQQToken(Context context, Tencent tencent) {
		if (context == null) {
			return null;
		}
		SharedPreferences pref = context.getSharedPreferences("com_qq_sdk_android", Context.MODE_APPEND);
		// The token is applied only if an expiry was saved, while the open id is set either way.
		if (pref.contains("expires_in"))
			tencent.setAccessToken(pref.getString("access_token", ""), pref.getString("expires_in", ""));
		tencent.setOpenId(pref.getString("uid", ""));
		return tencent;
	}

	/**
	 * 保存access_token到SharedPreferences。
	 * 
	 * @param context
	 *            应用程序上下文环境
	 * @param token
	 *            Token相关信息
	 */
	public static void writeWeiboToken(Context context, Oauth2AccessToken token) {
		if (context == null || token == null) {
			return;
		}
		SharedPreferences.Editor editor = context.getSharedPreferences("com_weibo_sdk_android",
				Context.MODE_APPEND).edit();
		editor.putString("uid", token.getUid());
		editor.putString("access_token", token.getToken());
		editor.putLong("expires_in", token.getExpiresTime());
		editor.commit();
	}

	public static void writeQQToken(Context context, String access_token, String expires_in, String openID) {
		if (context == null) {
			return;
		}
		SharedPreferences.Editor editor = context.getSharedPreferences("com_qq_sdk_android",
				Context.MODE_APPEND).edit();
		editor.putString("uid", openID);
		editor.putString("access_token", access_token);
		editor.putString("expires_in", expires_in);
		editor.commit();
	}

}
