/*
 * Sends a "miao" push to one friend off the UI thread and reports every outcome through the
 * handler given to the base class. execute starts a MiaoTask, which first posts what=101 with the
 * row position, then in the background syncs the friend's stored send type and calls the cloud
 * function "updateRegIdThenSaveLog" to get a registration id. If no usable id comes back, it posts
 * what=-1 with a MiaoException; otherwise it passes the push to MiaoPushService along with the
 * same handler. A cloud failure becomes what=-2, with a string resource in arg1.
 */
package com.brivorix.miao.ui.tabmain;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.brivorix.miao.MiaoException;
import com.brivorix.miao.R;
import com.brivorix.miao.avos.model.DeviceType;
import com.brivorix.miao.avos.model.PushType;
import com.brivorix.miao.avos.model.PushTypeSendType;
import com.brivorix.miao.mipush.MiaoPushService;
import com.brivorix.miao.usercenter.TWUserCenter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MiaoSendSquareAction extends BaseSquareAction {
	public MiaoSendSquareAction(Map<String, Object> params
				, Handler handler
				, int position
				,PushTypeSendType sendType) {
		super(params, handler);
		this.position = position;
		this.sendType = sendType;
	}
	/**
	 * Row position that is echoed back in arg1 of the what=101 start message, so the handler can
	 * tell which row is sending.
	 */
	int position = -1;
	PushTypeSendType sendType = PushTypeSendType.PushTypeSendTypeDefult1;
	@Override
	public void execute() {
		// With null params no task starts and no message at all is sent.
		if (params != null) {
			MiaoTask task = new MiaoTask(this);
			// The thread-pool executor lets several sends run at once instead of queueing behind
			// other AsyncTasks on the default serial executor.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}	
	}

	static class MiaoTask extends AsyncTask<Void, Integer, Void> {
		MiaoSendSquareAction owner;
		public MiaoTask(MiaoSendSquareAction action) {
			owner = action;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			Message msg = Message.obtain();
			msg.what = 101;
			msg.arg1 = owner.position;
			owner.handler.sendMessage(msg);
		}
		@Override
		protected Void doInBackground(Void... params) {
			try {
				String friendId=(String)owner.params.get("friendId");
				PushType pushType=TWUserCenter.getInstance().getPushType(friendId);
				// With no stored PushType for the friend, the cloud call gets the default ordinal
				// and owner.sendType is ignored.
				int sendTypeOrdinal=PushTypeSendType.PushTypeSendTypeDefult1.ordinal();
				if(pushType!=null){
					sendTypeOrdinal=owner.sendType.ordinal();
					// Saving only on a change avoids a network write when the stored send type
					// already matches.
					if(pushType.getSendType()!=owner.sendType){
						pushType.setSendType(owner.sendType);
						pushType.save();
					}
				}
				Map<String, Object> pushParams = new HashMap<String, Object>();
				pushParams.put("uid", TWUserCenter.getInstance().getCurrentUser().getObjectId());
				pushParams.put("fid", friendId);  
				pushParams.put("pt", sendTypeOrdinal);
				Object regId = AVCloud.callFunction("updateRegIdThenSaveLog", pushParams);

		        // A null, non-String or empty result means there is no push target, so the push is
		        // skipped and the handler gets what=-1.
		        if (regId == null || !(regId instanceof String) || TextUtils.isEmpty((String) regId)) {
		        	Message msg = Message.obtain();
					msg.what = -1;
					msg.obj = new MiaoException("对方可能在系统中没有开启通知，请速速告诉你的小伙伴再来喵他/她~~");
					owner.handler.sendMessage(msg);
		        } else {
		 	    	String alert ="收到"+TWUserCenter.getInstance().getCurrentUser().getNickName()+"的喵";
		 			// params must hold an Integer under "deviceType" that is a valid index into
		 			// DeviceType.values().
		 			int deviceType=(Integer)owner.params.get("deviceType");
		 	    	// Stays empty when the friend has no stored PushType; otherwise it is that
		 	    	// record's object id.
		 	    	String installId="";
		 	    	if(pushType!=null){
		 	    		installId=pushType.getObjectId();
		 	    	}
		 	    	MiaoPushService.sendPush(friendId, "喵", alert, "MIAOAPP", regId.toString(), DeviceType.values()[deviceType], installId,
		 	                owner.handler);
		        }
			} catch (AVException e) {
				Message msg = Message.obtain();
				msg.what = -2;
				msg.obj = e;
				// arg1 carries the message resource: no_network when the cloud error was caused by
				// an IOException, wrong_operation for anything else.
				if (e.getCause() instanceof IOException) {
					msg.arg1 = R.string.no_network;
				} else {
					msg.arg1 = R.string.wrong_operation;
				}
				owner.handler.sendMessage(msg);
			}
			return null;
		}
	}
}
