package com.brivorix.miao.ui.tabmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVStore;
import com.avos.avoscloud.AVUser;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.brivorix.miao.AppProcess;
import com.brivorix.miao.R;
import com.brivorix.miao.TestUtil;
import com.brivorix.miao.avos.AvosService;
import com.brivorix.miao.avos.model.MapVoice;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.mipush.MiaoPushService;
import com.brivorix.miao.services.FileServices;
import com.brivorix.miao.ui.MainWorkActivity;
import com.brivorix.miao.ui.tabfriend.SearchNewFriendActivity;
import com.brivorix.miao.usercenter.TWUserCenter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MapVoiceTest {

	@Rule
	public final AppProcess process = new AppProcess();

	private static int counter;

	/** Players the app creates, in order. */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	private MiaoUser signUp(String nick, String sex) throws Exception {
		MiaoUser user = new MiaoUser();
		String phone = String.format("1590816%04d", counter++);
		user.setUsername(phone);
		user.setPassword("123456");
		user.setMobile(phone);
		user.setNickName(nick);
		user.setSex(sex);
		user.signUp();
		return user;
	}

	private static void logIn(MiaoUser user) throws Exception {
		AVUser.logIn(user.getUsername(), "123456", MiaoUser.class);
	}

	/** Uploads the bytes as a cloud file and gives its url. */
	private static String upload(byte[] data, String name) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		FileServices.writeBytes(file.getPath(), data);
		Bundle bundle = new Bundle();
		AvosService.uploadFileSync(bundle, file);
		return bundle.getString("fileUrl");
	}

	/** A voice of the sender at the point; its sound is announced to the media player. */
	private MapVoice dropVoice(MiaoUser sender, String soundUrl, double latitude, double longitude) throws Exception {
		MapVoice voice = new MapVoice();
		voice.setSendUserId(sender.getObjectId());
		voice.setSoundUrl(soundUrl);
		voice.setPosition(new AVGeoPoint(latitude, longitude));
		voice.save();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FileServices.getImagePath(sender.getUsername(), soundUrl)),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		Thread.sleep(2);
		return voice;
	}

	/** Sets the device's location; the location client reports it. */
	private static void locate(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(20);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** Taps the map where a marker at the point shows. */
	private static void tapMarker(ReceiveMapVoiceActivity activity, double latitude, double longitude) {
		Point p = activity.baiduMap.getProjection().toScreenLocation(new LatLng(latitude, longitude));
		touch(activity.mapView, MotionEvent.ACTION_DOWN, p.x, p.y - 10);
		touch(activity.mapView, MotionEvent.ACTION_UP, p.x, p.y - 10);
	}

	private static void drag(View view, float dx, float dy) {
		touch(view, MotionEvent.ACTION_DOWN, 300, 300);
		touch(view, MotionEvent.ACTION_MOVE, 300 + dx / 2, 300 + dy / 2);
		touch(view, MotionEvent.ACTION_MOVE, 300 + dx, 300 + dy);
		touch(view, MotionEvent.ACTION_UP, 300 + dx, 300 + dy);
	}

	private ReceiveMapVoiceActivity openReceive(double latitude, double longitude, int markers) {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ReceiveMapVoiceActivity activity = Robolectric.buildActivity(ReceiveMapVoiceActivity.class).setup().get();
		locate(latitude, longitude);
		TestUtil.waitUntil(() -> activity.markers.size() == markers);
		return activity;
	}

	private static void waitLoaded(ReceiveMapVoiceActivity activity, String name) {
		TestUtil.waitUntil(() -> name.equals(activity.nameText.getText().toString())
				&& activity.recordLoadLayout.getVisibility() == View.GONE);
	}

	private static int imageOf(Activity activity, int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static Object iconOf(Marker marker) throws Exception {
		Field icon = Marker.class.getDeclaredField("icon");
		icon.setAccessible(true);
		Field bitmap = icon.getType().getDeclaredField("bitmap");
		bitmap.setAccessible(true);
		return bitmap.get(icon.get(marker));
	}

	@Test
	public void mapTabOpensBothScreensAndLoadsFriends() throws Exception {
		MiaoUser friend = signUp("Tom", "M");
		MiaoUser me = signUp("我", "M");
		AvosService.addFriend(me.getObjectId(), friend.getObjectId());
		logIn(me);
		MainWorkActivity main = Robolectric.buildActivity(MainWorkActivity.class).setup().get();
		main.findViewById(R.id.tab3_layout).performClick();
		TestUtil.waitUntil(() -> TWUserCenter.getInstance().getUser(friend.getObjectId()) != null);

		main.findViewById(R.id.send_voice_layout).performClick();
		assertEquals(SendMapVoiceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.receive_voice_layout).performClick();
		assertEquals(ReceiveMapVoiceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void dropVoiceRecordsPlaysAndSendsItWhereIAm() throws Exception {
		MiaoUser me = signUp("我", "M");
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		SendMapVoiceActivity activity = Robolectric.buildActivity(SendMapVoiceActivity.class).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.record_content_load_layout).getVisibility());
		locate(30.5, 104.06);
		assertEquals(View.GONE, activity.findViewById(R.id.record_content_load_layout).getVisibility());
		assertEquals(30.5, activity.baiduMap.getMapStatus().target.latitude, 1e-9);
		assertEquals(104.06, activity.baiduMap.getMapStatus().target.longitude, 1e-9);

		View button = activity.findViewById(R.id.tap_record_button);
		touch(button, MotionEvent.ACTION_DOWN, 10, 10);
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		touch(button, MotionEvent.ACTION_UP, 10, 10);
		assertEquals("喵~录音时间太短啦~", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, activity.afterRecordLayout.getVisibility());

		touch(button, MotionEvent.ACTION_DOWN, 10, 10);
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		Thread.sleep(100);
		touch(button, MotionEvent.ACTION_UP, 10, 10);
		assertEquals(View.VISIBLE, activity.afterRecordLayout.getVisibility());
		activity.findViewById(R.id.tap_repeat_layout).performClick();
		assertEquals(View.VISIBLE, activity.recordContentLayout.getVisibility());

		// the longest press: recording stops by itself after 60 s
		touch(button, MotionEvent.ACTION_DOWN, 10, 10);
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		Thread.sleep(100);
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		File file = new File(activity.filePath);
		TestUtil.waitUntil(() -> file.length() > 44);
		touch(button, MotionEvent.ACTION_UP, 10, 10);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity.filePath), new ShadowMediaPlayer.MediaInfo(1000, 0));
		TestUtil.clickText(activity, "试听");
		assertTrue(players.get(players.size() - 1).isPlaying());

		activity.findViewById(R.id.tap_send_layout).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.record_content_load_layout).getVisibility());
		TestUtil.waitUntil(activity::isFinishing);
		MapVoice sent = null;
		for (Map<String, Object> row : AVStore.table("MapVoice").values())
			if (me.getObjectId().equals(row.get("sendUserId")))
				sent = (MapVoice) AVStore.toObject("MapVoice", MapVoice.class, row);
		assertEquals(30.5, sent.getPosition().getLatitude(), 1e-9);
		assertEquals(104.06, sent.getPosition().getLongitude(), 1e-9);
		assertEquals(file.length(), new File(new java.net.URI(sent.getSoundUrl())).length());
	}
}
