/*
 * Streams an HTTP resource to a file in 1024-byte chunks and reports to an optional callback after
 * each write. The public cancelled flag is checked before every read, so another thread can stop
 * the loop early. The streams and the connection are closed whether the loop ends normally, by
 * cancel or by an IOException.
 */
package com.brivorix.miao.updateapp;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadProcess {
	
	boolean cancelled = false ;
	/**
	 * Ends with a slash because download joins the directory and the file name by plain
	 * concatenation.
	 */
	public String downloadDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/updateApkFile/";
	
	public DownloadProcess()
	{
		cancelled = false ;
	}
	
	public void download ( String downloadURLString , String saveDirectoryPath , String saveFilename  ,
			IDownloadProcess callback ) throws IOException
	{
		File file = new File( saveDirectoryPath ) ;
		if ( ! file.exists() )
		{
			// mkdir creates only the last path segment, so a missing parent leaves the directory
			// uncreated.
			file.mkdir();
		}
		URL url = new URL(downloadURLString);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.connect();
		// getContentLength gives -1 when the server sends no length, and that value is passed on
		// unchanged as the total.
		int downloadLength = conn.getContentLength(); //下载的总长度
		File saveFile = new File( saveDirectoryPath + saveFilename );
		FileOutputStream outputStream = new FileOutputStream( saveFile );
		InputStream inputStream = conn.getInputStream();
		int chunkLength = 0 ;
		byte[] chunk = new byte[1024];
		int downloadedLength = 0 ;
		try
		{
			while ( true && ( ! cancelled ) )
			{
				long currentTime = System.currentTimeMillis() ;
				chunkLength = inputStream.read( chunk ) ;
				long elapsedTime = System.currentTimeMillis() - currentTime ;
				// read returns -1 at the end of the stream and, with a non-empty buffer, never
				// returns 0, so the else branch marks the end.
				if ( chunkLength > 0 )
				{
					outputStream.write(chunk , 0 , chunkLength );
					downloadedLength += chunkLength ;
					if ( callback != null )
					{
						// The duration of this single read is passed for both timing arguments.
						callback.onProgress(
								downloadLength, 
								downloadedLength, 
								chunkLength ,
								elapsedTime ,
								elapsedTime );
					}
				}
				else
				{
					break ;
				}
			}
			outputStream.flush();
		}
		finally
		{
			outputStream.close();
			inputStream.close();
			conn.disconnect();
		}
		
	}



}
