/*
 * Loads one page of map voices inside the enlarged cache area, together with their senders, in the
 * background. On the UI thread it gives the voice list to the list callback and a
 * sender-id-to-user map to the map callback. It reads the "cache..." keys that
 * MapCaculate.fillMapBounds writes, so the query covers more than the visible map. An empty page,
 * a cloud error or the static cancelled flag gives a null result, and then neither callback runs.
 */
package com.brivorix.miao.ui.tabmap;

import android.os.AsyncTask;
import android.os.Bundle;

import com.avos.avoscloud.AVException;
import com.brivorix.miao.avos.AvosService;
import com.brivorix.miao.avos.model.MapVoice;
import com.brivorix.miao.avos.model.MiaoUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GetMapVoiceTask extends AsyncTask{
	
	AfterGetMapVoiceTaskAction listCallback, mapCallback;
	Bundle mapBounds;
	int limit, offset;
	/**
	 * Static, so shared by all instances; each constructor resets it for every task, and nothing
	 * in this class sets it.
	 */
	static boolean cancelled;
	
	public GetMapVoiceTask(Bundle mapBounds, int limit, int offset) {
		super();
		this.mapBounds = mapBounds;
		this.limit = limit;
		this.offset = offset;
		cancelled = false;
	}
	
	public void setListCallback(AfterGetMapVoiceTaskAction callback) {
		listCallback = callback;
	}
	
	public void setMapCallback(AfterGetMapVoiceTaskAction callback) {
		mapCallback = callback;
	}
	
	@Override
	protected Object doInBackground(Object... objects) {
		// A missing key reads as 0.0, the Bundle default, so the query would silently use a point
		// at 0,0.
		double neLatitude= mapBounds.getDouble("cacheNeLatitude");
		double neLongitude= mapBounds.getDouble("cacheNeLongitude");
		double swlatitude= mapBounds.getDouble("cacheSwLatitude");
		double swLongitude= mapBounds.getDouble("cacheSwLongitude");
		try{
			// limit and offset select one page of voices inside the south-west/north-east
			// rectangle.
			List<MapVoice> results = AvosService.findNearbyVoices(swlatitude, swLongitude, neLatitude, neLongitude, limit, offset);
			List<String> userIds = new ArrayList<String>();
			HashMap<String , MiaoUser> userInfoMap = new HashMap<String, MiaoUser>();
			if(results.size()>0){
				
				for(int j=0;j<results.size();j++){
					MapVoice voiceItem=results.get(j);
					// One id per voice, so a sender with several voices appears several times in
					// the list.
					userIds.add(voiceItem.getSendUserId());
				}
				 List<MiaoUser> users = AvosService.findUsersByIds(userIds);
				 for(int i = 0; i < users.size(); i++){
					 // Keyed by object id, so duplicates collapse; a voice whose sender was not
					 // returned has no entry in the map.
					 userInfoMap.put(users.get(i).getObjectId(), users.get(i));
				 }
			
				// Checked only after both queries have finished, so cancelling cannot stop the
				// network work, only the delivery.
				if(cancelled)
					return null;
				
				// Index 0 goes to listCallback and index 1 to mapCallback in onPostExecute.
				return new Object[]{results, userInfoMap};
			}
			
		}catch(AVException ex){
			
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		// Both callbacks run on the UI thread.
		if(result == null)
			return;
		// Each callback is optional; when both are set, the list one runs first.
		if(listCallback != null)
			listCallback.onResult(((Object[])result)[0]);
		if(mapCallback != null)
			mapCallback.onResult(((Object[])result)[1]);
	}
}
