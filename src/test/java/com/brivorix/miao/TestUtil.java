package com.brivorix.miao;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.brivorix.miao.avos.AvosService;
import com.brivorix.miao.avos.model.MiaoUser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Helpers the tests share: users, waiting for the app's background work, and driving its views. */
public final class TestUtil {

	/** The password of every user the tests sign up. */
	public static final String PASSWORD = "miao123";

	private static int phones = 0;

	private TestUtil() {
	}

	/** A phone number of the tests' own range that no user has yet. */
	public static String newPhone() {
		return String.format("1380000%04d", ++phones);
	}

	/** Signs up a user whose username and mobile numbers are a new phone number; signUp leaves it logged in. */
	public static MiaoUser signUp(String nickName) throws AVException {
		String phone = newPhone();
		MiaoUser user = new MiaoUser();
		user.setUsername(phone);
		user.setPassword(PASSWORD);
		user.setMobile(phone);
		user.setMobilePhoneNumber(phone);
		user.setNickName(nickName);
		user.signUp();
		return user;
	}

	/** Logs the user in as the app does after its login screens. */
	public static void logIn(MiaoUser user) throws AVException {
		AvosService.login(user.getUsername(), PASSWORD);
	}

	/** The preferences where the login screens keep the user's status and credentials. */
	public static SharedPreferences userInfo() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE);
	}

	/**
	 * Runs the main looper until the condition holds, giving background threads (AsyncTasks, the
	 * cloud's executor, timers) time to post their results; fails after ten seconds.
	 */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in 10 s");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Taps the visible view of the activity whose text (or content description) is the given one. */
	public static void clickText(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, text,
				View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		if (found.isEmpty()) {
			throw new AssertionError("no view with text " + text);
		}
		found.get(0).performClick();
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/**
	 * Holds the record button past its bar's start delay and lets go once the recorder has written
	 * a new file at the path.
	 */
	public static void record(View button, final File file) {
		file.delete();
		touch(button, MotionEvent.ACTION_DOWN, 1, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		waitUntil(() -> file.length() > 1000);
		touch(button, MotionEvent.ACTION_UP, 1, 1);
	}

	/** An 8x8 PNG of one colour. */
	public static byte[] png(int color) {
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Whether the view shows a picture of this colour. */
	public static boolean shows(ImageView view, int color) {
		return view.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1) == color;
	}

	/** Saves the bytes as a file in the cloud; returns its URL. */
	public static String upload(String name, byte[] data) throws AVException {
		AVFile file = new AVFile(name, data);
		file.save();
		return file.getUrl();
	}

	/** Waits for the next activity the app starts and checks its class (unless null). */
	public static Intent nextStarted(Class<?> expected) {
		final Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		if (expected != null) {
			assertEquals(expected.getName(), next[0].getComponent().getClassName());
		}
		return next[0];
	}

	/** The code the cloud last texted to the phone (waiting for one if asked); null if none. */
	public static String smsCode(final String phone, final boolean wait) {
		final String[] code = new String[1];
		waitUntil(() -> {
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AVOSCloudSMS")) {
				if (item.msg.startsWith("SMS to " + phone + ": code ")) {
					code[0] = item.msg.substring(item.msg.length() - 6);
				}
			}
			return code[0] != null || !wait;
		});
		return code[0];
	}
}
