/*
 * Loads one page of the current user's "friends" relation in the background, caches those users in
 * TWUserCenter, and reports back on the UI thread. doInBackground delegates to fetchFriends, whose
 * publishProgress(1) calls reach handleProgress and may fire the INoneFriendAction. onPostExecute
 * hands deliverResult the friend count or -1, and deliverResult passes on that value or the last
 * recorded exception. lastException is written on the worker thread and read on the UI thread.
 */
package com.brivorix.miao.avos;

import android.app.Activity;
import android.os.AsyncTask;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVRelation;
import com.brivorix.miao.addMiaoService.INoneFriendAction;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.avos.model.PushType;
import com.brivorix.miao.usercenter.TWUserCenter;

import java.util.List;

public class GetAllFriendsTask extends AsyncTask<Void, Integer, Integer>{

	private volatile Exception lastException = null;
	
	Activity activity = null;
	IAvosUICallBack callBack = null;
	int skip = 0;
	int limit = 20;
	//没有好友标识：1表示 没有。默认是0
	int noFriendFlag = 0;
	INoneFriendAction noFriendAction = null;
	
	public GetAllFriendsTask(Activity activity, IAvosUICallBack callBack, int skip, int limit){
		this.activity = activity;
		this.callBack = callBack;
		this.skip = skip;
		this.limit = limit;
	}
	
	@Override
	protected void onPreExecute() {
		
	}
	
	/**
	 * Returns the size of the fetched page, or -1 when there is no current user, no friends
	 * relation, an empty page, or an exception.
	 */
	protected Integer fetchFriends(Void... voids) {
		try {
			AVCloud.setProductionMode(true);
			
			MiaoUser currentUser =  TWUserCenter.getInstance().getCurrentUser();
			
			if(currentUser != null && currentUser.has("friends")){
				
				AVRelation<MiaoUser> friends = currentUser.getRelation("friends");
				
				AVQuery<MiaoUser> query = friends.getQuery(MiaoUser.class);
				
				// A skip of 0 leaves the query's skip unset; skip=40, limit=20 asks for friends 41
				// to 60.
				if(this.skip > 0)
					query.setSkip(skip);
				
				query.setLimit(this.limit);
				List<MiaoUser> users =  query.find();
				
				// An empty page publishes 1 and falls through to return -1.
				if(users == null || users.size() == 0){
					noFriendFlag = 1;
					publishProgress(noFriendFlag);	
				}
				if(users != null && users.size() > 0){
					TWUserCenter.getInstance().addUsers(users);
					
					if(TWUserCenter.getInstance().getPushTypeCount() == 0)  //防止没有请求push type 时，再次更新push type
					{
						// Fills the push-type map keyed by receiver id and the matching cached
						// user, so it must follow addUsers for those users to be found.
						if(currentUser.has("pushType")){
							List<PushType> pushTypes =	currentUser.getRelation("pushType").getQuery(PushType.class).find();
							if(pushTypes != null && pushTypes.size() > 0){
								for(PushType pushType : pushTypes){
									TWUserCenter.getInstance().putPushType(pushType.getReceiveUserId(), pushType);
									MiaoUser uTag =	TWUserCenter.getInstance().getUser(pushType.getReceiveUserId());
									if(uTag != null)
										uTag.setPushType(pushType);
								}
							}
						}
					}
					
					{
						// Also publishes 1 when neither any fetched user nor the current user has
						// this fixed username, even though the page is non-empty and its size is
						// returned.
						boolean isFound = false;
						for(MiaoUser user : users){
							if(user.getString("username").equals("10000000001") || TWUserCenter.getInstance().getCurrentUser().getUsername().equals("10000000001")){
								isFound = true;
								break;
							}
						}
						
						if(isFound==false){
							noFriendFlag = 1;
							publishProgress(noFriendFlag);
						}
					}
					
					// A failed local save is recorded, so deliverResult reports the exception
					// instead of the count.
					try {
						TWUserCenter.getInstance().saveUsers(users, 2);
					} catch (Exception e) {
						lastException = e;
					}
					
					return users.size();//成功取到好友
				}
			}else if(currentUser != null && !currentUser.has("friends")){
				noFriendFlag = 1;
				publishProgress(noFriendFlag);	
			}
		} catch (Exception e) {
			lastException = e;
			lastException.printStackTrace();
		}
		
		return -1;//失败
	}
	
	public void setNoFriendAction(INoneFriendAction noFriendAction){
		this.noFriendAction = noFriendAction;
	}

	protected void deliverResult(Integer result) {
		
		if(callBack != null && activity != null ){
			if(lastException != null){
				callBack.onResult(lastException);
			}else{
				callBack.onResult(result);
			}
		}
	}
	
	/**
	 * Only value 1 triggers the no-friend action; each fetch path publishes it at most once.
	 */
	protected void handleProgress(Integer... values) {
		
		super.onProgressUpdate(values);
		
		if(values[0].intValue() == 1 && this.noFriendAction != null){
			noFriendAction.onFriendAdded();
		}
	}

	@Override
	protected Integer doInBackground(Void... params) {
		
		return fetchFriends(params);
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		handleProgress(values);
	}

	@Override
	protected void onPostExecute(Integer result) {
		deliverResult(result);
	}
}
