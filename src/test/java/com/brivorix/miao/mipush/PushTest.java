/*
 * Drives the push flow under Robolectric, end to end. Each test signs two users up and logs them
 * in on this one device, then sends a miao through the home tab action or
 * MiaoPushService.sendPush. It then checks the cloud rows, the messages held for this device's
 * registration id, the home tab list, the notification and the media players. The id is read from
 * the "mipush" preferences and compared with what updateRegIdThenSaveLog returns for the receiver.
 * Players are gathered by a create listener set before every test, so a test can count the sounds
 * that received pushes start.
 */
package com.brivorix.miao.mipush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVStore;
import com.brivorix.miao.AppProcess;
import com.brivorix.miao.R;
import com.brivorix.miao.TestUtil;
import com.brivorix.miao.avos.model.DeviceType;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.avos.model.PushType;
import com.brivorix.miao.avos.model.PushTypeSendType;
import com.brivorix.miao.services.FileServices;
import com.brivorix.miao.ui.MainWorkActivity;
import com.brivorix.miao.ui.tabmain.MiaoSendSquareAction;
import com.brivorix.miao.usercenter.TWUserCenter;
import com.xiaomi.xmpush.server.Sender;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Users A and B share this device: B registers and logs in, A sends B a miao, B's device receives it. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Rule
	public final AppProcess process = new AppProcess();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the create listener set in twoUsers. Tests clear it just before the receive they
	 * count, so players created earlier don't spoil the count.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	private MiaoUser a;
	private MiaoUser b;

	@Before
	public void twoUsers() throws AVException {
		// Drains work posted to the main looper at start-up before signing up, so it can't run in
		// the middle of a test.
		shadowOf(Looper.getMainLooper()).idle();
		a = TestUtil.signUp("小A");
		b = TestUtil.signUp("小B");
		// Every source reports 1000 ms of duration and no preparation delay, so a player the app
		// prepares and starts reaches STARTED without the test advancing time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	/** B's device is registered under B's login; A logs in to send to it. */
	private void logInAsA() throws AVException {
		// Logging in as b stores this device's regId as b's push token, as the registration test
		// shows. Logging in as a afterwards lets a send to that same device.
		TestUtil.logIn(b);
		TestUtil.logIn(a);
		MiaoPushService.setSendKey("android-key");
	}

	private String regId() {
		// Null until a registration id has been stored.
		return app.getSharedPreferences("mipush", Context.MODE_PRIVATE).getString("regId", null);
	}

	/** What the cloud gives a friend who sends to user. */
	private static Object tokenFor(MiaoUser sender, MiaoUser user) throws AVException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uid", sender.getObjectId());
		params.put("fid", user.getObjectId());
		// pt 1 becomes the sendType of a's PushType rows for b and of the new PushLog row. The
		// call returns b's uPushToken, or "" when none is set.
		params.put("pt", 1);
		return AVCloud.callFunction("updateRegIdThenSaveLog", params);
	}

	/** The home tab's miao to friend: returns what its handler got (101, then the result). */
	private static List<Message> sendFromHomeTab(MiaoUser friend, DeviceType deviceType) {
		final List<Message> got = new ArrayList<Message>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Each message is copied because the looper recycles the original once
				// handleMessage returns.
				got.add(Message.obtain(msg));
			}
		};
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("friendId", friend.getObjectId());
		// Passed as an ordinal, the same form the registration test finds in the user row's
		// uDeviceType.
		item.put("deviceType", deviceType.ordinal());
		new MiaoSendSquareAction(item, handler, 3, PushTypeSendType.PushTypeSendTypeDefult1).execute();
		// The first message is 101 with arg1 3; the second is 0 on success, or -1 with an
		// Exception in obj when the send is refused.
		TestUtil.waitUntil(() -> got.size() == 2);
		return got;
	}

	@Test
	public void registrationIdBecomesTheLoggedInUsersPushToken() throws Exception {
		String first = regId();
		assertEquals(first, TWUserCenter.getInstance().getSelectedKey());
		TestUtil.logIn(b);
		// b's login made the id b's push token and Android b's device type.
		assertEquals(first, tokenFor(a, b));
		assertEquals(DeviceType.Android.ordinal(), AVStore.row("_User", b.getObjectId()).get("uDeviceType"));

		// The process ends unregistered; the next start gets a new id, stored for the logged-in user.
		app.onTerminate();
		MiaoPushService.registerPush(app);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotEquals(first, regId());
		// The new id has replaced b's token without a fresh login.
		assertEquals(regId(), tokenFor(a, b));
	}

	@Test
	public void homeTabSendsTheMiaoToTheFriendsDevice() throws Exception {
		logInAsA();
		List<Message> got = sendFromHomeTab(b, DeviceType.Android);
		assertEquals(101, got.get(0).what);
		assertEquals(3, got.get(0).arg1);
		assertEquals(0, got.get(1).what);

		List<com.xiaomi.xmpush.server.Message> held = Sender.takeHeld(regId());
		// One successful send holds exactly one message for b's device, with the sender's id and
		// nickname in its extras.
		assertEquals(1, held.size());
		assertEquals("喵", held.get(0).getTitle());
		assertEquals("收到小A的喵", held.get(0).getDescription());
		assertEquals(a.getObjectId(), held.get(0).getExtra().get("senduserid"));
		assertEquals("小A", held.get(0).getExtra().get("nickname"));
	}

	@Test
	public void eachDeviceTypeIsSentWithItsOwnKey() throws Exception {
		logInAsA();
		// With only the Android key set, a send to an Iphone device is refused while one to an
		// Android device goes through.
		Message refused = sendFromHomeTab(b, DeviceType.Iphone).get(1);
		assertEquals(-1, refused.what);
		assertTrue(refused.obj instanceof Exception);
		assertEquals(0, sendFromHomeTab(b, DeviceType.Android).get(1).what);

		// Clearing the send key and setting only the secret key reverses that. Of the four sends,
		// only the two with what 0 are held for this regId.
		MiaoPushService.setSendKey("");
		MiaoPushService.setSecretKey("iphone-key");
		assertEquals(-1, sendFromHomeTab(b, DeviceType.Android).get(1).what);
		assertEquals(0, sendFromHomeTab(b, DeviceType.Iphone).get(1).what);
		assertEquals(2, Sender.takeHeld(regId()).size());
	}

	@Test
	public void receivedMiaosAreCountedOnTheHomeTabNotifiedAndPlayed() throws Exception {
		logInAsA();
		sendFromHomeTab(b, DeviceType.Android);
		sendFromHomeTab(b, DeviceType.Android);

		TestUtil.logIn(b);
		// Before the held messages arrive, the home list has no rows.
		TWUserCenter.getInstance().saveUser(a, 2);
		ListView list = (ListView) Robolectric.buildActivity(MainWorkActivity.class).setup().get()
				.findViewById(R.id.fg_main_list);
		assertEquals(0, list.getAdapter().getCount());
		// Cleared right before registering, so only the players started by the two delivered miaos
		// are counted.
		players.clear();
		MiaoPushService.registerPush(app);
		shadowOf(Looper.getMainLooper()).idle();

		// Both miaos fold into one row for a: info "2" counts them and isnew is 1.
		assertEquals(1, list.getAdapter().getCount());
		Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(0);
		assertEquals(a.getObjectId(), row.get("friendId"));
		assertEquals("2", row.get("info"));
		assertEquals(1, row.get("isnew"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notice = shadowOf(nm).getNotification(2);
		assertEquals("喵", shadowOf(notice).getContentTitle());
		assertEquals("收到小A的喵", shadowOf(notice).getContentText());
		// Each received miao starts its own player on the bundled R.raw.miao sound.
		assertEquals(2, players.size());
		for (ShadowMediaPlayer player : players) {
			assertEquals(R.raw.miao, player.getSourceResId());
			assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		}
	}

	@Test
	public void theSendersOwnRecordingIsPlayedWhenChosenElseTheBundledMiao() throws Exception {
		logInAsA();
		String voice = TestUtil.upload("voice.spx", new byte[] { 1, 2, 3 });
		// own is a Consumer-type PushType from a to b carrying the uploaded recording. bundled has
		// type Defult1 and the same URL, yet its player uses R.raw.miao, so the URL is not used
		// for that type.
		PushType own = new PushType();
		own.setSendUserId(a.getObjectId());
		own.setReceiveUserId(b.getObjectId());
		own.setSendType(PushTypeSendType.PushTypeSendTypeConsumer);
		own.setSoundUrl(voice);
		own.save();
		PushType bundled = new PushType();
		bundled.setSendType(PushTypeSendType.PushTypeSendTypeDefult1);
		bundled.setSoundUrl(voice);
		bundled.save();
		Handler ignore = new Handler(Looper.getMainLooper());
		// The last but one argument picks the PushType; ignore receives the send results, which
		// this test doesn't read.
		MiaoPushService.sendPush(b.getObjectId(), "喵", "收到小A的喵", "MIAOAPP", regId(), DeviceType.Android,
				own.getObjectId(), ignore);
		MiaoPushService.sendPush(b.getObjectId(), "喵", "收到小A的喵", "MIAOAPP", regId(), DeviceType.Android,
				bundled.getObjectId(), ignore);

		TestUtil.logIn(b);
		players.clear();
		MiaoPushService.registerPush(app);
		// The bundled sound plays at once, the recording once downloaded.
		TestUtil.waitUntil(() -> players.size() == 2 && players.get(1).getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(R.raw.miao, players.get(0).getSourceResId());
		// The recording plays from the local path FileServices derives from the sender and the
		// URL, in the second player.
		String path = FileServices.getVoicePath(a.getObjectId(), voice);
		assertEquals(DataSource.toDataSource(path), players.get(1).getDataSource());
	}
}
