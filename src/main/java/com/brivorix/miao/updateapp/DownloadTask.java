/*
 * Runs the app update off the main thread. It reads the update link from the server version info,
 * downloads the file as xiazai.apk into downloadDir, and installs it unless the download was
 * cancelled. The listener copies each progress report into fields; onProgressUpdate reads them on
 * the main thread to show a percentage or, when no length is known, cancel the download.
 */
package com.brivorix.miao.updateapp;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.brivorix.miao.R;
import com.brivorix.miao.util.SoftinfoUtil;

import java.io.IOException;
import java.util.HashMap;

class DownloadTask  extends AsyncTask
{
	int totalLength = 0 ;
	int downloadedLength  = 0 ;
	int chunkLength = 0 ;
	long elapsedMillis = 0  ;
	long lastChunkMillis = 0 ;
	DownloadProcess downloader = new DownloadProcess() ;
	
	final DialogDownload dialog ;
	
	public DownloadTask( DialogDownload dialog ) {
		super() ;
		this.dialog = dialog ;
	}
	/**
	 * Runs on the background thread inside DownloadProcess.download. publishProgress is only a
	 * signal, because onProgressUpdate reads the copied fields rather than the published value.
	 */
	IDownloadProcess listener  = new IDownloadProcess() { 
		@Override
			public void onProgress(int totalLength, int downloadedLength,
					int chunkLength, long elapsedMillis, long lastChunkMillis) {
				DownloadTask.this.totalLength = totalLength ;
				DownloadTask.this.downloadedLength = downloadedLength ;
				DownloadTask.this.chunkLength = chunkLength ;
				DownloadTask.this.elapsedMillis = elapsedMillis ;
				DownloadTask.this.lastChunkMillis = lastChunkMillis ;
				publishProgress ( 0 );
				
		}
	} ;
	
	
	@Override
	protected Object doInBackground(Object... params) {
		
		try {
			HashMap<String, String> hashMap = GetVersion.getServerVersionInfo();
			
			String updateLink = hashMap.get("updateLink");
			if ( updateLink != null && updateLink.length() > 0 )
			{
				downloader.download (
						updateLink ,
						downloader.downloadDir, 
						"xiazai.apk", 
						listener );
				// onProgressUpdate sets cancelled when no total length was known, and installation
				// is skipped in that case.
				if ( ! downloader.cancelled )
					GetVersion.installApk( downloader.downloadDir + "xiazai.apk", dialog.getContext()) ;
			}
			else 
			{
				// Toasts have to be shown on the main thread
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(dialog.getContext(), "网络解析出现问题", Toast.LENGTH_LONG).show();
					}
				});
			}
		} catch (IOException e) 
		{
			e.printStackTrace();
			SoftinfoUtil.showErrorMessage(
					null, 
					e.getMessage(), 
					e);
		} catch (AVException e) 
		{
			
			e.printStackTrace();
			SoftinfoUtil.showErrorMessage(null, 
					e.getMessage(), 
					e);
		}
		// Reached after a finished download, an empty link or a caught exception, so the dialog
		// closes in each of those cases.
		dialog.dismiss();
		return null;
	}
	
	@Override
	protected void onProgressUpdate( Object... values )
	{
		if ( totalLength > 0 )
		{
			// 100L makes the product a long, so files larger than about 21 MB don't overflow int.
			// For example, 512000 of 2048000 bytes gives 51200000 / 2048000 = 25%.
			dialog.percentText.setText("已下载" + downloadedLength * 100L / totalLength +"%");
		}
		else
		{
			dialog.percentText.setText (  R.string.wrong_operation );
			Toast.makeText(dialog.getContext(), 
					R.string.wrong_operation, 
					Toast.LENGTH_LONG ).show();
			// Stops the loop in DownloadProcess before its next read.
			downloader.cancelled = true ;
		}
				
		dialog.percentText.invalidate(); 
	}
	
}
