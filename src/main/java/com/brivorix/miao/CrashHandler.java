/*
 * Installs a process-wide handler for uncaught exceptions that shows a toast, builds a crash
 * report and then kills the process. The report is the collected device info followed by the stack
 * traces of the error and its causes. It is passed to saveEventually on a MiaoLog record and also
 * written to a timestamped file under FileServices.filesDir. init must run first so the context
 * and the previous default handler are stored. uncaughtException then calls handleException, which
 * calls saveCrashInfo.
 */
package com.brivorix.miao;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.brivorix.miao.avos.model.MiaoLog;
import com.brivorix.miao.services.ConfigService;
import com.brivorix.miao.services.FileServices;
import com.brivorix.miao.usercenter.TWUserCenter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.Thread.UncaughtExceptionHandler;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

/**
 * UncaughtException处理类,当程序发生Uncaught异常的时候,由该类来接管程序,并记录发送错误报告.
 *
 * <p>
 * 需要在Application中注册，为了要在程序启动器就监控整个程序。
 *
 */
public class CrashHandler implements UncaughtExceptionHandler {

	/**
	 * Created lazily by getInstance, the only caller of the private constructor.
	 */
	private static CrashHandler instance;
	Context context;
	/**
	 * The handler that was installed before init replaced it; it is used only when handleException
	 * returns false.
	 */
	private UncaughtExceptionHandler defaultHandler;
	/**
	 * Formats the time part of crash file names; Locale.US keeps the digits ASCII whatever the
	 * device locale is.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd-HH-mm-ss", Locale.US);

	/** 保证只有一个CrashHandler实例 */
	private CrashHandler() {
	}

	/** 获取CrashHandler实例 ,单例模式 */
	public static CrashHandler getInstance() {
		if (instance == null)
			instance = new CrashHandler();
		return instance;

	}

	/**
	 * Called with the path of the written log file; currently does nothing.
	 *
	 * @param logFilePath
	 *            File path for the log file
	 */
	private void recordFile(String logFilePath) {

	}

	/**
	 * 自定义错误处理,收集错误信息 发送错误报告等操作均在此完成.
	 *
	 * @return true:如果处理了该异常信息;否则返回false.
	 */
	private boolean handleException(Throwable ex) {
		// Returning false on null makes uncaughtException pass the call on to defaultHandler, if
		// one was saved.
		if (ex == null)
			return false;
		// String.valueOf turns a null message into the text "null" before logging.
		Log.e("CrashHandler", String.valueOf(ex.getMessage()));

		ex.printStackTrace();
		// 使用Toast提示程序即将退出
		new Thread() {
			@Override
			public void run() {

				// The toast is shown from a new thread, which needs its own Looper; loop keeps
				// that thread processing the toast while the crashing thread saves the report and
				// sleeps.
				Looper.prepare();
				Toast.makeText(context, "很抱歉,程序出现异常,即将退出.", Toast.LENGTH_SHORT).show();
				Looper.loop();
			}
		}.start();

		// The returned file name is ignored, and true is returned even if the file write fails, so
		// the process is always killed here rather than handed to defaultHandler.
		saveCrashInfo(ex);
		return true;
	}

	/**
	 * Returns FileServices.filesDir plus "/crashlog/"; the trailing slash lets saveCrashInfo
	 * append the file name directly.
	 */
	private String getLogDir() {
		boolean isSDcardMounted = Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState());
		boolean isSDPresent = Environment.getExternalStorageDirectory()
				.exists();

		String logDir = null;
		if (isSDcardMounted && isSDPresent) {
			logDir = FileServices.filesDir + "/crashlog/";
		} else {
			logDir = FileServices.filesDir + "/crashlog/";
		}

		return logDir;
	}

	/**
	 * 保存错误信息到文件中.
	 *
	 * @return 返回文件名称
	 */
	private String saveCrashInfo(Throwable error) {

		// Holds one key=value line per collected entry; the stack text is appended later, so the
		// console and the file get both parts.
		StringBuffer info = new StringBuffer();
		Map<String, String> infos = ConfigService.getInstance().collectInfo(context);
		// 首先写入设备和应用基本信息
		for (Entry<String, String> entry : infos.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			info.append(key + "=" + value + "\n");
		}

		// 写入堆栈信息
		Writer writer = new StringWriter();
		PrintWriter pw = new PrintWriter(writer);
		error.printStackTrace(pw);
		// Walks getCause until null, printing each cause's full trace after the error's own trace.
		Throwable cause = error.getCause();
		while (cause != null) {
			cause.printStackTrace(pw);
			cause = cause.getCause();
		}
		pw.close();
		// Captured before the stack text is appended to info, so the cloud record keeps device
		// lines and stack text in separate fields.
		String deviceinfo = info.toString();
		String content = writer.toString();

		try {
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		info.append(content);
		System.out.println(info.toString());
		Log.d("com.brivorix.miao", info.toString());
        /*
        Log文件保存在AVOS
         */
		try {
			MiaoLog log = new MiaoLog();
			// Uses the user id "miaou" when there is no user center, no current user or an empty
			// username.
			if (TWUserCenter.getInstance() == null || TWUserCenter.getInstance().getCurrentUser() == null || TextUtils.isEmpty(TWUserCenter.getInstance().getCurrentUser().getUsername())) {
				log.setUserId("miaou");
			} else {
				log.setUserId(TWUserCenter.getInstance().getCurrentUser().getUsername());
			}

			log.setContent(content);
			log.setDeviceInfo(deviceinfo);
			log.saveEventually();
		} catch (Exception e) {
			Log.d("com.brivorix.miao", String.valueOf(e.getMessage()));
		}

		//写入文件
		String fileName = null;

		try {
			// The name joins the second-level formatted time with the millisecond timestamp,
			// giving crash-<time>-<millis>.log.
			long timestamp = System.currentTimeMillis();
			fileName = "crash-" + dateFormat.format(new Date()) + "-"
					+ timestamp + ".log";

			String logDir = getLogDir();
			File dir = new File(logDir);
			if (!dir.exists()) {
				// mkdirs also creates any missing parent directories.
				dir.mkdirs();
			}
			File crashFile = new File(logDir + fileName);
			if (!crashFile.exists()) {
				crashFile.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(crashFile);
			try {
				// getBytes uses the platform default charset, which is UTF-8 on Android.
				fos.write(info.toString().getBytes());
				recordFile(logDir + fileName);
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			Log.e("CrashHandler", "an error occured while writing file...", e);
			// null tells the caller that no file was written.
			fileName = null;
		}

		return fileName;
	}

	/**
	 * 初始化
	 */
	public void init(Context context) {
		// The context is kept for the toast and for collectInfo; the old default is saved before
		// this handler replaces it.
		this.context = context;
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * 当UncaughtException发生时会转入该重写的方法来处理
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {

		// defaultHandler is used only when handleException returns false and a handler was saved;
		// otherwise the code waits 3000 ms so the toast can show, then ends the process.
		if (!handleException(ex) && defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		} else {
			//Sleep一会后结束程序
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				Log.e("CrashHandler", "error : ", e);
			}
			Process.killProcess(Process.myPid());
			System.exit(1);
		}
	}
}
