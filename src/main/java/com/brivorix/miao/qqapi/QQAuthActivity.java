/*
 * Handles third-party sign-in without a layout of its own. onCreate uses the intent's "type" extra
 * to choose authorise or finishProfile. authorise passes the QQ profile to loginInCloud.
 * loginInCloud finds or signs up the cloud user on a background task, then on the UI thread saves
 * the auto-login preferences and opens phone binding or the main screen. finishProfile reads
 * TWUserCenter's current user, so it must run after a login has set one. loginType is the one
 * field a subclass changes, and it steers every branch below.
 */
package com.brivorix.miao.qqapi;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.avos.avoscloud.AVQuery;
import com.brivorix.miao.MiaoException;
import com.brivorix.miao.R;
import com.brivorix.miao.StartMark;
import com.brivorix.miao.StartMarkEnum;
import com.brivorix.miao.avos.AvosService;
import com.brivorix.miao.avos.IAvosUICallBack;
import com.brivorix.miao.avos.SignUpWithThirdPartTask;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.avos.model.MiaoUserType;
import com.brivorix.miao.services.AccessTokenKeeper;
import com.brivorix.miao.ui.BaseActivity;
import com.brivorix.miao.ui.LoginActivity;
import com.brivorix.miao.ui.MainWorkActivity;
import com.brivorix.miao.ui.register.BindStepOneActivity;
import com.brivorix.miao.usercenter.TWUserCenter;
import com.brivorix.miao.util.SoftinfoUtil;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

import java.io.IOException;
import java.util.List;

/**
 * QQ 登录页面（无界面）。type "sso"：QQ 授权，再在云端登录或注册用户，已绑定手机号时进入主页面，
 * 否则去绑定手机号；type "login"（绑定手机号之后）：完善用户资料，进入主页面。
 * SinaAuthActivity 继承本类，只换授权部分。
 */
public class QQAuthActivity extends BaseActivity
{
	/**
	 * MiaoUserTypeWeiBo switches the id field to "weiboId", the binding extra to "sina" and
	 * onlineConfigCode to 0; any other value takes the QQ values.
	 */
	protected MiaoUserType loginType = MiaoUserType.MiaoUserTypeQQ;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Any other type, including a missing extra, starts authorisation.
		if ("login".equals(getIntent().getStringExtra("type")))
			finishProfile();
		else
			authorise();
	}

	/**
	 * QQ 授权，保存 token，再登录云端。
	 */
	protected void authorise()
	{
		Tencent tencent = Tencent.a("QQ_APP_ID", this);
		TWUserCenter.getInstance().setTencent(tencent);
		tencent.login(this, "all", new IUiListener()
		{
			@Override
			public void a()
			{
				// The no-argument callback is the cancel case, so no exception is passed to the
				// log.
				backToLogin("取消登录！", null);
			}

			@Override
			public void a(UiError error)
			{
				// The UiError callback passes its own text as both the message and the exception.
				backToLogin(error.b, new MiaoException(error.b));
			}

			@Override
			public void a(Object response)
			{
				JSONObject json = (JSONObject) response;
				String openId = json.optString("openid");
				// optString gives "" for a missing key, so the stored token fields may be empty
				// but never null.
				AccessTokenKeeper.writeQQToken(QQAuthActivity.this, json.optString("access_token"), json.optString("expires_in"), openId);
				// Only "女" maps to "F"; any other gender value, including an empty one, becomes
				// "M".
				loginInCloud(openId, json.optString("nickname"), "女".equals(json.optString("gender")) ? "F" : "M", json.optString("figureurl_qq_2"));
			}
		});
	}

	protected void backToLogin(String message, Exception e)
	{
		SoftinfoUtil.showErrorLog(this, message, e);
		startActivityClearTop(LoginActivity.class);
	}

	/**
	 * 按第三方用户 id（QQId / weiboId）找到云端用户并登录，没有时注册一个（用户名和密码都是该 id）。
	 */
	protected void loginInCloud(final String uid, final String nickname, final String sex, final String headImgUrl)
	{
		showDefaultWaitDialog();
		new AsyncTask<Void, Void, Exception>()
		{
			@Override
			protected Exception doInBackground(Void... params)
			{
				// The same key is used both to look up an existing user and to tag a new one, so a
				// later login finds it.
				String idKey = loginType == MiaoUserType.MiaoUserTypeWeiBo ? "weiboId" : "QQId";
				try
				{
					AVQuery<MiaoUser> query = MiaoUser.getQuery(MiaoUser.class);
					query.whereEqualTo(idKey, uid);
					List<MiaoUser> users = query.find();
					// If several users carry the same third-party id, the first one returned is
					// used.
					if (users.size() > 0)
					{
						AvosService.login(users.get(0).getUsername(), uid);
						return null;
					}
					MiaoUser user = new MiaoUser();
					user.setUsername(uid);
					user.setPassword(uid);
					user.put(idKey, uid);
					user.setLoginType(loginType.ordinal());
					user.setNickName(nickname);
					user.setSex(sex);
					user.setHeadImgUrl(headImgUrl);
					// onPostExecute reads the current user, so a newly signed-up user is set here
					// right after signUp.
					user.signUp();
					TWUserCenter.getInstance().setCurrentUser(user);
				}
				catch (Exception e)
				{
					// The exception is returned rather than thrown, so onPostExecute handles it on
					// the UI thread.
					return e;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Exception error)
			{
				dismissWaitDialog();
				if (error != null)
				{
					// An IOException cause shows the no-network text; any other error shows
					// wrong_operation.
					backToLogin(getString(error.getCause() instanceof IOException ? R.string.no_network : R.string.wrong_operation), error);
					return;
				}
				MiaoUser user = TWUserCenter.getInstance().getCurrentUser();
				// OpenPageActivity 下次启动时据此自动登录
				getSharedPreferences("user_info", MODE_PRIVATE).edit().putInt("loginType", loginType.ordinal())
						.putInt("status", 2).putString("username", user.getUsername()).putString("password", uid).commit();
				StartMark.writeStartMark(StartMarkEnum.Login);
				// A null or empty mobile sends the user to phone binding, tagged "sina" or "qq" by
				// loginType.
				if (TextUtils.isEmpty(user.getMobile()))
				{
					Intent intent = new Intent(QQAuthActivity.this, BindStepOneActivity.class);
					intent.putExtra("loginType", loginType == MiaoUserType.MiaoUserTypeWeiBo ? "sina" : "qq");
					startActivity(intent);
					finish();
				}
				else
					startActivityAndFinish(MainWorkActivity.class);
			}
		}.execute();
	}

	/**
	 * 绑定手机号之后：手机号作为用户名，补全资料，进入主页面并分享一次。
	 */
	protected void finishProfile()
	{
		MiaoUser user = TWUserCenter.getInstance().getCurrentUser();
		// The bound phone number arrives from the binding flow in the "mobile" extra.
		final String mobile = getIntent().getStringExtra("mobile");
		Bundle bundle = new Bundle();
		bundle.putInt("loginType", loginType.ordinal());
		bundle.putString("sex", user.getSex());
		bundle.putString("nickname", user.getNickName());
		bundle.putString("fileUrl", user.getHeadImgUrl());
		bundle.putString("mobile", mobile);
		bundle.putString("zone", user.getZone());
		showDefaultWaitDialog();
		new SignUpWithThirdPartTask(this, new IAvosUICallBack()
		{
			@Override
			public void onResult(Object result)
			{
				dismissWaitDialog();
				if (result instanceof Exception)
				{
					SoftinfoUtil.showResErrorLog(QQAuthActivity.this, R.string.wrong_operation, (Exception) result);
					finish();
					return;
				}
				// After this signup the phone number is the username, so the stored auto-login
				// username is replaced.
				getSharedPreferences("user_info", MODE_PRIVATE).edit().putString("username", mobile).commit();
				MainWorkActivity.onlineConfigCode = loginType == MiaoUserType.MiaoUserTypeWeiBo ? 0 : 1;
				// 绑定页面收到 CLEAR_TOP 后自行关闭
				startActivityClearTop(BindStepOneActivity.class);
				startActivity(new Intent(QQAuthActivity.this, MainWorkActivity.class));
			}
		}).execute(bundle);
	}
}
