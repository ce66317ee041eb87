/*
 * Fetches a file's bytes on a worker thread and hands them to the callback on the UI thread.
 * doInBackground delegates to downloadData, and onPostExecute passes its result to showResult; a
 * failed download yields null and keeps the exception in lastException.
 */
package com.brivorix.miao.avos;

import android.app.Activity;
import android.os.AsyncTask;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVFile;

/**
 * Downloads a file in the background. Execute with params[0] as the file name and params[1] as the
 * file URL.
 */
public class DownLoadFileTask extends AsyncTask<String, Void, byte[]> {
	/**
	 * Volatile because it is written on the worker thread and may be read from another.
	 */
	private volatile Exception lastException = null;
	Activity activity = null;
	IAvosUICallBack callback = null;
	boolean silent = false;

	/**
	 * With a null activity the callback is never invoked, since showResult needs both activity and
	 * callback.
	 */
	public DownLoadFileTask(Activity activity, IAvosUICallBack cb, boolean silent) {
		this.activity = activity;
		this.callback = cb;
		this.silent = silent;
		if (this.activity == null)
			this.silent = true;
	}

	protected void showResult(byte[] data) {
		if (callback != null && activity != null) {
			callback.onResult(data);
		}
	}

	@Override
	protected void onPreExecute() {
		if (!silent) {
		}
	}

	@Override
	protected void onProgressUpdate(Void... progress) {
		updateProgress(progress);
	}
	
	protected void updateProgress(Void... progress) {
	}

	/**
	 * Missing params throw inside the try, so they too end as null data with the exception kept.
	 */
	protected byte[] downloadData(String... params) {
		byte[] data = null;
		try {
			String fileName = params[0];
			String url = params[1];
			AVCloud.setProductionMode(true);
			AVFile avFile = new AVFile(fileName, url, null);

			data = avFile.getData();
		} catch (Exception e) {
			lastException = e;
			e.printStackTrace();
		}
		return data;
	}

	@Override
	protected byte[] doInBackground(String... params) {
		return downloadData(params);
	}

	@Override
	protected void onPostExecute(byte[] result) {
		showResult(result);
	}

}
