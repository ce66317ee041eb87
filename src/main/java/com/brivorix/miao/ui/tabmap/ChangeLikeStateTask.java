/*
 * Stores one user's rating of a map voice in the background. It looks up the VoiceRate row for
 * that user and voice, updates its like value when it differs or creates a row when none exists,
 * and then saves the voice. On the UI thread the callback, if set, receives null.
 */
package com.brivorix.miao.ui.tabmap;

import android.os.AsyncTask;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.brivorix.miao.avos.model.MapVoice;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.avos.model.VoiceRate;

import java.util.List;

public class ChangeLikeStateTask extends AsyncTask{
	
	String voiceId;
	int like;
	MiaoUser user;
	AfterGetMapVoiceTaskAction callback;
	MapVoice voice;
	
	/**
	 * 构造器
	 * @param user 评价的用户
	 * @param voice 语音
	 * @param like 评价状态
	 */
	public ChangeLikeStateTask(MiaoUser user, MapVoice voice,int like) {
		super();
		this.user = user;
		this.voiceId = voice.getObjectId();
		this.like = like;
		this.voice = voice;
	}
	
	@Override
	protected Object doInBackground(Object... objects) {
		AVQuery<VoiceRate> query = new AVQuery<VoiceRate>("VoiceRate");
		query.whereEqualTo("userid", user.getObjectId());
		query.whereEqualTo("voiceid", voiceId);
		try {
			 List<VoiceRate> results = query.find();
			 // Only the first matching row is checked and updated; any further rows for the same
			 // user and voice are left unchanged.
			 if(results!=null&&results.size()>0){
			  VoiceRate rate=results.get(0);
			  if(rate.getLike()!=like){
				 rate.setLike(like);
				 rate.save();
			  }
			 }else{
				 VoiceRate rate=new VoiceRate();
				 rate.setLike(like);
				 rate.setUserId(user.getObjectId());
				 rate.setVoiceId(voiceId);
				 rate.save();
			 }
			 // The voice is saved on every path that gets this far, even when the rating did not
			 // change.
			 voice.save();
		} catch (AVException e) {
			// Errors are only logged, so onPostExecute still notifies the callback with null,
			// exactly as on success.
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		if(callback != null)
			callback.onResult(null);
	}
}
