package com.brivorix.miao;

import com.avos.avoscloud.AVUser;
import com.brivorix.miao.services.FileServices;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Robolectric runs every test in one JVM, with a new application and a new data folder each time,
 * but the app keeps its process-wide state in static fields. This rule gives each test a fresh
 * process: before the test it points StartMark at this test's folder (StartMark reads the folder
 * once, when its class loads), after it clears the singletons the app builds once per process, so
 * that the next test's application builds them again. Every test class uses it:
 * {@code @Rule public final AppProcess process = new AppProcess();}
 */
public class AppProcess extends ExternalResource {

	private static final String[][] PROCESS_STATE = {
			{ "com.brivorix.miao.db.DBServices", "dbHelper" },
			{ "com.brivorix.miao.db.DBHelper", "databaseHelper" },
			{ "com.brivorix.miao.db.DBHelper", "database" },
			{ "com.brivorix.miao.usercenter.TWUserCenter", "instance" },
			{ "com.brivorix.miao.usercenter.TWUserCenter", "tencent" },
			{ "com.brivorix.miao.util.RefreshHandlerUtils", "instance" },
			{ "com.brivorix.miao.services.ConfigService", "instance" },
			{ "com.brivorix.miao.ui.tabme.SelectAera", "instance" },
			{ "com.brivorix.miao.recorder.RecordPlay", "instance" },
			{ "com.brivorix.miao.MiaoApplication", "pushMessageHandler" },
			{ "com.brivorix.miao.ui.components.ConnectionChangeReceiver", "listener" },
			{ "com.avoscloud.leanchatlib.controller.ChatManager", "instance" },
			{ "com.tencent.tauth.Tencent", "instance" },
	};

	static {
		// As on Android, URL.getContent() gives the stream of any file (the JVM would give an image
		// producer for a .png, which the app's image loader casts to InputStream). The factory is
		// one per JVM: a second sandbox (another SDK or graphics mode) finds it set.
		try {
			java.net.URLConnection.setContentHandlerFactory(mimeType -> new java.net.ContentHandler() {
				@Override
				public Object getContent(java.net.URLConnection connection) throws java.io.IOException {
					return connection.getInputStream();
				}
			});
		} catch (Error alreadySet) {
		}
		// The app's CrashHandler ends the process after its report; all tests share one JVM, so
		// the host refuses that exit (the report is still written, as the crash test checks).
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
					if (frame.getClassName().equals("com.brivorix.miao.CrashHandler")) {
						throw new SecurityException("the test host keeps running after a crash report");
					}
				}
			}

			@Override
			public void checkPermission(java.security.Permission perm) {
			}
		});
	}

	@Override
	protected void before() throws Throwable {
		set("com.brivorix.miao.StartMark", "markFilePath",
				FileServices.markDir.getPath() + File.separator + "mark.ini");
	}

	@Override
	protected void after() {
		try {
			AVUser.logOut();
			for (String[] field : PROCESS_STATE) {
				set(field[0], field[1], null);
			}
			set("com.brivorix.miao.db.DBServices", "refreshListeners", new java.util.ArrayList<Object>());
			set("com.brivorix.miao.ui.tabmain.FragmentMain", "chatInitialized", false);
			set("com.brivorix.miao.ui.tabmain.FragmentMain", "chatConnected", false);
			set("com.brivorix.miao.ui.MainWorkActivity", "supportIosChat", "");
			set("com.brivorix.miao.ui.MainWorkActivity", "onlineConfigCode", -1);
			set("com.brivorix.miao.mipush.MiaoPushService", "sendKey", "");
			set("com.brivorix.miao.mipush.MiaoPushService", "secretKey", "");
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().destroy();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static void set(String className, String name, Object value) throws Exception {
		Field field = Class.forName(className).getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
