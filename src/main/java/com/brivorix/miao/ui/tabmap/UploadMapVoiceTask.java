package com.brivorix.miao.ui.tabmap;

import android.os.AsyncTask;
import android.os.Bundle;

import com.avos.avoscloud.AVGeoPoint;
import com.brivorix.miao.avos.AvosService;

import java.io.File;

public class UploadMapVoiceTask extends AsyncTask{
	String filePath;
	String userId;
	AVGeoPoint location;
	Bundle bundle;

	private AfterUploadMapVoiceAction callback;
	
	public UploadMapVoiceTask(String filePath,String userId,AVGeoPoint location){
		this.filePath = filePath;
		this.userId = userId;
		this.location = location;
		this.bundle = new Bundle();
	}
	
	public void setCallback(AfterUploadMapVoiceAction callback){
		this.callback = callback;
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		File f =new File(filePath);
		
		if(f!=null){
			try{
				// uploadFileSync puts "fileUrl" into the bundle, which saveMapVoice then reads, so
				// this order is required.
				AvosService.uploadFileSync(bundle,f);
				AvosService.saveMapVoice(userId, bundle.getString("fileUrl"), location);
			}catch(Exception ex){
				//suppress all exception
				ex.printStackTrace();
				// Any failure yields "crash", for which the callback hears onFailed.
				return "crash";
			}
		}
		
		return "ok";
	}
	
	@Override
	protected void onPostExecute(Object result){
		super.onPostExecute(result);
		// onUploaded runs only on "ok", onFailed otherwise, and only if a callback was set.
		if(result!=null&&result instanceof String && result.equals("ok") && callback!=null){
			callback.onUploaded();
		}else if(callback!=null){
			callback.onFailed();
		}
	}
}
