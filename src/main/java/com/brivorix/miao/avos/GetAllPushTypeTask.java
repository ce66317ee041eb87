/*
 * Fetches every PushType in the current user's "pushType" relation on a background thread and
 * stores each in TWUserCenter under its receiver id. Each push type is also attached to that
 * receiver's cached user when one exists. fetchPushTypes runs from doInBackground, and
 * onPostExecute then calls deliverResult, which passes the recorded exception or null to the
 * callback.
 */
package com.brivorix.miao.avos;

import android.app.Activity;
import android.os.AsyncTask;

import com.avos.avoscloud.AVCloud;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.avos.model.PushType;
import com.brivorix.miao.usercenter.TWUserCenter;

import java.util.List;

public class GetAllPushTypeTask extends AsyncTask<Void, Void, Void> {

	private volatile Exception lastException = null;

	Activity activity = null;
	IAvosUICallBack callBack = null;

	public GetAllPushTypeTask(Activity activity, IAvosUICallBack callBack) {
		this.activity = activity;
		this.callBack = callBack;
	}

	@Override
	protected void onPreExecute() {

	}

	protected Void fetchPushTypes(Void... voids) {
		try {
			AVCloud.setProductionMode(true);

			MiaoUser u = TWUserCenter.getInstance().getCurrentUser();

			// A user without the relation leaves the store untouched and reports null, just as
			// success does.
			if (u.has("pushType")) {
				List<PushType> pushTypes = u.getRelation("pushType")
						.getQuery(PushType.class).find();

				if (pushTypes != null && pushTypes.size() > 0) {
					for (PushType pushType : pushTypes) {
						TWUserCenter.getInstance().putPushType(
								pushType.getReceiveUserId(), pushType);
						MiaoUser uTag = TWUserCenter.getInstance().getUser(
								pushType.getReceiveUserId());
						if (uTag != null)
							uTag.setPushType(pushType);
					}
				}
			}

		} catch (Exception e) {
			lastException = e;
			lastException.printStackTrace();
		}
		return null;
	}

	protected void deliverResult(Void result) {

		// Nothing is delivered when either the callback or the activity is null.
		if (callBack != null && activity != null) {
			if (lastException != null) {
				callBack.onResult(lastException);
			} else {
				callBack.onResult(null);
			}
		}
	}

	protected void handleProgress(Void... values) {

	}

	@Override
	protected Void doInBackground(Void... params) {

		return fetchPushTypes(params);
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
