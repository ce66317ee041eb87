/*
 * Collects version, channel and build details for diagnostic text, and holds options set at
 * runtime. collectInfo fills a map once and returns that same map on later calls, and getInfoText
 * joins it into key=value lines. setOption feeds the values that getCheckVersion and getAboutLink
 * read back, each with its own default.
 */
package com.brivorix.miao.services;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * 获取崩溃信息
 * 
 */
public class ConfigService {
	private static ConfigService instance = null;

	private Map<String, String> customValues = new HashMap<String, String>();
	private Map<String, String> infoCache = null;;

	public static ConfigService getInstance() {
		if (instance == null)
			instance = new ConfigService();

		return instance;
	}

	/**
	 * 收集设备参数信息
	 * 
	 * @param ctx
	 */
	public Map<String, String> collectInfo(Context ctx) {
		// The map is rebuilt when it is null or empty, so a call that gathered nothing tries again
		// next time.
		if (infoCache == null || infoCache.size() == 0) {
			infoCache = new HashMap<String, String>();
			try {
				String versionName = null;
				int versionCode = -1;
				PackageManager pm = ctx.getPackageManager();
				PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
				if (pi != null) {
					versionName = pi.versionName == null ? "null" : pi.versionName;
					versionCode = pi.versionCode;

					infoCache.put("versionName", versionName);
					infoCache.put("versionCode", "" + versionCode);
				}

				ApplicationInfo appInfo = pm.getApplicationInfo(ctx.getPackageName(),
						PackageManager.GET_META_DATA);
				if (appInfo != null && appInfo.metaData != null) {
					Bundle bundle = appInfo.metaData;
					String channelId = bundle.getString("Channel ID");
					// getString gives null when the key is absent, so channelID can hold null,
					// which getInfoText prints as "null".
					infoCache.put("channelID", channelId);
				}

			} catch (PackageManager.NameNotFoundException e) {
				Log.e("com.brivorix.miao", "an error occured when collect package info", e);
			}
			// field.get(null) works only for static fields; instance fields and null values throw,
			// are logged, and leave their key out of the map.
			Field[] fields = Build.class.getDeclaredFields();
			for (Field field : fields) {
				try {
					field.setAccessible(true);
					infoCache.put(field.getName(), field.get(null).toString());
					Log.d("com.brivorix.miao", field.getName() + " : " + field.get(null));
				} catch (Exception e) {
					Log.e("com.brivorix.miao", "an error occured when collect crash info", e);
				}
			}
		}

		return infoCache;
	}

	public void setOption(String key, String value) {
		customValues.put(key, value);
	}

	public String getCheckVersion() {
		// Returns an empty string until setOption stores a checkversion value.
		if (customValues.containsKey("checkversion")) {
			return customValues.get("checkversion");
		}
		return "";
	}

	/**
	 * Entry order follows HashMap iteration, so the lines are not sorted.
	 */
	public String getInfoText(Context ctx) {
		StringBuffer strBuffer = new StringBuffer();
		for (Map.Entry<String, String> entry : ConfigService.getInstance().collectInfo(ctx).entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			strBuffer.append(key + "=" + value + "\n");
		}
		return strBuffer.toString();
	}

	public String getAboutLink() {
		if (customValues.containsKey("aboutlink")) {
			return customValues.get("aboutlink");
		}
		return "http://app.example";
	}
}
