/*
 * Shared helpers for user-facing messages, phone numbers, dates and pinyin. Every show method
 * funnels into showLeveledMessage, which logs the text and then works on the UI thread. There it
 * replaces any visible toast and, when an exception is given, saves the stack trace with the
 * current username and device info as a log record. The date helpers all use the pattern
 * yyyy-MM-dd HH:mm:ss, so getCurrentTime output can be fed back into parseDateTime and
 * formatRelativeTime.
 */
package com.brivorix.miao.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.brivorix.miao.avos.model.MiaoLog;
import com.brivorix.miao.services.ConfigService;
import com.brivorix.miao.usercenter.TWUserCenter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class SoftinfoUtil {

	/**
	 * Holds the last toast shown so the next message can cancel it; it is only read and written
	 * inside the UI-thread runnable.
	 */
	static Toast currentToast;
	private static Context appContext = null;

	public static String getCurrentTime(){
		// A fresh formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe,
		// across threads.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return formatter.format(new Date());
	}

	public static final void showResErrorMessage(Activity activity, int resid, Exception exp){
		showLeveledMessage(activity, activity.getString(resid), "d", exp);
	}

	public static final void showMessage(Activity activity, String message){
		showLeveledMessage(activity, message, null, null);
	}

	/**
	 * Show exception message for debugging purpose.
	 * @param activity
	 * @param debugMsg
	 * @param exp
	 */
	public static final void showErrorMessage(Activity activity, String debugMsg, Exception exp){
		showLeveledMessage(activity, debugMsg, "d", exp);
	}

	/**
	 * Show message for debugging purpose.
	 * @param activity
	 * @param message
	 * @param level "e"/"w"/"d"/null
	 */
	public static final void showLeveledMessage(Activity activity, final String message, String level, final Exception exp){
		// A null message stops before the stack trace, the log line or the toast.
		if (message == null) {
			return;
		}

		if (exp != null) {
			exp.printStackTrace();
		}

		if ("w".equals(level)) {
			Log.w("com.brivorix.miao", message);
		} else if("e".equals(level)){
			Log.e("com.brivorix.miao", message);
		} else {
			Log.d("com.brivorix.miao", message);
		}

		// With no activity the message is still logged, but no toast or log record is made.
		if (activity == null) {
			return ;
		}

		activity.runOnUiThread(new Runnable(){
			public void run(){
				if(currentToast != null){
					currentToast.cancel();
					currentToast = null;
				}
				if (exp != null) {
					try {
						MiaoLog log = new MiaoLog();
						Writer writer = new StringWriter();
						PrintWriter printWriter = new PrintWriter(writer);
						exp.printStackTrace(printWriter);
						Throwable cause = exp.getCause();
						// Each nested cause is printed after the top trace, so the stored text
						// holds the whole chain.
						while (cause != null) {
							cause.printStackTrace(printWriter);
							cause = cause.getCause();
						}
						printWriter.close();
						String result = writer.toString();
						writer.close();

						// Records are tagged with the signed-in username, or with a fixed fallback
						// id when there is no user or name.
						if (TWUserCenter.getInstance()!=null 
								&& TWUserCenter.getInstance().getCurrentUser()!=null 
								&& !TextUtils.isEmpty(TWUserCenter.getInstance().getCurrentUser().getUsername())) {
							log.setUserId(TWUserCenter.getInstance().getCurrentUser().getUsername());
						} else {
							log.setUserId("miaou_exception");
						}

						log.setContent(result);
						log.setDeviceInfo(ConfigService.getInstance().getInfoText(activity));
						log.saveEventually();
					} catch (Exception e) {
						Log.d("com.brivorix.miao", e.getMessage());
					}
				}
				currentToast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
				currentToast.show();
			}
		});
	}

	public static void setAppContext(Context nAppContext) {
		SoftinfoUtil.appContext = nAppContext;
	}
	
	public static boolean isValidPhone(String phone){
		// Matches exactly 11 digits starting with 1: for example, 13800138000 passes, while a
		// 12-digit string or one starting with 2 fails.
		String regexStr = "^[1][0-9]{10}$";
		Pattern pattern = Pattern.compile(regexStr); 
		boolean matched = pattern.matcher(phone).matches(); // 通过这个语句来验证手机号 
		return matched;
	}

	public static String generateUuid() {
		String uuidString = UUID.randomUUID().toString();
		return uuidString.replace("-", "");
	}

	public static String getAppVersionName(Context mContext) {    	
		// This default is returned when the package lookup fails.
		String versionName = "0.8.1";
		try  {    
			versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {    
			e.printStackTrace();    
		}    	 
		return versionName;
	}

	
	public static String toPinyin(String inputString){
		char[] input = inputString.toCharArray();
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);

		String output = "";
		int len = input.length;
		for (int i = 0; i < len; i++) {
			// Characters above 128 are looked up as Chinese and take their first reading, in
			// lowercase and without tones, with ü kept as a Unicode letter. A character with no
			// reading adds nothing. ASCII letters, digits and symbols pass through unchanged.
			if (input[i] > 128) {
				try {
					String[] temp = PinyinHelper.toHanyuPinyinStringArray(input[i], format); 
					if(temp != null && temp.length > 0)
						output += PinyinHelper.toHanyuPinyinStringArray(input[i], format)[0];
					else
						output += "";
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					e.printStackTrace();
				}
			} else
				output += java.lang.Character.toString(input[i]);
		}
		return output;
	}

	/**
	 * Show exception message for debugging purpose.
	 * @param activity
	 * @param resid
	 * @param exp
	 */
	public static final void showResErrorLog(Activity activity, int resid, Exception exp){
		showLeveledMessage(activity, activity.getString(resid), "d", exp);
	}

	/**
	 * Show exception message for debugging purpose.
	 * @param activity
	 * @param debugMsg
	 * @param exp
	 */
	public static final void showErrorLog(Activity activity, String debugMsg, Exception exp){
		showLeveledMessage(activity, debugMsg, "d", exp);
	}

	public static Date parseDateTime(String strDate) throws ParseException{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.parse(strDate);
	}

	public static String formatRelativeTime(String text){ //yyyy-MM-dd HH:mm:ss
		// Null or unparsable text gives an empty string rather than an error.
		if (text == null) {
			return "";
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date dt;
		try {
			dt = sdf.parse(text);
		} catch (ParseException e) {
			return "";
		}
		Date dtNow = new Date();
		// Within one year, the day of the year tells the month and the day apart.
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTime(dt);
		int dayDiff = now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR);
		// Within the same calendar year, today gives the time part and the day before gives the
		// word for yesterday. Any other day gives an empty string.
		if (dt.getYear() == dtNow.getYear()) {
			if (dayDiff == 0) { // today
				// Index 11 is where HH:mm:ss starts in the fixed pattern.
				return text.substring(11);
			} else if (dayDiff == 1) {
				return "昨天";
			} else {
				return "";
			}
		} else {
			// Other years show the MM-dd part, which sits at indexes 5 to 9.
			return text.substring(5, 10);
		}
	}
	public static String normalizePhone(String phone){
		// Null or empty input returns an empty string, so callers never get null back.
		if (TextUtils.isEmpty(phone)) {
			return "";
		}
		// For example, "+86 138-0013-8000" becomes "8613800138000", 13 characters long. Keeping
		// the last 11 then gives "13800138000", which drops the country prefix.
		String normalNumber = phone.replace(" ", "").replace("-", "").replace("+", "");
		if(normalNumber!=null && normalNumber.length()>11){
			normalNumber = normalNumber.substring(normalNumber.length()-11);
		}
		return normalNumber;
	}

	private static String HEX_CHARS = "0123456789ABCDEF";
	
}
