package com.brivorix.miao.updateapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.brivorix.miao.avos.model.MiaoSettings;
import com.brivorix.miao.services.ConfigService;

import java.io.File;
import java.util.HashMap;

/**
 * 版本信息：本机安装的版本，以及服务器 MiaoSettings 里的最新版本与下载地址
 */
public class GetVersion {

	/**
	 * Reads the MiaoSettings rows: checkVersion ("a.b.c.N", N = version code) from
	 * "checkversion", checkVersionName from "checkversionname", updateLink from "updatelink".
	 * A missing row gives a null value; the map itself is never null.
	 */
	public static HashMap<String, String> getServerVersionInfo() throws AVException {
		HashMap<String, String> rows = new HashMap<String, String>();
		for (MiaoSettings setting : AVObject.getQuery(MiaoSettings.class).find()) {
			rows.put(setting.getSetting(), setting.getValue());
		}
		HashMap<String, String> info = new HashMap<String, String>();
		info.put("checkVersion", rows.get("checkversion"));
		info.put("checkVersionName", rows.get("checkversionname"));
		info.put("updateLink", rows.get("updatelink"));
		return info;
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * The latest version from the cloud settings already loaded ("checkversion"), "" if none.
	 */
	public static String getLatestVersion() {
		return ConfigService.getInstance().getCheckVersion();
	}

	public static int getCurrentVersion(Context context) {
		return getVersionCode(context);
	}

	/**
	 * Asks the system installer to install the downloaded APK. Also works off the UI thread.
	 */
	public static void installApk(String path, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
