/*
 * Logs in through Weibo. The instance initializer sets the login type when the object is built,
 * and authorise replaces the parent's authorisation step. On success the token is stored, a Weibo
 * User built from the returned values is kept in the user center, and loginInCloud is called.
 * Cancel and errors go back to the login page.
 */
package com.brivorix.miao.weiboapi;

import android.os.Bundle;

import com.brivorix.miao.avos.model.MiaoUserType;
import com.brivorix.miao.qqapi.QQAuthActivity;
import com.brivorix.miao.services.AccessTokenKeeper;
import com.brivorix.miao.usercenter.TWUserCenter;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.openapi.models.User;

/**
 * 新浪微博登录页面（无界面）：与 QQAuthActivity 相同，只是用微博授权。
 */
public class SinaAuthActivity extends QQAuthActivity
{
	{
		loginType = MiaoUserType.MiaoUserTypeWeiBo;
	}

	@Override
	protected void authorise()
	{
		new SsoHandler(this).authorize(new WeiboAuthListener()
		{
			@Override
			public void onComplete(Bundle values)
			{
				Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(values);
				AccessTokenKeeper.writeWeiboToken(SinaAuthActivity.this, token);
				User user = new User();
				user.id = token.getUid();
				user.screen_name = values.getString("screen_name");
				user.gender = values.getString("gender");
				user.avatar_large = values.getString("avatar_large");
				TWUserCenter.getInstance().setWeiboUser(user);
				// Only a gender of "f" becomes "F"; any other value, including a missing one, is
				// sent as "M".
				loginInCloud(user.id, user.screen_name, "f".equals(user.gender) ? "F" : "M", user.avatar_large);
			}

			@Override
			public void onCancel()
			{
				backToLogin("取消登录！", null);
			}

			@Override
			public void onWeiboException(WeiboException e)
			{
				backToLogin(e.getMessage(), e);
			}
		});
	}
}
