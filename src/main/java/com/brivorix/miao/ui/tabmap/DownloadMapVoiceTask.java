/*
 * Loads everything needed to show one map voice and reports each piece as it arrives, through
 * progress updates keyed by action name. In the background it first counts likes (like 1) and
 * dislikes (like -1) and reads the current user's own rating. Then it fetches the sender, caches
 * the sender's head image and the sound file on disk when they are missing, and publishes their
 * paths followed by the voice. onProgressUpdate, on the UI thread, passes the second progress
 * value to the callback registered with addAction under the first. A static stopped flag
 * suppresses these callbacks for every instance.
 */
package com.brivorix.miao.ui.tabmap;

import android.os.AsyncTask;
import android.os.Bundle;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVQuery;
import com.brivorix.miao.avos.model.MapVoice;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.avos.model.VoiceRate;
import com.brivorix.miao.services.FileServices;
import com.brivorix.miao.usercenter.TWUserCenter;

import java.io.File;
import java.util.HashMap;
import java.util.List;

//任务1：获取用户信息  任务2：获取VoiceRate 任务3：获取maoVoice
public class DownloadMapVoiceTask extends AsyncTask{

	/**
	 * Keyed by action name; calling addAction again with the same name replaces the earlier
	 * callback.
	 */
	HashMap<String, AfterGetMapVoiceTaskAction> callbacks = new HashMap<String, AfterGetMapVoiceTaskAction>();
	/**
	 * Collects myOperation, likeCount and unLikeCount, and is sent whole as the payload of the
	 * "myOperation" action.
	 */
	Bundle result;
	MapVoice voice;
	String headPath;
	MiaoUser user;
	/**
	 * Static, so every instance shares it; each new task clears it for all of them, and nothing in
	 * this class sets it.
	 */
	static boolean stopped;
	String voicePath;
	
	private boolean fileExists(String path) {
		return new File(path).exists();
	}
	
	public void addAction(String action, AfterGetMapVoiceTaskAction callback){
		callbacks.put(action, callback);
	}
	/**
	 * 构造器
	 * @param voice 地图语音
	 */
	public DownloadMapVoiceTask(MapVoice voice) {
		super();
		result = new Bundle();
		this.voice = voice;
		stopped = false;
	}
	
	@Override
	protected Object doInBackground(Object... objects) {
		
		// "startAction" is published before any query, with an empty string as its payload.
		this.publishProgress("startAction", "");
		
		MiaoUser userTmp = new MiaoUser();	
		AVQuery<MiaoUser> queryTmp = userTmp.getQuery(MiaoUser.class);
		queryTmp.whereEqualTo("objectId", voice.getSendUserId());
		
		//获取点赞信息
		try {
			// 任务二  获取喵文件喜欢与不喜欢的数量
			AVQuery<VoiceRate> query = new AVQuery<VoiceRate>("VoiceRate");
			query.whereEqualTo("voiceid", voice.getObjectId());
			query.whereEqualTo("like", 1);
			int count = query.count();
			AVQuery<VoiceRate> negtiveQuery = new AVQuery<VoiceRate>("VoiceRate");
			negtiveQuery.whereEqualTo("voiceid", voice.getObjectId());
			negtiveQuery.whereEqualTo("like", -1);
			int negativeCount = negtiveQuery.count();
			
			AVQuery<VoiceRate> myOperationquery = new AVQuery<VoiceRate>("VoiceRate");
			myOperationquery.whereEqualTo("voiceid", voice.getObjectId());
			myOperationquery.whereEqualTo("userid", TWUserCenter.getInstance().getCurrentUser().getObjectId());
			List<VoiceRate> resultsVoice = myOperationquery.find();
			// 0 means the current user has not rated this voice; otherwise the stored like value
			// is reported.
			if(resultsVoice==null||resultsVoice.size()==0){
				result.putInt("myOperation", 0);
			}else{
				VoiceRate rate=resultsVoice.get(0);
				result.putInt("myOperation", rate.getLike());
			}
			result.putInt("likeCount", count);
			result.putInt("unLikeCount", negativeCount);
			// If any of the three queries throws, "myOperation" is never published, but the sender
			// part below still runs.
			this.publishProgress("myOperation",result);
		} catch (AVException e1) {
			e1.printStackTrace();
		}
	
		//任务一  获取发喵人的信息
		try{
			List<MiaoUser> results = queryTmp.find();
			if(results != null && results.size()>0 ){
			
				user = results.get(0);
				this.publishProgress("getInfoAction",user);
				
				// 根据用户信息获取头像
				AVFile headFile = new AVFile(user.getUsername(),user.getHeadImgUrl(),null);
				headPath = FileServices.getImagePath(user.getUsername(),user.getHeadImgUrl());
				
				// A null or empty head URL skips both the download and the getHeadImageAction
				// update.
				if(user.getHeadImgUrl() != null && !user.getHeadImgUrl().equals("")){
					// An existing file is reused as a cache, so the data is downloaded only on the
					// first view.
					if(!fileExists(headPath)){
						byte[] headData = headFile.getData();
						FileServices.writeBytes(headPath, headData);
					}
					this.publishProgress("getHeadImageAction",headPath);
				}
				
			
				//获取文件
				AVFile voiceFile = new AVFile(user.getUsername(),voice.getSoundUrl(),null);
				voicePath = FileServices.getImagePath(user.getUsername(),voice.getSoundUrl());
				// Unlike the head image, the sound URL is not checked for emptiness before the
				// download.
				if(!fileExists(voicePath)){
					byte[] voiceData = voiceFile.getData();
					FileServices.writeBytes(voicePath, voiceData);
				}
				// The local path goes out before the voice object, so a "getVoiceAction" callback
				// runs before a "getMapVoiceAction" one.
				this.publishProgress("getVoiceAction", voicePath);
				this.publishProgress("getMapVoiceAction", voice);
				
			}
						
			
		}catch(Exception e){
			// Any failure in the query, a download or a write stops the remaining steps; updates
			// already published still stand.
			e.printStackTrace();
		}
		
		
		return null;
	}
	
	
	@Override
	protected void onProgressUpdate(Object... values) {
		super.onProgressUpdate(values);
		
		if(values == null)
			return;
		
		// Checked on each update, so updates that arrive after stopped becomes true are dropped
		// even while the download continues.
		if(stopped){
			return;
		}
		
		// Updates whose first value is not a String are ignored; the payload is always the second
		// value.
		if(values[0] instanceof String){ //消息
			String action = (String)values[0];
			if(callbacks.get(action) != null)
				try {
					callbacks.get(action).onResult(values[1]);
				} catch (Exception e) {
					// A throwing callback is only logged, so later updates still reach their
					// callbacks.
					e.printStackTrace();
				}
		}
	}
}
