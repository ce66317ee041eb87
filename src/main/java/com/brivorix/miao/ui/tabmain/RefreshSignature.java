/*
 * Fetches one user by id in the background, then on the UI thread stores that user's signature in
 * the local user record and in a push record, and calls the optional finish action. If the lookup
 * fails, user stays null, so nothing is saved and the finish action does not run.
 */
package com.brivorix.miao.ui.tabmain;

import android.os.AsyncTask;

import com.brivorix.miao.avos.AvosService;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.db.DBServices;
import com.brivorix.miao.util.SoftinfoUtil;

public class RefreshSignature extends AsyncTask {
	String userId;
	MiaoUser user;
	RefreshSignatureFinishAction finishAction;
	public RefreshSignature(String userId){
		this.userId = userId;
	}
	
	public void setFinishAction(RefreshSignatureFinishAction action){
		finishAction = action;
	}
	
	@Override
	protected Object doInBackground(Object... objects) {
		try{
			user = AvosService.findUserById(userId);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return null;
	}
	@Override
	protected void onPostExecute(Object result) {
		
		super.onPostExecute(result);
		try{
			// Also skips saving when the user was not found.
			if (user ==  null)
				return;
			// Only the object id and signature are given; every other argument is null or -1.
			DBServices.saveLocalUser(null, null, -1, null, null, null, user.getObjectId(), -1, null, null, null, null, -1, null, -1, null,  user.getSignature());
			DBServices.savePushRecord(user.getObjectId(), -1, -1, SoftinfoUtil.getCurrentTime(), null, null, null, user.getSignature(), true, false);
			// Any exception from the two saves is swallowed and also skips the finish action.
			if (finishAction != null)
				finishAction.onFinished();
		}catch(Exception ex){}
	}
}
