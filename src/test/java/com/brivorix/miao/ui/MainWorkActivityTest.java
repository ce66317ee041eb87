/*
 * Drives MainWorkActivity in Robolectric through tab switching, its record overlay and Back
 * handling. It also covers loading cloud and online settings into ConfigService and
 * MiaoPushService, the update download, the one-time tutorial and clearing of notifications. Most
 * tests log in a cloud user first; without one the screen goes to LoginActivity. Cloud settings
 * are saved through setting, which records each row id so removeSettings can delete them after the
 * test. Update tests serve an APK from a local HttpServer that sends 1024 bytes and then blocks on
 * the rest latch, letting a test hold a download midway; removeSettings releases that latch and
 * stops the server.
 */
package com.brivorix.miao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVStore;
import com.brivorix.miao.AppProcess;
import com.brivorix.miao.R;
import com.brivorix.miao.TestUtil;
import com.brivorix.miao.avos.model.MiaoSettings;
import com.brivorix.miao.learn.LearnScrollActivity;
import com.brivorix.miao.mipush.MiaoPushService;
import com.brivorix.miao.services.ConfigService;
import com.brivorix.miao.ui.register.RegistFinishActivity;
import com.brivorix.miao.ui.tabmain.IEventAction;
import com.brivorix.miao.ui.tabme.AboutActivity;
import com.brivorix.miao.util.RefreshHandlerUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MainWorkActivityTest {

	@Rule
	public final AppProcess process = new AppProcess();

	/**
	 * Ids of the MiaoSettings rows this test saved, deleted again after it so other tests do not
	 * read them.
	 */
	private final List<String> settingIds = new ArrayList<String>();
	/**
	 * Set by serve; it stays null in tests without a download, which removeSettings checks before
	 * stopping it.
	 */
	private HttpServer server;
	/**
	 * Count of one: the served handler waits on it after the first 1024 bytes, so the body
	 * completes only once it is counted down.
	 */
	private final CountDownLatch rest = new CountDownLatch(1);

	@After
	public void removeSettings() {
		// Deletes only this test's rows from the stored MiaoSettings table, by key, while holding
		// the AVStore class lock.
		synchronized (AVStore.class) {
			AVStore.table("MiaoSettings").keySet().removeAll(settingIds);
		}
		// Releases a handler still waiting mid-body before stop, so the server thread is not left
		// blocked.
		rest.countDown();
		if (server != null) {
			// Delay 0 makes stop close the server at once.
			server.stop(0);
		}
	}

	private static void login() throws Exception {
		// Signs up a fresh user and logs it in, which MainWorkActivity needs in order to stay
		// open.
		TestUtil.logIn(TestUtil.signUp("小喵"));
	}

	private void setting(String key, String value) throws Exception {
		// Each row is one key-value pair under the setting and value columns; saving the same key
		// twice gives two rows.
		MiaoSettings row = new MiaoSettings();
		row.put("setting", key);
		row.put("value", value);
		row.save();
		settingIds.add(row.getObjectId());
	}

	/**
	 * Reads a private static field of MiaoPushService by reflection; get(null) works because the
	 * field is static, and a wrong name throws NoSuchFieldException.
	 */
	private static Object pushKey(String name) throws Exception {
		Field field = MiaoPushService.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	private static void assertSelected(MainWorkActivity activity, int page) {
		// Two icons per tab: the normal one at index 2*i and the selected one at 2*i+1.
		int[] icons = { R.drawable.miao_head1, R.drawable.miao_head2, R.drawable.miao_phone1, R.drawable.miao_phone2,
				R.drawable.miao_map1, R.drawable.miao_map2, R.drawable.miao_me1, R.drawable.miao_me2 };
		int[] iconIds = { R.id.img_head, R.id.img_friend, R.id.img_map, R.id.img_me };
		int[] textIds = { R.id.text_head, R.id.text_friend, R.id.text_map, R.id.text_me };
		assertEquals(page, ((ViewPager) activity.findViewById(R.id.main_viewpager)).getCurrentItem());
		for (int i = 0; i < 4; i++) {
			ImageView icon = (ImageView) activity.findViewById(iconIds[i]);
			// E.g. page 1: tab 1 expects index 3, miao_phone2, while tab 0 expects index 0,
			// miao_head1.
			assertEquals(icons[2 * i + (i == page ? 1 : 0)], shadowOf(icon.getDrawable()).getCreatedFromResId());
			// The selected tab's label must have the colour 0x77700000; every other label uses
			// R.color.normal.
			int color = i == page ? 0x77700000 : activity.getResources().getColor(R.color.normal);
			assertEquals(color, ((TextView) activity.findViewById(textIds[i])).getCurrentTextColor());
		}
	}

	@Test
	public void tabsFollowTapsAndSwipes() throws Exception {
		login();
		MainWorkActivity activity = Robolectric.buildActivity(MainWorkActivity.class).setup().get();
		assertFalse(activity.isFinishing());
		assertSelected(activity, 0);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.main_viewpager);
		// The width comes from the pager as laid out by setup.
		int width = pager.getWidth();
		long down = SystemClock.uptimeMillis();
		// A right-to-left drag: down at 90% of the width, eight moves of 10% each 100 ms apart
		// ending at 10%, then up at 900 ms, which must advance one page.
		pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, width * 0.9f, 100, 0));
		for (int step = 1; step <= 8; step++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 100, MotionEvent.ACTION_MOVE, width * (0.9f - step * 0.1f), 100, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 900, MotionEvent.ACTION_UP, width * 0.1f, 100, 0));
		assertSelected(activity, 1);

		// the home tab hears of a lost connection
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network, then the connectivity broadcast; the main looper is idled so the
		// receiver runs before the banner is checked.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_network).getVisibility());

		// A tap on a label, an icon or the tab layout each selects its page: map 2, me 3, first
		// tab 0, friend 1.
		int[] taps = { R.id.text_map, R.id.img_me, R.id.tab1_layout, R.id.img_friend };
		int[] pages = { 2, 3, 0, 1 };
		for (int i = 0; i < taps.length; i++) {
			activity.findViewById(taps[i]).performClick();
			assertSelected(activity, pages[i]);
		}
	}

	@Test
	public void closedMainScreenHearsNoMoreRefreshes() throws Exception {
		login();
		ActivityController<MainWorkActivity> screen = Robolectric.buildActivity(MainWorkActivity.class).setup();
		// The fragment is kept before the screen is destroyed, because the check is made on it
		// after destroy.
		BaseFragment home = (BaseFragment) screen.get().getCurrentFragment();
		screen.pause().stop().destroy();
		// A refresh sent after destroy must not reach the old fragment, which would otherwise
		// become refreshable.
		RefreshHandlerUtils.getInstance().notifyRefresh(true);
		assertFalse(home.isRefreshable());
	}

	@Test
	public void withoutUserGoesBackToLogin() {
		// No user is logged in here, so the screen starts LoginActivity and finishes itself.
		MainWorkActivity activity = Robolectric.buildActivity(MainWorkActivity.class).setup().get();
		TestUtil.nextStarted(LoginActivity.class);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void recordOverlayRecordsPlaysAndHandsTheFileToTheCaller() throws Exception {
		login();
		MainWorkActivity activity = Robolectric.buildActivity(MainWorkActivity.class).setup().get();
		final Bundle bundle = new Bundle();
		final List<String> prepared = new ArrayList<String>();
		// The caller's prepare reads tempPath from the bundle it passed in, recording which path
		// the overlay handed back.
		activity.beginRecord(bundle, new IEventAction() {
			@Override
			public void prepare() {
				prepared.add(bundle.getString("tempPath"));
			}

			@Override
			public void execute() {
			}
		});
		View overlay = activity.findViewById(R.id.layout_onrecord_show);
		View before = activity.findViewById(R.id.layout_before_record);
		View after = activity.findViewById(R.id.layout_after_record);
		TextView title = (TextView) activity.findViewById(R.id.title_record_title_textview);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertTrue(((ImageView) activity.findViewById(R.id.record_background)).getDrawable() != null);

		View mic = activity.findViewById(R.id.layout_before_record_imageview);
		// A down followed at once by an up is too short to record, so a toast appears and the
		// before-record layout stays.
		TestUtil.touch(mic, MotionEvent.ACTION_DOWN, 1, 1);
		TestUtil.touch(mic, MotionEvent.ACTION_UP, 1, 1);
		assertEquals("喵~录音时间太短啦~", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, before.getVisibility());

		// The voice file lives at the activity's voicePath; recording into it switches the overlay
		// to the after-record layout and its listening title.
		File voice = new File(activity.voicePath);
		TestUtil.record(mic, voice);
		assertEquals(View.VISIBLE, after.getVisibility());
		assertEquals("试听", title.getText().toString());

		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Collects the shadow of each player created; media info (1000 ms long, no prepare delay)
		// is registered for the voice path so the shadow player can start it.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity.voicePath), new ShadowMediaPlayer.MediaInfo(1000, 0));
		activity.findViewById(R.id.after_record_play_imageview).performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

		// Re-recording returns to the before layout; confirming then hides the overlay and calls
		// prepare once with voicePath.
		TestUtil.clickText(activity, "重录");
		assertEquals(View.VISIBLE, before.getVisibility());
		assertEquals("录制语音", title.getText().toString());
		TestUtil.record(mic, voice);
		TestUtil.clickText(activity, "确定");
		assertEquals(View.INVISIBLE, overlay.getVisibility());
		assertEquals(1, prepared.size());
		assertEquals(activity.voicePath, prepared.get(0));

		// a later recording of its own hands nothing to the earlier caller
		activity.OnStartVoiceClick(null);
		TestUtil.record(mic, voice);
		TestUtil.clickText(activity, "确定");
		assertEquals(1, prepared.size());
	}

	@Test
	public void backStepsOutOfTheOverlayLevelByLevel() throws Exception {
		login();
		MainWorkActivity activity = Robolectric.buildActivity(MainWorkActivity.class).setup().get();
		View overlay = activity.findViewById(R.id.layout_onrecord_show);
		View before = activity.findViewById(R.id.layout_before_record);
		View mic = activity.findViewById(R.id.layout_before_record_imageview);
		TestUtil.clickText(activity, "录音");
		TestUtil.record(mic, new File(activity.voicePath));
		// After a recording, Back steps back to the before-record layout and leaves the overlay
		// open.
		activity.onBackPressed();
		assertEquals(View.VISIBLE, before.getVisibility());
		assertEquals(View.VISIBLE, overlay.getVisibility());
		// The title back button closes the overlay and starts no activity.
		activity.findViewById(R.id.title_record_back_button).performClick();
		assertEquals(View.INVISIBLE, overlay.getVisibility());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// a press too short to record leaves the record level: one Back closes the overlay
		TestUtil.clickText(activity, "录音");
		TestUtil.touch(mic, MotionEvent.ACTION_DOWN, 1, 1);
		TestUtil.touch(mic, MotionEvent.ACTION_UP, 1, 1);
		activity.onBackPressed();
		assertEquals(View.INVISIBLE, overlay.getVisibility());
		// With the overlay already closed, Back starts an intent in the home category.
		activity.onBackPressed();
		assertEquals(Intent.CATEGORY_HOME, shadowOf(activity).getNextStartedActivity().getCategories().iterator().next());
	}

	@Test
	public void cloudSettingsReachConfigAndPush() throws Exception {
		login();
		// Each key lands in a different place: aboutlink in ConfigService, the two mipush keys in
		// the sendKey and secretKey fields, and the topics in subscription log lines.
		setting("aboutlink", "http://about.example/miao");
		setting("mipushAndroidKey", "android-key");
		setting("mipushIphoneKey", "iphone-key");
		setting("android_topic", "android-news");
		setting("topic", "all-news");
		ActivityController<MainWorkActivity> controller = Robolectric.buildActivity(MainWorkActivity.class).setup();
		// The settings task runs asynchronously; waiting for its afterRun state is what makes the
		// reads below valid.
		TestUtil.waitUntil(() -> controller.get().settingTask.state == GetMiaoSettingAsyncTaskState.afterRun);
		assertEquals("http://about.example/miao", ConfigService.getInstance().getAboutLink());
		assertEquals("android-key", pushKey("sendKey"));
		assertEquals("iphone-key", pushKey("secretKey"));
		// Topic subscriptions are checked through the lines logged under the app's tag.
		String log = ShadowLog.getLogsForTag("com.brivorix.miao").toString();
		assertTrue(log.contains("subscribed android-news") && log.contains("subscribed all-news"));

		// a failed fetch is tried again on the next resume
		controller.get().settingTask.state = GetMiaoSettingAsyncTaskState.beforeRun;
		setting("aboutlink", "http://about.example/again");
		// Pause and resume run the task again because its state is no longer afterRun.
		controller.pause().resume();
		TestUtil.waitUntil(() -> controller.get().settingTask.state == GetMiaoSettingAsyncTaskState.afterRun);
		assertEquals("http://about.example/again", ConfigService.getInstance().getAboutLink());
	}

	@Test
	public void onlineConfigReachesPushAndIosChat() throws Exception {
		login();
		setting("mipushAndroidKey", "android-key");
		ActivityController<MainWorkActivity> controller = Robolectric.buildActivity(MainWorkActivity.class).setup();
		TestUtil.waitUntil(() -> controller.get().settingTask.state == GetMiaoSettingAsyncTaskState.afterRun);
		// The first resume applies the cloud key; the online values then replace it on the next
		// resume.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("android-key", pushKey("sendKey"));
		try {
			// The avos.online properties exist only around one resume and are cleared in finally
			// so no other test sees them; what they changed stays in the static fields checked
			// afterwards.
			System.setProperty("avos.online.isSupportIOSChat", "1");
			System.setProperty("avos.online.MiPushAndroidKey", "online-android");
			System.setProperty("avos.online.MiPushIOSKey", "online-ios");
			controller.pause().resume();
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			System.clearProperty("avos.online.isSupportIOSChat");
			System.clearProperty("avos.online.MiPushAndroidKey");
			System.clearProperty("avos.online.MiPushIOSKey");
		}
		assertEquals("1", MainWorkActivity.supportIosChat);
		assertEquals("online-android", pushKey("sendKey"));
		assertEquals("online-ios", pushKey("secretKey"));
	}

	private HttpServer serve(final byte[] apk, final boolean lengthKnown) throws Exception {
		// Port 0 picks a free port, which is read back with getAddress().getPort() for the update
		// link.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/miao.apk", exchange -> {
			// A length of 0 makes HttpServer send the body chunked, so the client gets no content
			// length.
			exchange.sendResponseHeaders(200, lengthKnown ? apk.length : 0);
			OutputStream out = exchange.getResponseBody();
			// Sends the first 1024 bytes and flushes, then waits on rest before sending the
			// remaining 8976 of a 10000-byte file.
			out.write(apk, 0, 1024);
			out.flush();
			try {
				rest.await();
			} catch (InterruptedException e) {
				// If interrupted, the handler returns with the body unfinished.
				return;
			}
			out.write(apk, 1024, apk.length - 1024);
			out.close();
		});
		server.start();
		return server;
	}

	@Test
	public void newerVersionIsDownloadedAndInstalled() throws Exception {
		login();
		byte[] apk = new byte[10000];
		serve(apk, true);
		// Released up front, so the whole file is served without a pause.
		rest.countDown();
		setting("checkversion", "1.0.0.2");
		setting("checkversionname", "1.0.0.2 新版");
		setting("updatelink", "http://127.0.0.1:" + server.getAddress().getPort() + "/miao.apk");
		MainWorkActivity activity = Robolectric.buildActivity(MainWorkActivity.class).setup().get();
		// The version check is asynchronous, so the test waits first for its dialog and then for
		// the text.
		TestUtil.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		final Dialog check = ShadowDialog.getLatestDialog();
		final TextView info = (TextView) check.findViewById(R.id.info_get_version);
		TestUtil.waitUntil(() -> info.getText().toString().startsWith("检测到最新版本"));
		assertEquals("检测到最新版本\r\n1.0.0.2 新版", info.getText().toString());
		// Update closes the check dialog, opens the download dialog and yields an install intent
		// for the downloaded file.
		check.findViewById(R.id.update_get_version).performClick();
		final Dialog download = ShadowDialog.getLatestDialog();
		assertFalse(check.isShowing());
		Intent install = TestUtil.nextStarted(null);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The saved file has all 10000 bytes, so the full body was written.
		assertEquals(10000, new File(install.getData().getPath()).length());
		TestUtil.waitUntil(() -> !download.isShowing());
		// When done, the download dialog closes after showing 100%.
		assertEquals("已下载100%", ((TextView) download.findViewById(R.id.percent_download)).getText().toString());
	}

	@Test
	public void downloadOfUnknownLengthStopsWithoutInstalling() throws Exception {
		login();
		byte[] apk = new byte[10000];
		serve(apk, false);
		setting("checkversion", "1.0.0.2");
		setting("updatelink", "http://127.0.0.1:" + server.getAddress().getPort() + "/miao.apk");
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// Here the check is started from AboutActivity instead of the main screen.
		TestUtil.clickText(about, "检查更新");
		Dialog check = ShadowDialog.getLatestDialog();
		check.findViewById(R.id.update_get_version).performClick();
		final Dialog download = ShadowDialog.getLatestDialog();
		final TextView percent = (TextView) download.findViewById(R.id.percent_download);
		// The server is still holding back the rest of the body, so the wrong-operation text must
		// come from the unknown length, not from a finished file.
		TestUtil.waitUntil(() -> percent.getText().toString().equals(about.getString(R.string.wrong_operation)));
		// Only now is the body released; the dialog closes and no install activity is started.
		rest.countDown();
		TestUtil.waitUntil(() -> !download.isShowing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void tutorialShowsOnceAfterRegistration() throws Exception {
		String name = TestUtil.newPhone();
		Intent regist = new Intent();
		// The extras given to the registration finish screen: loginType 0, the phone as both
		// username and number, and the test password.
		regist.putExtra("loginType", 0);
		regist.putExtra("username", name);
		regist.putExtra("phonenumber", name);
		regist.putExtra("password", TestUtil.PASSWORD);
		RegistFinishActivity finish = Robolectric.buildActivity(RegistFinishActivity.class, regist).setup().get();
		TestUtil.type(finish, R.id.nickname_edittext, "小喵");
		finish.OnFinishRegistButtonClick(null);
		Intent main = TestUtil.nextStarted(MainWorkActivity.class);
		// Clears the queue of started activities so the next check sees what the main screen
		// itself starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// The first main screen after registration opens the tutorial.
		Robolectric.buildActivity(MainWorkActivity.class, main).setup();
		TestUtil.nextStarted(LearnScrollActivity.class);
		// A second start opens nothing, so the tutorial shows once.
		MainWorkActivity again = Robolectric.buildActivity(MainWorkActivity.class).setup().get();
		assertNull(shadowOf(again).getNextStartedActivity());

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The tutorial can still be opened again from AboutActivity.
		TestUtil.clickText(about, "新手引导");
		Intent learn = TestUtil.nextStarted(LearnScrollActivity.class);
		LearnScrollActivity tutorial = Robolectric.buildActivity(LearnScrollActivity.class, learn).setup().get();
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.learn_viewpager);
		// Moves to the third page, index 2, and idles the looper so its views are in place.
		pager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		((View) pager.getChildAt(pager.getChildCount() - 1)).performClick();
		// Clicking the pager's last child finishes the tutorial.
		assertTrue(tutorial.isFinishing());
	}

	@Test
	public void chatNotificationIsClearedOnEachResume() throws Exception {
		login();
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication())
				.setSmallIcon(R.drawable.icon_28).setContentTitle("喵").build();
		// Id 1 is the notification the resume must clear; it is posted before create and again
		// before a later resume.
		manager.notify(1, notification);
		ActivityController<MainWorkActivity> controller = Robolectric.buildActivity(MainWorkActivity.class).setup();
		assertNull(shadowOf(manager).getNotification(1));
		manager.notify(1, notification);
		controller.pause().resume();
		assertNull(shadowOf(manager).getNotification(1));
	}
}
