package com.brivorix.miao.ui.tabmain;

import android.os.AsyncTask;
import android.os.Handler;

import com.brivorix.miao.avos.model.PushTypeSendType;

import java.util.Map;

public class MiaoSendSquareAction extends BaseSquareAction {
	public MiaoSendSquareAction(Map<String, Object> params
				, Handler handler
				, int notifyId
				,PushTypeSendType sendType) {
		super(params, handler);
		notifyArg = notifyId;
		this.sendType = sendType;
	}
	int notifyArg = -1;
	PushTypeSendType sendType = PushTypeSendType.PushTypeSendTypeDefult1;
	@Override
	public void execute() {
		if (params != null) {
			MiaoTask task = new MiaoTask(this);
			// Runs on the shared thread pool rather than the serial executor, so it does not wait
			// behind other tasks. Null params start nothing.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}	
	}
}
