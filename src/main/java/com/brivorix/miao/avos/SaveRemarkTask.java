/*
 * Sets a remark on the current user's push type for one friend, creating that push type when
 * neither the local store nor the server has one. The Bundle supplies friendid, receiveUserId,
 * sendUserId and remark. saveRemark finds or builds the PushType, saves it, and stores it in
 * TWUserCenter; a new one is also added to the user's pushType relation. Unless silent, a wait
 * dialog is shown before the work and dismissed afterwards.
 */
package com.brivorix.miao.avos;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVQuery;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.avos.model.PushType;
import com.brivorix.miao.avos.model.PushTypeSendType;
import com.brivorix.miao.ui.BaseActivity;
import com.brivorix.miao.usercenter.TWUserCenter;

import java.util.List;

public class SaveRemarkTask extends AsyncTask<Bundle, Void, PushType>{

	private volatile Exception lastException = null;

	Activity activity = null;
	IAvosUICallBack callBack = null;
	boolean silent = false;

	public SaveRemarkTask(Activity activity, IAvosUICallBack callBack,
			boolean silent) {
		this.activity = activity;
		this.callBack = callBack;
		this.silent = silent;
	}

	@Override
	protected void onPreExecute() {
		if (!this.silent) {
			if (activity instanceof BaseActivity) {
				((BaseActivity) activity).showDefaultWaitDialog();
			}
		}
	}

	protected PushType saveRemark(Bundle... paras) {

		// Declared outside the try so the catch can reset it to null, making a failed save return
		// null instead of a partly updated object.
		PushType pushType = null;

		do {
			try {

				Bundle b = paras[0];

				AVCloud.setProductionMode(true);

				String friendid = b.getString("friendid");

				String receiveUserId = b.getString("receiveUserId");
				String sendUserId = b.getString("sendUserId");

				String remark = b.getString("remark");

				MiaoUser currentUser = TWUserCenter.getInstance()
						.getCurrentUser();
				boolean hasPushType = currentUser.has("pushType");

				pushType = TWUserCenter.getInstance().getPushType(friendid);

				if (hasPushType && pushType == null) // 只有服务器已有了pushType的情况下，本地没有再到服务器去查找(备用)
				{
					AVQuery<PushType> pushTypeQuery = new AVQuery<>("PushType");
					pushTypeQuery.whereEqualTo("receiveUserId", receiveUserId);
					pushTypeQuery.whereEqualTo("sendUserId", sendUserId);
					pushTypeQuery.setLimit(1);
					List<PushType> pushTypes = pushTypeQuery.find();
					if (pushTypes != null && pushTypes.size() > 0) {
						pushType = pushTypes.get(0);
					}
				}

				boolean needAddPushType = false;

				// Only a new push type gets this default send type; an existing one keeps its send
				// type and changes only its remark.
				if (pushType == null) {
					pushType = new PushType();
					needAddPushType = true;

					pushType.setReceiveUserId(receiveUserId);
					pushType.setSendUserId(sendUserId);
					pushType.setSendType(PushTypeSendType.PushTypeSendTypeDefult1);
				}

				pushType.setRemark(remark);

				pushType.save();

				// add pushtype to user s
				TWUserCenter.getInstance().putPushType(friendid, pushType);
				// The PushType must be saved before it is added to the relation and the user is
				// saved.
				if (needAddPushType) {
					currentUser.getRelation("pushType").add(pushType);
					currentUser.save();
				}

			} catch (Exception e) {
				lastException = e;
				lastException.printStackTrace();
				pushType = null;
			}
		} while (false);

		return pushType;
	}

	/**
	 * A recorded exception is passed instead of the result, and the dialog is dismissed after the
	 * callback either way.
	 */
	protected void deliverResult(PushType result) {

		if (callBack != null && activity != null) {
			if (lastException != null) {
				callBack.onResult(lastException);
			} else {
				callBack.onResult(result);
			}
		}

		if (!silent) {
			if (activity != null && activity instanceof BaseActivity) {
				((BaseActivity) activity).dismissWaitDialog();
			}
		}
	}

	protected void handleProgress(Void... values) {

	}

	@Override
	protected PushType doInBackground(Bundle... params) {

		return saveRemark(params);
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		handleProgress(values);
	}

	@Override
	protected void onPostExecute(PushType result) {
		deliverResult(result);
	}
}
