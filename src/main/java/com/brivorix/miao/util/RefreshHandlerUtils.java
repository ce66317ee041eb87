/*
 * Process-wide registry of refresh listeners, created lazily by getInstance. Messages sent through
 * its handler reach only listeners reporting isRefreshable. dispatchMessage instead calls every
 * listener of a given class directly on the caller's thread, whatever its refreshable state.
 */
package com.brivorix.miao.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.brivorix.miao.interfaces.IRefreshListener;

import java.util.ArrayList;
import java.util.List;

public class RefreshHandlerUtils {
	
	List<IRefreshListener> listeners = new ArrayList<IRefreshListener>();
	private static RefreshHandlerUtils instance;
	private static Handler handler;
	@SuppressLint("HandlerLeak")
	private RefreshHandlerUtils(){
		// The no-argument Handler binds to the looper of the thread that first calls getInstance,
		// so that first call must come from a looper thread such as the main thread.
		handler = new Handler(){
			public void handleMessage(Message msg) {
				for(IRefreshListener listener:listeners){
					if(listener.isRefreshable())
						listener.onRefresh(msg);
				}
			}
		};
	}
	public static synchronized RefreshHandlerUtils getInstance(){
		if(instance==null){
			instance = new RefreshHandlerUtils();
		}
		return instance;
	}	
	/**
	 * 将消息分发给指定类型的监听器
	 * @param msg 要分发的消息
	 * @param lisType 监听器类型
	 */
	public void dispatchMessage(Message msg,Class<?> lisType){
		for(IRefreshListener listener:listeners){
			if(lisType.isInstance(listener))
				listener.onRefresh(msg);
		}
	}
	
	public void addListener(IRefreshListener listener){
		// Duplicates are found with equals, so a listener added twice is still called once per
		// message.
		if(!listeners.contains(listener))
			listeners.add(listener);			
	}
	public void removeListener(IRefreshListener listener){
		listeners.remove(listener);
	}
	public void notifyRefresh(boolean notify){
		for(IRefreshListener listener:listeners){
			listener.setRefreshing(notify);
		}
	}

}
