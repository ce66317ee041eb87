/*
 * Posts an invitation status to Weibo without a screen of its own. A saved token still in session
 * is used at once; otherwise single sign-on runs, and the new token is stored before posting.
 * Success, cancel and error all end by finishing the activity. A successful post by a logged-in
 * user is recorded as a share log with result 0.
 */
package com.brivorix.miao.weiboapi;

import android.os.Bundle;

import com.brivorix.miao.R;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.avos.model.ShareLog;
import com.brivorix.miao.avos.model.ShareType;
import com.brivorix.miao.services.AccessTokenKeeper;
import com.brivorix.miao.ui.BaseActivity;
import com.brivorix.miao.usercenter.TWUserCenter;
import com.brivorix.miao.util.SoftinfoUtil;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.StatusesAPI;

/**
 * 在新浪微博上发一条邀请（无界面）：没有有效的 token 时先授权。
 */
public class SinaActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Oauth2AccessToken token = AccessTokenKeeper.readWeiboToken(this);
		if (token.isSessionValid())
		{
			share(token);
			return;
		}
		new SsoHandler(this).authorize(new WeiboAuthListener()
		{
			@Override
			public void onComplete(Bundle values)
			{
				Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(values);
				// Stored before posting, so later shares skip authorisation while the token stays
				// valid.
				AccessTokenKeeper.writeWeiboToken(SinaActivity.this, newToken);
				share(newToken);
			}

			@Override
			public void onCancel()
			{
				SoftinfoUtil.showMessage(SinaActivity.this, "取消分享！");
				finish();
			}

			@Override
			public void onWeiboException(WeiboException e)
			{
				SoftinfoUtil.showErrorLog(SinaActivity.this, e.getMessage(), e);
				finish();
			}
		});
	}

	private void share(Oauth2AccessToken token)
	{
		// The status text is the same invitation string the WeChat share uses as its description.
		new StatusesAPI(token).update(getString(R.string.share_friend_by_qqweibo), new RequestListener()
		{
			@Override
			public void onComplete(String response)
			{
				SoftinfoUtil.showMessage(SinaActivity.this, "分享成功！");
				MiaoUser user = TWUserCenter.getInstance().getCurrentUser();
				if (user != null)
				{
					ShareLog log = new ShareLog();
					log.setUserId(user.getObjectId());
					log.setShareType(ShareType.ShareSina);
					log.setResult(0);
					// saveEventually queues the log to be saved when the network allows, so
					// finishing right after does not wait on it.
					log.saveEventually();
				}
				finish();
			}

			@Override
			public void onWeiboException(WeiboException e)
			{
				SoftinfoUtil.showErrorLog(SinaActivity.this, e.getMessage(), e);
				finish();
			}
		});
	}
}
