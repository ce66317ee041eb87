/*
 * Uploads a recorded sound file and records it as the current user's push type for one friend. The
 * input Bundle supplies tempPath, friendid, receiveUserId and sendUserId. savePushType saves the
 * file as an AVFile, writes fileUrl, fileObjectId, soundUrl and sendType back into the same
 * Bundle, copies the file into the local voice cache, then creates or updates a PushType and
 * returns the Bundle. Unless silent, a wait dialog is shown before the work and dismissed after
 * the callback.
 */
package com.brivorix.miao.avos;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVQuery;
import com.brivorix.miao.MiaoException;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.avos.model.PushType;
import com.brivorix.miao.avos.model.PushTypeSendType;
import com.brivorix.miao.services.FileServices;
import com.brivorix.miao.ui.BaseActivity;
import com.brivorix.miao.usercenter.TWUserCenter;

import java.io.File;
import java.util.List;

public class SavePushTypeTask extends AsyncTask<Bundle, Void, Bundle>{

	private volatile Exception lastException = null;
	
	Activity activity = null;
	IAvosUICallBack callBack = null;
	boolean silent = false;
	
	public SavePushTypeTask(Activity activity, IAvosUICallBack callBack, boolean silent){
		this.activity = activity;
		this.callBack = callBack;
		this.silent = silent;
	}
	
	@Override
	protected void onPreExecute() {
		if(!this.silent){
			if(activity instanceof BaseActivity){
				((BaseActivity) activity).showDefaultWaitDialog();
			}
		}
	}
	
	protected Bundle savePushType(Bundle... paras) {
		
		// The do/while(false) body runs once; each failure ends in the early return or the catch,
		// then the final return null.
		do {
			try {
				Bundle b = paras[0];
				
				String tempPath = b.getString("tempPath");
				
				File currentTempFile=new File(tempPath);
				
				byte[] rawData = FileServices.readBytes(currentTempFile);
				
				// Existence is checked after reading, so a null read and a missing file share one
				// error path. That path returns null without uploading.
				if(rawData == null || !currentTempFile.exists()){
					lastException = new MiaoException("\u6587\u4ef6\u592a\u5927\u6216\u8005\u4e0d\u5b58\u5728\uff0c\u4e0a\u4f20\u5931\u8d25.");
					return null;
				}
				
				AVCloud.setProductionMode(true);
				
				AVFile file = new AVFile(currentTempFile.getName(), rawData);
				file.save();
				
				String fileUrl = file.getUrl();
				String fileObejectId = file.getObjectId();
				
				String friendid = b.getString("friendid");
				
				b.putString("fileUrl", fileUrl);
				b.putString("fileObjectId", fileObejectId);
				
				//save to soundUrl
				{
					b.putString("soundUrl", b.getString("fileUrl"));
					
					// The cache path depends on the uploaded URL, so the copy can only happen
					// after file.save().
					String soundFilePath = FileServices.getVoicePath(friendid, b.getString("fileUrl"));
					
					//cache voice file
					FileServices.copyFile(currentTempFile, new File(soundFilePath));
				}
				//cache end
				
				//set pushType
				{
					// Stored as the enum's ordinal, so the int follows the declaration order of
					// PushTypeSendType.
					b.putInt("sendType", PushTypeSendType.PushTypeSendTypeConsumer.ordinal());
					
					String receiveUserId = b.getString("receiveUserId");
					String sendUserId = b.getString("sendUserId");
					String soundUrl =  b.getString("soundUrl");
					PushTypeSendType sendType =  PushTypeSendType.PushTypeSendTypeConsumer;
					
					MiaoUser currentUser = TWUserCenter.getInstance().getCurrentUser();
					boolean hasPushType = currentUser.has("pushType");
					
					// The local store is keyed by friendid, while the server lookup below matches
					// receiveUserId and sendUserId.
					PushType pushType = TWUserCenter.getInstance().getPushType(friendid);
				
					if(hasPushType && pushType == null) //只有服务器已有了pushType的情况下，本地没有再到服务器去查找(备用)
					{
						AVQuery<PushType> pushTypeQuery = new AVQuery<>("PushType");
						pushTypeQuery.whereEqualTo("receiveUserId", receiveUserId);
						pushTypeQuery.whereEqualTo("sendUserId", sendUserId);
						pushTypeQuery.setLimit(1);
						List<PushType> pushTypes = pushTypeQuery.find();
						if(pushTypes != null && pushTypes.size() > 0){
							pushType = pushTypes.get(0);
						}
					}
					
					boolean needAddPushType = false;
					
					// A push type is created only when neither the local store nor the server had
					// one; needAddPushType then links it to the user.
					if(pushType == null){
						pushType = new PushType();
						needAddPushType = true;
						
						pushType.setReceiveUserId(receiveUserId);
						pushType.setSendUserId(sendUserId);
					}
					
					if(!TextUtils.isEmpty(soundUrl)){
						pushType.setSoundUrl(soundUrl);
					}
					
					pushType.setSendType(sendType);
					
					pushType.setTitle("\u6211\u5f55\u5236\u7684");
					
					pushType.save();
					
					//add pushtype to user s
					TWUserCenter.getInstance().putPushType(friendid, pushType);
					// The relation add needs the PushType saved first; push types that were found
					// skip the relation update and the user save.
					if(needAddPushType){
						currentUser.getRelation("pushType").add(pushType);
						currentUser.save();
					}
				}
				
				return b;
			} catch (Exception e) {
				lastException = e;
				lastException.printStackTrace();	
			}
		} while (false);
		
		return null;
	}
	
	/**
	 * The callback receives the Bundle or null, never the exception, so a failure shows only as
	 * null.
	 */
	protected void deliverResult(Bundle result){
		
		if(callBack != null && activity != null){
			callBack.onResult(result);
		}
		
		if(!silent){
			if(activity instanceof BaseActivity){
				((BaseActivity) activity).dismissWaitDialog();
			}
		}
	}
	
	protected void handleProgress(Void... values) {
		
	}

	@Override
	protected Bundle doInBackground(Bundle... params) {
		
		return savePushType(params);
	}
	
	@Override
	protected void onProgressUpdate(Void... values) {
		handleProgress(values);
	}

	@Override
	protected void onPostExecute(Bundle result) {
		deliverResult(result);
	}
}
