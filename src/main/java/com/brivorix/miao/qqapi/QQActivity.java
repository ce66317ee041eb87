/*
 * Activity that shares the app to QQ, Qzone or QQ Weibo, chosen by the "type" intent extra.
 * onCreate creates the Tencent client, loads the saved token into it and calls one share method.
 * Each share method builds its request and runs the share call on a new thread. The listener
 * callbacks show a message, save a ShareLog on success when a user is logged in, and finish the
 * activity. onDestroy releases whichever share objects were created, and onRestart closes the
 * activity.
 */
package com.brivorix.miao.qqapi;

import android.os.Bundle;

import com.brivorix.miao.MiaoException;
import com.brivorix.miao.R;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.avos.model.ShareLog;
import com.brivorix.miao.avos.model.ShareType;
import com.brivorix.miao.services.AccessTokenKeeper;
import com.brivorix.miao.ui.BaseActivity;
import com.brivorix.miao.usercenter.TWUserCenter;
import com.brivorix.miao.util.SoftinfoUtil;
import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.open.t.Weibo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

/**
 * 与QQ分享相关的页面。
 *
 */
public class QQActivity extends BaseActivity 
{

	/**
	 * Static, so the value that onCreate sets is shared by every instance and is read by the Qzone
	 * success callback to pick the logged share type.
	 */
	public static String shareType = "qq";
	QQShare qqShare = null;
	QzoneShare qzoneShare =  null;
	private Tencent tencent = null;
	Weibo weibo = null;

	/**
	 * Runs the QQ share on a new thread. Every callback shows a message and finishes the activity,
	 * and success also saves a ShareQQ log with result 0 through saveEventually.
	 */
	private void startQqShare(final Bundle params)
	{
		 new Thread(new Runnable() 
		 {
             @Override
             public void run() 
             {
            	 qqShare.a(QQActivity.this, params, new IUiListener() 
				{
					@Override
					public void a() 
					{
						SoftinfoUtil.showMessage(QQActivity.this,"取消分享！");
						finish();
					}

					@Override
					public void a(UiError error) 
					{
						SoftinfoUtil.showErrorLog(QQActivity.this,error.b,new MiaoException(error.b));
						finish();
					}

					@Override
					public void a(Object response) 
					{
						SoftinfoUtil.showMessage(QQActivity.this,"分享成功！");
						MiaoUser user = TWUserCenter.getInstance().getCurrentUser();
						// No log is saved without a current user, but the activity still finishes.
						if (user != null){
							ShareLog log = new ShareLog();
							log.setUserId(user.getObjectId());
							log.setShareType(ShareType.ShareQQ);
							log.setResult(0);
							log.saveEventually();
						}
						finish();
					}
					
				});
             }
		 }).start();
	}
	
	/**
	 * Same flow as startQqShare, except that the success log's share type depends on shareType.
	 */
	private void startQzoneShare(final Bundle params)
	{
		 new Thread(new Runnable() 
		 {
             @Override
             public void run() 
             {
            	 qzoneShare.a(QQActivity.this, params, new IUiListener() 
				{
					@Override
					public void a() 
					{
						SoftinfoUtil.showMessage(QQActivity.this,"取消分享！");
						finish();
					}

					@Override
					public void a(UiError error) 
					{
						SoftinfoUtil.showErrorLog(QQActivity.this,error.b,new MiaoException(error.b));
						finish();
					}

					@Override
					public void a(Object response) 
					{
						SoftinfoUtil.showMessage(QQActivity.this,"分享成功！");
						MiaoUser user = TWUserCenter.getInstance().getCurrentUser();
						if (user != null){
							ShareLog log = new ShareLog();
							log.setUserId(user.getObjectId());
							// onCreate sets shareType to "qzone" before it calls shareToQzone, so
							// this path normally logs ShareQQZone.
							if(shareType.equals("qq"))
							   log.setShareType(ShareType.ShareQQ);
							else
							   log.setShareType(ShareType.ShareQQZone);
							log.setResult(0);
							log.saveEventually();
						}	
						finish();
					}
					
				});
             }
		 }).start();
	}
	
	/**
	 * Builds the QQ share bundle from app string resources plus fixed target and image URLs,
	 * creates qqShare, then hands off to startQqShare.
	 */
	public void shareToQq(){
		String title=getString(R.string.app_name_share);
		String summary = getString(R.string.share_friend_by_qq);
		String targeturl ="http://app.example";
		String appName = getString(R.string.app_name);

		qqShare =new QQShare(QQActivity.this,tencent.f());
		Bundle params = new Bundle();
		params.putString("title", title); 	
		params.putString("summary",summary);
		params.putString("targetUrl",targeturl);
		
		params.putString("appName",appName);
		
		params.putString("imageUrl","http://app.example/images/01.png");
		
		params.putInt("req_type", 1);
		params.putInt("cflag", 2);
		startQqShare(params);
	}
	
	/**
	 * Like shareToQq, but the image goes in as a string list under imageUrl and no cflag is set.
	 */
	public void shareToQzone(){
		String title=getString(R.string.app_name_share);
		String summary = getString(R.string.share_friend_by_qq);
		String targeturl ="http://app.example";
		String appName = getString(R.string.app_name);

		qzoneShare =new QzoneShare(QQActivity.this,tencent.f());
		Bundle params = new Bundle();		
		params.putString("title", title);
		params.putString("summary",summary);
		params.putString("targetUrl", targeturl);
		params.putString("appName", appName);
		params.putInt("req_type", 1);
		ArrayList<String> imageUrls = new ArrayList<String>();
		params.putStringArrayList("imageUrl", imageUrls);
		
		imageUrls.add("http://app.example/images/01.png");
		startQzoneShare(params);
	}
	
	public void shareToQqWeibo(){
			// Shares only when tencent exists, a() returns true and f().d() is non-null. Otherwise
			// it finishes without sharing.
			if(tencent!=null&&tencent.a()&&tencent.f().d()!=null)
			{
				
				weibo = new Weibo(QQActivity.this,tencent.f());
				// 在后台线程中分享
				new Thread(new Runnable() 
				{
		                @Override
		                public void run() 
		                {
		                	// Every callback finishes the activity, but only success shows a
		                	// message.
		                	String shareText = getString(R.string.share_friend_by_qqweibo);
		                	weibo.a(shareText, new IUiListener(){
								@Override
								public void a() {
								   finish();
								}

								@Override
								public void a(UiError error) {
								  finish();
								}

								@Override
								public void a(Object response) {					
									SoftinfoUtil.showMessage(QQActivity.this,"喵~， 您分享了一条说说！");
								    finish();
								}});
		                }
				}).start();
		}
			else
				finish();
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		try
		{
			// readQQToken receives this client, so the client must exist before that call.
			tencent = Tencent.a("QQ_APP_ID",this);
			AccessTokenKeeper.readQQToken(this, tencent);
			// Only "qq", "qzone" or "qqweibo" start a share; any other value finishes the
			// activity.
			String intentType =  this.getIntent().getStringExtra("type");
			if(null == intentType)
				this.finish();
			shareType = intentType;
		    if(intentType.equals("qq"))
		    	shareToQq();
		    else if(intentType.equals("qzone"))
		    	shareToQzone();
		    else if(intentType.equals("qqweibo"))
		    	shareToQqWeibo();
		    else
		    	this.finish();
		}
		catch(Exception ex)
		{
			// Any exception during setup or dispatch ends the activity without sharing.
			this.finish();
		}
	    
	}
	
    

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// A share object exists only if its share method ran, so the null checks skip the others,
		// and clearing each field drops the reference.
		if(qqShare != null)
		{
			   qqShare.a();
			   qqShare = null;
		}
		if(qzoneShare != null)
		{
			   qzoneShare.a();
			   qzoneShare = null;
		}
		if(weibo != null)
		{
			   weibo.a();
			   weibo = null;
		}
		
	}

	@Override
	protected void onRestart() 
	{
		super.onRestart();
		// Returning to this activity after it was stopped closes it, so it does not stay on screen
		// once the user comes back.
		finish();
	}

	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
