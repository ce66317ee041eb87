/*
 * Loads images for list positions on background threads, keeping Drawables in a synchronized map
 * keyed by URL and a file copy in the image folder. Each loadImageAsync call starts its own
 * thread, which waits on lock while loading is paused, then reads or downloads the image and posts
 * the result to the main thread, where the listener runs. pauseLoading and resumeLoading flip the
 * shared flags that gate both the workers and the callbacks, and setLevelRange limits which
 * positions load while allowLoad is false.
 */
package com.brivorix.miao.services;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SyncImageLoader {
	Object lock = new Object();// 互斥器，用作线程的同步
	boolean enabled = true;
	boolean allowLoad = true;
	/**
	 * Inclusive bounds, 0 to 20 by default.
	 */
	int minLevel = 0;
	int maxLevel = 20;
	final Handler mainHandler = new Handler(Looper.getMainLooper());

	private void copyStream(InputStream is, OutputStream os) throws IOException {
		final int buffer_size = 256;
		byte[] bytes = new byte[buffer_size];
		for (;;) {
			int count = is.read(bytes, 0, buffer_size);
			if (count < 0)
				break;
			os.write(bytes, 0, count);
		}
	}

	private Map<String, Drawable> drawableCache = Collections.synchronizedMap(new HashMap<String, Drawable>());

	// 程序入口
	public void loadImageAsync(final Integer position,final Object tag,
			final String urlString, final OnImageLoadListener imageLoadedListener,final String ownerId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					// The loop rechecks enabled after each wakeup, since notifyAll wakes every
					// waiter and the flag may have been cleared again.
					while (!enabled) {
						try {
							lock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				Looper.prepare();
				if (enabled && allowLoad) {
					loadAndNotify(urlString,position,tag, imageLoadedListener,ownerId);
				} else if (enabled && (position <= maxLevel)
						&& (position >= minLevel)) {
					loadAndNotify(urlString,position,tag, imageLoadedListener,ownerId);
				}
				Looper.myLooper().quit();//工作已完成，结束消息队列，线程随之结束

			}
		}).start();
	}

	private void loadAndNotify(final String urlString,final Integer position,final Object tag,
			final OnImageLoadListener imageLoadedListener,final String ownerId) {

		if (drawableCache.containsKey(urlString)) {
			System.out.println("drawable");
			final Drawable drawable = drawableCache.get(urlString);
			if (drawable != null) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (enabled) {
							imageLoadedListener.onImageLoaded(position, tag,
									drawable);
						}
					}
				});
				return;
			}
		}
		try {
			final Drawable drawable = loadDrawable(urlString,ownerId);
			if (drawable != null) {
				drawableCache.put(urlString, drawable);
			}
			// Posted even when loadDrawable returned null, so onImageLoaded can get a null
			// drawable; enabled is checked when the callback runs, not when it is posted.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (enabled) {
						imageLoadedListener.onImageLoaded(position, tag, drawable);
					}
				}
			});
		} catch (final IOException e) {
			// Unlike the success path this runs whatever enabled is, and only IOException leads
			// here.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (imageLoadedListener != null) {
						imageLoadedListener.onLoadFailed(position, tag);
					}
				}
			});
			e.printStackTrace();
		}
	}

	public Bitmap getCachedBitmap(String urlString) {
		if (drawableCache.containsKey(urlString)) {
			// The cast assumes each cached Drawable is a BitmapDrawable; a null entry is dropped
			// and null returned.
			BitmapDrawable drawable = (BitmapDrawable) drawableCache.get(urlString);
			if (drawable != null) {
				return drawable.getBitmap();
			} else {
				drawableCache.remove(urlString);
			}
		}
		return null;
	}

	public void  cacheBitmap(String urlString, Bitmap bitmap){
		BitmapDrawable drawable = new BitmapDrawable(bitmap);
		if (drawable != null) {
			drawableCache.put(urlString, drawable);
		}
	}

	// 根据URL新建Drawable，已下载的图片从本地文件读取
	public Drawable loadDrawable(String urlString, String ownerId) throws IOException {

		// Two URLs with the same last segment and ownerId map to the same file.
		String path = FileServices.getImagePath(ownerId, urlString);
		File file = new File(path);

		if (!file.exists()) {
			URL url = new URL(urlString);
			InputStream is = (InputStream) url.getContent();

			DataInputStream in = new DataInputStream(is);
			FileOutputStream out = new FileOutputStream(file);

			byte[] buffer = new byte[1024];
			int count = 0;

			try {
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} catch (IOException e) {
				file.delete();// 不留下下载了一半的图片文件
				throw e;
			} finally {
				out.close();
				in.close();
			}

			// The Drawable is built from a second stream on the URL, read fully into memory, while
			// the file written above serves later calls.
			BufferedInputStream bis = new BufferedInputStream(url.openStream(), 8000);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BufferedOutputStream bos = new BufferedOutputStream(baos, 8000);
			try {
				copyStream(bis, bos);
			} finally {
				bis.close();
			}
			bos.flush();
			byte[] bfile = baos.toByteArray();
			// decodeByteArray gives null for data it cannot decode, leaving the BitmapDrawable
			// without a bitmap.
			Bitmap bdata = BitmapFactory.decodeByteArray(bfile, 0, bfile.length);
			// 转换为Drawable
			Drawable resultDrawable = new BitmapDrawable(bdata);

			is.close();

			bos.close();
			baos.close();

			return resultDrawable;
		} else {
			FileInputStream fis = new FileInputStream(file);
			// createFromStream returns null if the file cannot be decoded.
			Drawable d = Drawable.createFromStream(fis, "src");
			fis.close();
			return d;
		}
	}

	// 停止下载
	public void pauseLoading() {
		// New workers then wait, and success callbacks already queued skip the listener; a worker
		// past its wait still loads.
		enabled = false;
		allowLoad = false;
	}

	// 恢复下载，唤醒等待中的线程
	public void resumeLoading() {
		// allowLoad stays false here, so resumed loading is limited to positions from minLevel to
		// maxLevel.
		enabled = true;
		synchronized (lock) {
			lock.notifyAll();// 唤醒wait
		}
	}

	// 设置下载图片的范围
	public void setLevelRange(int start, int end) {
		// A reversed range such as (10, 5) is ignored and the old bounds stay.
		if (start > end) {
		} else {
			minLevel = start;
			maxLevel = end;
		}
	}

	public interface OnImageLoadListener {
		// 下载失败的回调
		void onLoadFailed(Integer position,Object tag);

		// 图片加载完成的回调
		void onImageLoaded(Integer index,Object tag, Drawable drawable);
	}

}
