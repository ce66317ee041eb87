/*
 * Sets up the app's storage folders and offers small helpers for reading and writing files. init
 * must run first: it resolves the files and cache directories, creates the subfolders that are
 * missing, and fills the static fields that the path helpers build on. getImagePath and
 * getVoicePath join the owner id directly to the last segment of a URL or path, so one owner and
 * file name map to one local file, shared by saveBitmap and the image loader.
 */
package com.brivorix.miao.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileServices {
	public static File filesDir;
	public static File imageDir;
	public static File voiceDir;
	public static File confDir;
	public static File markDir;
	public static File markCopyDir;

	public static File cacheDir;
	public static File externalCacheDir;

	public static String rootPath = "";
	
	private static Context appContext;

	public static File saveBitmap(Context context, Bitmap src, String ownerId, String filePath) throws IOException {
		File file = null;
		FileOutputStream out = null;

		// The file name is ownerId joined directly to the URL's last segment.
		String imagePath = FileServices.getImagePath(ownerId, filePath);

		file = new File(imagePath);
		if (!file.exists()) {
			file.delete();
		}

		file.createNewFile();
		out = new FileOutputStream(file);

		// For PNG the quality value 100 is ignored, since the format is lossless.
		src.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		return file;
	}

	public static String readText(String strFilePath) throws IOException {
		FileInputStream filein = new FileInputStream(strFilePath);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		int len = 0;
		while ((len = filein.read(b)) > 0) {
			out.write(b, 0, len);
		}

		// Decodes with the platform default charset, the same one writeText uses through
		// getBytes().
		String contents = out.toString();

		filein.close();
		out.close();

		return contents;
	}

	public static void init(Context ctx) {
		filesDir = ctx.getFilesDir();
		cacheDir = ctx.getCacheDir();

		imageDir = new File(filesDir + File.separator + "image" + File.separator);
		if (!imageDir.exists())
			imageDir.mkdir();

		voiceDir = new File(filesDir + File.separator + "voice" + File.separator);
		if (!voiceDir.exists())
			voiceDir.mkdir();

		confDir = new File(filesDir + File.separator + "conf" + File.separator);
		if (!confDir.exists())
			confDir.mkdir();
		
		markDir  = new File(filesDir + File.separator + "mark" + File.separator);
		if(!markDir.exists())
			confDir.mkdir();
		
		markCopyDir  = new File(filesDir + File.separator + "mark" + File.separator);
		if(!markCopyDir.exists())
			markCopyDir.mkdir();

		// Points at shared external storage; mkdir returns false instead of throwing when the
		// folder cannot be made.
		externalCacheDir = new File(Environment.getExternalStorageDirectory() + File.separator + "miaocache"
				+ File.separator);
		if (!externalCacheDir.exists())
			externalCacheDir.mkdir();
		
		appContext = ctx;
	}

	private static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void copyFile(File src, File dest) throws IOException {
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		try {
			in = new BufferedInputStream(new FileInputStream(src));
			out = new BufferedOutputStream(new FileOutputStream(dest));

			byte[] buffer = new byte[5 * 1024];
			int read = 0;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.flush();
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}

	public static void writeText(String strFilePath, String content) throws IOException {
		FileOutputStream out = new FileOutputStream(strFilePath);
		out.write(content.getBytes());
		out.close();
	}

	public static void writeBytes(String strFilePath, byte[] data) throws IOException {
		File file = new File(strFilePath);

		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}

	public static byte[] readBytes(File file) {
		byte[] result = null;
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(file, "r");
			int flength = (int) raf.length();
			// 避免文件过大时，内存溢出
			if (flength < (1024 * 1024 * 5)) {
				result = new byte[flength];
				raf.readFully(result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(raf);
		}
		// Null comes back when the file cannot be read or is at least 5 * 1024 * 1024 = 5242880
		// bytes long, so callers must check for it.
		return result;
	}

	public static String getImagePath(String ownerId, String filePath) {
		// Example: owner "u1" with "img/x.jpg" gives imageDir/u1x.jpg, while a name with no usable
		// slash gives imageDir/u1.png.
		return imageDir + File.separator + ownerId + resolveFileName(filePath, ".png");
	}

	public static String getVoicePath(String ownerId, String filePath) {
		return voiceDir + File.separator + ownerId + resolveFileName(filePath, ".spx");
	}

	public static String resolveFileName(String strFilePath, String defaultName) {
		String result = defaultName;
		int index = strFilePath.lastIndexOf("/");
		// Requiring index > 0 means a path with no slash, or whose only slash is first as in "/x",
		// falls back to defaultName.
		if (index > 0) {
			result = strFilePath.substring(index + 1);
		}
		return result;
	}

}
