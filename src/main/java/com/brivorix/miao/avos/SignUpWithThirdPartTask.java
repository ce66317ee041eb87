/*
 * Fills in the current user's profile from a Bundle after a third-party sign-in and saves it to
 * the server on a background thread. signUp copies login type, sex, nickname and its pinyin, push
 * token, head image URL, mobile, zone and device type onto the TWUserCenter current user. When an
 * activity is set, it also adds device info and the app version. The user is then saved and set
 * back as current. The callback then receives the recorded exception or null.
 */
package com.brivorix.miao.avos;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.avos.avoscloud.AVUser;
import com.brivorix.miao.avos.model.DeviceType;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.services.ConfigService;
import com.brivorix.miao.usercenter.TWUserCenter;
import com.brivorix.miao.util.SoftinfoUtil;

public class SignUpWithThirdPartTask extends AsyncTask<Bundle, Void, Void>{

	private volatile Exception lastException = null;
	
	Activity activity = null;
	IAvosUICallBack callBack = null;
	
	public SignUpWithThirdPartTask(Activity activity, IAvosUICallBack callBack){
		this.activity = activity;
		this.callBack = callBack;
	}
	
	@Override
	protected void onPreExecute() {
		
	}
	
	protected Void signUp(Bundle... paras) {
		try {
			
			Bundle b = paras[0];			
			MiaoUser newuser = AVUser.getCurrentUser(MiaoUser.class);
			MiaoUser u =  TWUserCenter.getInstance().getCurrentUser();
			
			// With no current user nothing is saved, and the callback still receives null, as on
			// success.
			if(u != null){
				u.setLoginType(b.getInt("loginType"));
				u.setSex(b.getString("sex"));
				u.setNickName(b.getString("nickname"));
				
				// A pinyin conversion failure is reported but does not stop the save.
				try{
					u.setNickNamePinyin(SoftinfoUtil.toPinyin(b.getString("nickname")));
				}catch(Exception ee){
					SoftinfoUtil.showErrorMessage(null, ee.getMessage(), ee);
				}
				
				// A null or empty selected key leaves the existing push token unchanged; an empty
				// fileUrl below likewise keeps the old head image.
				String key = TWUserCenter.getInstance().getSelectedKey();
				if(key != null && !key.equals("")){
					u.setPushToken(key);
				}
				
				String headImgUrl = b.getString("fileUrl"); //图片url
				
				if(!TextUtils.isEmpty(headImgUrl)){
					u.setHeadImgUrl(headImgUrl);
				}
				
				u.setMobile(b.getString("mobile"));
				u.setUsername(b.getString("mobile"));  //保持用户手机号和用户名一致
				
				u.setZone(b.getString("zone"));
				
				u.setDeviceType(DeviceType.Android);
				
				if(activity != null){
					u.setDeviceInfo(ConfigService.getInstance().getInfoText(activity.getApplicationContext()));
					u.setVersion(SoftinfoUtil.getAppVersionName(activity.getApplicationContext()));
				}
				
				u.save();
				
				TWUserCenter.getInstance().setCurrentUser(u);
			}
			
		} catch (Exception e) {
			lastException = e;
			lastException.printStackTrace();
		}
		
		return null;
	}
	
	protected void deliverResult(Void result){
		if(callBack != null ){
			if(lastException != null){
				callBack.onResult(lastException);
			}else{
				callBack.onResult(null);
			}
		}
	}
	
	protected void handleProgress(Void... values) {
		
	}

	@Override
	protected Void doInBackground(Bundle... params) {
		
		return signUp(params);
	}
	
	@Override
	protected void onProgressUpdate(Void... values) {
		handleProgress(values);
	}

	@Override
	protected void onPostExecute(Void result) {
		deliverResult(result);
	}
}
