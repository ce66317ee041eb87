/*
 * Callback that DownloadProcess calls after each chunk has been written to the file.
 */
package com.brivorix.miao.updateapp;

public interface IDownloadProcess {

	public void onProgress ( int totalLength , 
			int downloadedLength , 
			int chunkLength ,
			long elapsedMillis ,
			long lastChunkMillis );
}
