// Stand-in for Xiaomi's push client SDK: where the client stand-in writes its log. It is a stand-in.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

public class Logger {
	private static LoggerInterface logger;

	public static void setLogger(Context context, LoggerInterface loggerInterface) {
		logger = loggerInterface;
	}

	static void log(String content) {
		if (logger != null)
			logger.log(content);
	}
}
