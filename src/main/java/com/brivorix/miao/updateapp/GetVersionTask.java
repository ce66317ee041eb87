/*
 * Fetches the server version info off the main thread and compares it with the installed version
 * code, then shows the result in the check dialog's info text. doInBackground stores the values in
 * fields and publishes a signal. onProgressUpdate reads those fields on the main thread, or shows
 * an error text when an AVException was published instead.
 */
package com.brivorix.miao.updateapp;

import android.os.AsyncTask;

import com.avos.avoscloud.AVException;
import com.brivorix.miao.R;
import com.brivorix.miao.util.SoftinfoUtil;

import java.util.HashMap;

/**
 * 异步等待获取服务器版本
 */

class GetVersionTask extends AsyncTask
{
	final DialogCheckVersion dialog ;
	
	GetVersionTask( DialogCheckVersion dialog  )
	{
		this.dialog = dialog ;
	}
	
	
	/**
	 * 	checkVersionName 版本号名字
	 	checkVersion 版本号
	 */
	String remoteVersion  ="" ;
	/**
	 * These fields start empty and keep that value when the server map lacks the key, so
	 * remoteVersion is never null when split is called on it.
	 */
	String remoteVersionName = "" ;
	String localVersionName = "" ;
	int localVersionCode ;
	
	@Override
	protected Object doInBackground(Object... params) {
		
		try {
			HashMap<String, String> hashMap = GetVersion.getServerVersionInfo();
			if (hashMap != null && hashMap.get("checkVersionName") != null)
			{
				remoteVersionName = hashMap.get("checkVersionName") ;
			}
			if (hashMap != null && hashMap.get("checkVersion") != null)
			{
				remoteVersion = hashMap.get("checkVersion");
			}
								
			localVersionName = SoftinfoUtil.getAppVersionName(dialog.getContext()) ;
			localVersionCode = GetVersion.getVersionCode(dialog.getContext());
			// Nothing is published when localVersionName is null, so the info text stays as it
			// was.
			if (remoteVersion != null && localVersionName != null)
			{
				publishProgress ( 0 );
			}
			
		} catch (AVException e) 
		{
			
			e.printStackTrace();
			publishProgress ( e );
		}
		
	
		return null ;
	}
	
	
	@Override
	protected void onProgressUpdate( Object... values )
	{
		if ( values[0] instanceof AVException )
		{
			dialog.infoText.setText( R.string.wrong_operation );
			return ;
		}
		String[] split = remoteVersion.split("\\.");
		int remoteVersionCode = 0 ;
		if ( split.length >= 4 )
		{
			remoteVersionCode = Integer.parseInt(split[3]);
		}
		if ( localVersionCode >= remoteVersionCode )
		{
			dialog.infoText.setText( "您现在已经是最高版本");
			
		}
		else 
		{
			dialog.infoText.setText( "检测到最新版本\r\n" + remoteVersionName );
		}
	
	}
}
