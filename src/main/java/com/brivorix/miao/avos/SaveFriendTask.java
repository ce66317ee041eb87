/*
 * Looks up a user by the object id given as the first parameter and caches that user. It then
 * links the user as a friend of the current user through AvosService.addFriend, all on a
 * background thread. The result is the friend's object id on success and null otherwise.
 */
package com.brivorix.miao.avos;

import android.os.AsyncTask;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVQuery;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.usercenter.TWUserCenter;

public class SaveFriendTask extends AsyncTask<String, String, String>{

private volatile Exception lastException = null;
	
	IAvosUICallBack callBack = null;
	
	public SaveFriendTask(IAvosUICallBack callBack){
		this.callBack = callBack;
	}
	
	protected String saveFriend(String... paras) {
		try {
			String friendId = paras[0];
			AVCloud.setProductionMode(true);
			
			AVQuery<MiaoUser> q = MiaoUser.getQuery(MiaoUser.class);
			MiaoUser u = q.get(friendId);
			
			if(u != null){
				TWUserCenter.getInstance().addUser(u);
				
				MiaoUser currentUser= TWUserCenter.getInstance().getCurrentUser();
				
				if(currentUser != null){
					
					AvosService.addFriend(currentUser.getObjectId(), friendId);
					
					return u.getObjectId();
				}
			}
		} catch (Exception e) {
			lastException = e;
			lastException.printStackTrace();
		}
		return null;
	}
	
	/**
	 * A caught exception is not passed on; the callback sees only null.
	 */
	protected void deliverResult(String result){
		if(callBack != null){
			callBack.onResult(result);
		}
	}
	
	@Override
	protected String doInBackground(String... params) {
		return saveFriend(params);
	}

	@Override
	protected void onPostExecute(String result) {
		deliverResult(result);
	}
}
