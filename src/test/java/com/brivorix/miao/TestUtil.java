package com.brivorix.miao;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Helpers the tests share: waiting for the app's background work, and tapping a view by its text. */
public final class TestUtil {

	private TestUtil() {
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
