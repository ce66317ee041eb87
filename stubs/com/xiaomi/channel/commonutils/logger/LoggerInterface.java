// Stand-in for Xiaomi's push client SDK: the logger the app hands to Logger.setLogger. It is a stand-in.
package com.xiaomi.channel.commonutils.logger;

public interface LoggerInterface {
	void log(String content, Throwable t);

	void log(String content);
}
