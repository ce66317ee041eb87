/*
 * Robolectric tests cover the map tab. SendMapVoiceActivity records a voice, plays it back and
 * saves it as a MapVoice at the device's location. ReceiveMapVoiceActivity groups the voices
 * around the location into markers, plays them with their sender's details, pages, zooms, reloads
 * when moved, and rates and miaos senders. Helpers seed users and voices in AVStore, feed
 * locations through the shadow LocationManager and touch the map at projected points. Checks read
 * the activities' fields, such as markers, voiceGroups and lastMapBundle, and waits poll with
 * TestUtil.waitUntil.
 */
package com.brivorix.miao.ui.tabmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVStore;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.brivorix.miao.AppProcess;
import com.brivorix.miao.R;
import com.brivorix.miao.TestUtil;
import com.brivorix.miao.avos.AvosService;
import com.brivorix.miao.avos.GetAllFriendsTask;
import com.brivorix.miao.avos.model.MapVoice;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.mipush.MiaoPushService;
import com.brivorix.miao.services.FileServices;
import com.brivorix.miao.ui.MainWorkActivity;
import com.brivorix.miao.ui.tabfriend.SearchNewFriendActivity;
import com.brivorix.miao.usercenter.TWUserCenter;
import com.xiaomi.xmpush.server.Sender;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MapVoiceTest {

	@Rule
	public final AppProcess process = new AppProcess();

	/** Players the app creates, in order. */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	/**
	 * Sex is saved only when given; in listenAroundMe, Tom has none and his panel still shows
	 * boy_1.
	 */
	private static MiaoUser signUp(String nick, String sex) throws Exception {
		MiaoUser user = TestUtil.signUp(nick);
		if (sex != null) {
			user.setSex(sex);
			user.save();
		}
		return user;
	}

	/** A voice of the sender at the point; its sound is announced to the media player. */
	private MapVoice dropVoice(MiaoUser sender, String soundUrl, double latitude, double longitude) throws Exception {
		MapVoice voice = new MapVoice();
		voice.setSendUserId(sender.getObjectId());
		voice.setSoundUrl(soundUrl);
		voice.setPosition(new AVGeoPoint(latitude, longitude));
		voice.save();
		// Registers a 1000 ms duration for the local path that FileServices.getImagePath builds
		// from the sender's username and the url, so a player on that path can prepare.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FileServices.getImagePath(sender.getUsername(), soundUrl)),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The 2 ms pause keeps consecutive voices from being saved in the same millisecond.
		Thread.sleep(2);
		return voice;
	}

	/** Sets the device's location; the location client reports it. */
	private static void locate(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// An accuracy of 20 and the current time make a fresh fix; idling the main looper then
		// delivers it to listeners.
		location.setAccuracy(20);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the map where a marker at the point shows. */
	private static void tapMarker(ReceiveMapVoiceActivity activity, double latitude, double longitude) {
		Point p = activity.baiduMap.getProjection().toScreenLocation(new LatLng(latitude, longitude));
		// The touch lands 10 px above the marker's projected point.
		TestUtil.touch(activity.mapView, MotionEvent.ACTION_DOWN, p.x, p.y - 10);
		TestUtil.touch(activity.mapView, MotionEvent.ACTION_UP, p.x, p.y - 10);
	}

	/**
	 * A press at (300, 300), two moves covering half and then all of dx and dy, and a release at
	 * the end point.
	 */
	private static void drag(View view, float dx, float dy) {
		TestUtil.touch(view, MotionEvent.ACTION_DOWN, 300, 300);
		TestUtil.touch(view, MotionEvent.ACTION_MOVE, 300 + dx / 2, 300 + dy / 2);
		TestUtil.touch(view, MotionEvent.ACTION_MOVE, 300 + dx, 300 + dy);
		TestUtil.touch(view, MotionEvent.ACTION_UP, 300 + dx, 300 + dy);
	}

	private ReceiveMapVoiceActivity openReceive(double latitude, double longitude, int markers) {
		// The listener is set before the activity exists, so its first player is captured too.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		locate(latitude, longitude); // the device knows where it is before the screen opens
		ReceiveMapVoiceActivity activity = Robolectric.buildActivity(ReceiveMapVoiceActivity.class).setup().get();
		// Returns once the expected number of markers has been placed.
		TestUtil.waitUntil(() -> activity.markers.size() == markers);
		return activity;
	}

	private static void waitLoaded(ReceiveMapVoiceActivity activity, String name) {
		// A voice counts as loaded when the name text shows the sender and recordLoadLayout is
		// gone.
		TestUtil.waitUntil(() -> name.equals(activity.nameText.getText().toString())
				&& activity.recordLoadLayout.getVisibility() == View.GONE);
	}

	private static int imageOf(Activity activity, int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static byte[] resource(int id) throws Exception {
		InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(id);
		// Reads the whole resource in a single read, sized by available().
		byte[] data = new byte[in.available()];
		in.read(data);
		return data;
	}

	/** Whether the recorder has finished the file: it writes the WAV header last. */
	private static boolean recorded(File file) {
		try (InputStream in = new FileInputStream(file)) {
			byte[] head = new byte[4];
			// A file shorter than 4 bytes, or any I/O error, counts as not finished.
			return in.read(head) == 4 && new String(head).equals("RIFF");
		} catch (IOException e) {
			return false;
		}
	}

	private static Object iconOf(Marker marker) throws Exception {
		// Reads Marker's private icon field and then that object's private bitmap field by
		// reflection, so the marker's current image can be compared.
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
		TestUtil.logIn(me);
		MainWorkActivity main = Robolectric.buildActivity(MainWorkActivity.class).setup().get();
		main.findViewById(R.id.tab3_layout).performClick();
		// Waiting for the friend to be cached shows that the friends load ran.
		TestUtil.waitUntil(() -> TWUserCenter.getInstance().getUser(friend.getObjectId()) != null);
		while (shadowOf(main).getNextStartedActivity() != null)
			; // screens the main screen opened by itself

		// The loop above drained the started activities, so each nextStarted here checks only what
		// that click started.
		main.findViewById(R.id.send_voice_layout).performClick();
		TestUtil.nextStarted(SendMapVoiceActivity.class);
		main.findViewById(R.id.receive_voice_layout).performClick();
		TestUtil.nextStarted(ReceiveMapVoiceActivity.class);
	}

	@Test
	public void dropVoiceRecordsPlaysAndSendsItWhereIAm() throws Exception {
		MiaoUser me = signUp("我", "M");
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		SendMapVoiceActivity activity = Robolectric.buildActivity(SendMapVoiceActivity.class).setup().get();
		// The loading layout shows until the first location arrives; it then hides, and the map
		// centres on that point.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.record_content_load_layout).getVisibility());
		locate(30.5, 104.06);
		assertEquals(View.GONE, activity.findViewById(R.id.record_content_load_layout).getVisibility());
		assertEquals(30.5, activity.baiduMap.getMapStatus().target.latitude, 1e-9);
		assertEquals(104.06, activity.baiduMap.getMapStatus().target.longitude, 1e-9);

		View button = activity.findViewById(R.id.tap_record_button);
		TestUtil.touch(button, MotionEvent.ACTION_DOWN, 1, 1);
		// A 300 ms press is rejected as too short and leaves the after-record panel hidden.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		TestUtil.touch(button, MotionEvent.ACTION_UP, 1, 1);
		assertEquals("喵~录音时间太短啦~", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, activity.afterRecordLayout.getVisibility());

		File file = new File(activity.filePath);
		TestUtil.record(button, file);
		assertEquals(View.VISIBLE, activity.afterRecordLayout.getVisibility());
		// Repeat returns to the record panel.
		activity.findViewById(R.id.tap_repeat_layout).performClick();
		assertEquals(View.VISIBLE, activity.recordContentLayout.getVisibility());

		// the longest press: recording stops by itself after 60 s
		file.delete();
		TestUtil.touch(button, MotionEvent.ACTION_DOWN, 1, 1);
		// After 600 ms the recorder is running. The file passing 1000 bytes shows data being
		// written, then 60 s of looper time reach the limit, and the RIFF header shows the
		// recorder stopped by itself before the release.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		TestUtil.waitUntil(() -> file.length() > 1000);
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		TestUtil.waitUntil(() -> recorded(file));
		TestUtil.touch(button, MotionEvent.ACTION_UP, 1, 1);
		// The recording gets media info so that playback from 试听 can start; the newest player must
		// be playing.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity.filePath), new ShadowMediaPlayer.MediaInfo(1000, 0));
		TestUtil.clickText(activity, "试听");
		assertTrue(players.get(players.size() - 1).isPlaying());

		activity.findViewById(R.id.tap_send_layout).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.record_content_load_layout).getVisibility());
		// Send shows the loading layout and finishes the screen. The saved row is then found by
		// sendUserId and checked for the location and the uploaded file's length.
		TestUtil.waitUntil(activity::isFinishing);
		MapVoice sent = null;
		for (Map<String, Object> row : AVStore.table("MapVoice").values())
			if (me.getObjectId().equals(row.get("sendUserId")))
				sent = (MapVoice) AVStore.toObject("MapVoice", MapVoice.class, row);
		assertEquals(30.5, sent.getPosition().getLatitude(), 1e-9);
		assertEquals(104.06, sent.getPosition().getLongitude(), 1e-9);
		assertEquals(file.length(), new File(new URI(sent.getSoundUrl())).length());
	}
	@Test
	public void sendScreenShowsTheRecordingsProgressAndTellsAFailedSend() throws Exception {
		signUp("我", "M");
		SendMapVoiceActivity activity = Robolectric.buildActivity(SendMapVoiceActivity.class).setup().get();
		locate(30.5, 104.06);
		Canvas canvas = new Canvas();
		// Drawing processBar on a bare canvas records its rectangles; the first two are drawn in
		// different colours.
		activity.processBar.draw(canvas);
		ShadowLegacyCanvas bar = (ShadowLegacyCanvas) Shadow.extract(canvas);
		assertNotEquals(bar.getDrawnRect(0).paint.getColor(), bar.getDrawnRect(1).paint.getColor());

		File file = new File(activity.filePath);
		TestUtil.record(activity.findViewById(R.id.tap_record_button), file);
		TestUtil.waitUntil(() -> recorded(file));
		file.delete(); // the recording is gone before it is sent
		activity.findViewById(R.id.tap_send_layout).performClick();
		// The send ends with the loading layout gone, a failure toast, and the screen still open.
		TestUtil.waitUntil(() -> activity.recordLoadLayout.getVisibility() == View.GONE);
		assertEquals("操作失败，请稍后再试", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void listenAroundMePlaysVoicesInViewThenTheNextPage() throws Exception {
		MiaoUser tom = signUp("Tom", null);
		MiaoUser lily = signUp("Lily", "F");
		lily.setSignature("喵喵喵");
		lily.setHeadImgUrl(TestUtil.upload("head.png", resource(R.drawable.voice_good)));
		lily.save();
		MiaoUser ann = signUp("Ann", "F");
		String sound = TestUtil.upload("v.wav", new byte[44]);
		// Tom's voice is saved first and Ann's at 114.07 last, so Tom's is the oldest of the 62.
		dropVoice(tom, sound, 22.54, 114.06);
		for (int i = 0; i < 59; i++)
			dropVoice(lily, sound, 22.54, 114.06);
		dropVoice(ann, sound, 22.54, 114.061);
		dropVoice(ann, sound, 22.54, 114.07);
		signUp("我", "M");

		// the 60 newest voices in the area, in two markers: Ann's (group 0) and Lily's 59 (group 1)
		ReceiveMapVoiceActivity activity = openReceive(22.54, 114.06, 2);
		// Group 0 holds one of Ann's voices and group 1 all 59 of Lily's; blank is Lily's marker
		// image before any play.
		assertEquals(1, activity.voiceGroups.get(0).size());
		assertEquals(59, activity.voiceGroups.get(1).size());
		Object blank = iconOf(activity.markers.get(1));

		// Tapping opens Lily's group. Her panel loads with her signature, girl_1 for sex F and a
		// head 48 px wide, her marker image changes, and her voice plays.
		tapMarker(activity, 22.54, 114.06);
		assertEquals(View.VISIBLE, activity.recordContentLayout.getVisibility());
		waitLoaded(activity, "Lily");
		assertEquals("喵喵喵", activity.signatureText.getText().toString());
		assertEquals(R.drawable.girl_1, imageOf(activity, R.id.person_info_sex));
		assertEquals(48, ((BitmapDrawable) activity.photoImage.getDrawable()).getBitmap().getWidth());
		assertNotSame(blank, iconOf(activity.markers.get(1)));
		assertTrue(players.get(players.size() - 1).isPlaying());

		View next = activity.findViewById(R.id.voice_function_next_layout);
		// One next after Lily moves to Ann. The following 59 clicks step on until the next page
		// loads, whose only group starts with Tom's voice.
		next.performClick();
		waitLoaded(activity, "Ann");
		for (int i = 0; i < 58; i++)
			next.performClick();
		next.performClick();
		TestUtil.waitUntil(() -> activity.voiceGroups.size() == 1
				&& tom.getObjectId().equals(activity.voiceGroups.get(0).get(0).getSendUserId()));
		next.performClick();
		waitLoaded(activity, "Tom");
		assertEquals(R.drawable.boy_1, imageOf(activity, R.id.person_info_sex));
		// A next after Tom, the last voice, shows the toast to change area.
		next.performClick();
		assertEquals("换个区域继续听哦~喵~", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void zoomWithinLimitsAndReloadWhenMovedFar() throws Exception {
		MiaoUser lily = signUp("Lily", "F");
		lily.setHeadImgUrl(TestUtil.upload("head.png", resource(R.drawable.voice_good)));
		lily.save();
		String sound = TestUtil.upload("v.wav", new byte[44]);
		dropVoice(lily, sound, 43.82, 125.32);
		MapVoice east = dropVoice(lily, sound, 43.82, 125.33);
		signUp("我", "M");
		// Both voices are Lily's, and the opening view shows a single marker.
		ReceiveMapVoiceActivity activity = openReceive(43.82, 125.32, 1);
		tapMarker(activity, 43.82, 125.32);
		waitLoaded(activity, "Lily");

		Bundle loaded = activity.lastMapBundle;
		// A 20 px drag keeps the same lastMapBundle, so nothing reloads. Dragging the east point
		// to the centre then loads a group holding only the east voice.
		drag(activity.mapView, -20, 0);
		assertSame(loaded, activity.lastMapBundle);
		Point p = activity.baiduMap.getProjection().toScreenLocation(new LatLng(43.82, 125.33));
		drag(activity.mapView, activity.mapView.getWidth() / 2 - p.x, 0);
		TestUtil.waitUntil(() -> activity.voiceGroups.size() == 1
				&& east.getObjectId().equals(activity.voiceGroups.get(0).get(0).getObjectId()));
		// the new marker shows the sender's head, which the first play has cached
		assertEquals(-1, shadowOf((Bitmap) iconOf(activity.markers.get(0))).getCreatedFromResId());

		View enlarge = activity.findViewById(R.id.voice_enlarge);
		View narrow = activity.findViewById(R.id.voice_narrow);
		// Three enlarges reach zoom 19 and disable enlarge; one narrow gives 18, enables enlarge
		// again and reloads with a new bundle.
		for (int i = 0; i < 3; i++)
			enlarge.performClick();
		assertEquals(19f, activity.baiduMap.getMapStatus().zoom, 0);
		assertFalse(enlarge.isEnabled());
		loaded = activity.lastMapBundle;
		narrow.performClick();
		assertEquals(18f, activity.baiduMap.getMapStatus().zoom, 0);
		assertTrue(enlarge.isEnabled());
		assertNotSame(loaded, activity.lastMapBundle);
		// From 18, fifteen narrows reach 3; the sixteenth leaves the zoom at 3, and narrow is
		// disabled there.
		for (int i = 0; i < 16; i++)
			narrow.performClick();
		assertEquals(3f, activity.baiduMap.getMapStatus().zoom, 0);
		assertFalse(narrow.isEnabled());
	}

	@Test
	public void aDragOverTheMapLoadsTheVoicesOfItsNewBounds() throws Exception {
		MiaoUser lily = signUp("Lily", "F");
		String sound = TestUtil.upload("v.wav", new byte[44]);
		dropVoice(lily, sound, 43.82, 125.32);
		MapVoice east = dropVoice(lily, sound, 43.82, 125.33);
		signUp("我", "M");
		ReceiveMapVoiceActivity activity = openReceive(43.82, 125.32, 1);
		Point p = activity.baiduMap.getProjection().toScreenLocation(new LatLng(43.82, 125.33));
		// The same centring move as a drag, with a drag-started event sent to the map view between
		// the move and the release; the release still loads the new bounds.
		TestUtil.touch(activity.mapView, MotionEvent.ACTION_DOWN, 300, 300);
		TestUtil.touch(activity.mapView, MotionEvent.ACTION_MOVE, 300 + activity.mapView.getWidth() / 2 - p.x, 300);
		activity.mapView.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DRAG_STARTED, 0, 0, 0, 0, 0, null, null, null, null, null, false));
		TestUtil.touch(activity.mapView, MotionEvent.ACTION_UP, 300 + activity.mapView.getWidth() / 2 - p.x, 300);
		TestUtil.waitUntil(() -> activity.voiceGroups.size() == 1
				&& east.getObjectId().equals(activity.voiceGroups.get(0).get(0).getObjectId()));
	}

	@Test
	public void headsStayWithTheirSendersWhenTheMapReloads() throws Exception {
		MiaoUser ann = signUp("Ann", "F");
		// TestUtil.png gives solid-colour heads, red for Ann and blue for Lily, so a marker's or
		// panel's head can be told apart by one pixel; Tom has no head.
		ann.setHeadImgUrl(TestUtil.upload("red.png", TestUtil.png(Color.RED)));
		ann.save();
		MiaoUser lily = signUp("Lily", "F");
		lily.setHeadImgUrl(TestUtil.upload("blue.png", TestUtil.png(Color.BLUE)));
		lily.save();
		MiaoUser tom = signUp("Tom", "M");
		String sound = TestUtil.upload("v.wav", new byte[44]);
		dropVoice(ann, sound, 31.23, 121.4745);
		dropVoice(lily, sound, 31.23, 121.473);
		signUp("我", "M");
		// Ann and Lily are 0.0015 degrees of longitude apart and show as two markers.
		ReceiveMapVoiceActivity activity = openReceive(31.23, 121.473, 2);
		tapMarker(activity, 31.23, 121.4745);
		waitLoaded(activity, "Ann");

		// Lily's marker is tapped while a reload is on its way that puts Tom's new voice first
		dropVoice(tom, sound, 31.23, 121.4715);
		activity.findViewById(R.id.voice_narrow).performClick();
		tapMarker(activity, 31.23, 121.473);
		waitLoaded(activity, "Lily");
		// The reload leaves three markers; Lily's blue head is on marker 1, and Tom's new marker 0
		// is not blue.
		assertEquals(3, activity.markers.size());
		assertEquals(Color.BLUE, ((Bitmap) iconOf(activity.markers.get(1))).getPixel(1, 1));
		assertNotEquals(Color.BLUE, ((Bitmap) iconOf(activity.markers.get(0))).getPixel(1, 1));

		// the next reload leaves Lily's head in her panel
		List<Marker> before = activity.markers;
		activity.findViewById(R.id.voice_enlarge).performClick();
		// Waits for a new markers list, then checks that the panel still shows blue.
		TestUtil.waitUntil(() -> activity.markers != before);
		assertTrue(TestUtil.shows(activity.photoImage, Color.BLUE));
	}

	@Test
	public void rateAVoiceAndMiaoItsSender() throws Exception {
		MiaoUser friend = signUp("Tom", "M");
		friend.setPushToken("reg-" + friend.getObjectId());
		friend.save();
		MiaoUser stranger = signUp("Ann", "F");
		String sound = TestUtil.upload("v.wav", new byte[44]);
		MapVoice friendVoice = dropVoice(friend, sound, 36.06, 103.83);
		MapVoice strangerVoice = dropVoice(stranger, sound, 36.06, 103.831);
		MiaoUser me = signUp("我", "M");
		AvosService.addFriend(me.getObjectId(), friend.getObjectId());
		TestUtil.logIn(me);
		// Loading friends caches Tom, so his panel offers 喵, while the stranger's offers 加喵友.
		new GetAllFriendsTask(null, null, 0, 100).execute();
		TestUtil.waitUntil(() -> TWUserCenter.getInstance().getUser(friend.getObjectId()) != null);
		MiaoPushService.setSendKey("map-test-key");
		ReceiveMapVoiceActivity activity = openReceive(36.06, 103.83, 2);
		View like = activity.findViewById(R.id.voice_function_like_layout);
		View unlike = activity.findViewById(R.id.voice_function_unlike_layout);
		View miao = activity.findViewById(R.id.voice_function_miao_layout);

		tapMarker(activity, 36.06, 103.83);
		miao.performClick(); // the sender is not known yet: nothing happens
		waitLoaded(activity, "Tom");
		assertEquals("喵", activity.miaoText.getText().toString());
		// Like sets the count to 1 with voice_good_on. Unlike then brings likes back to 0 and
		// counts one unlike, leaving a single rating of -1 stored for Tom's voice.
		like.performClick();
		assertEquals("1", activity.likeText.getText().toString());
		assertEquals(R.drawable.voice_good_on, imageOf(activity, R.id.voice_like_image));
		unlike.performClick();
		assertEquals("0", activity.likeText.getText().toString());
		assertEquals("1", activity.unlikeText.getText().toString());
		assertEquals(R.drawable.voice_bad_on, imageOf(activity, R.id.voice_unlike_image));
		TestUtil.waitUntil(() -> rates(me, friendVoice).equals("[-1]"));

		// Miao on a friend shows the toast and sends a push to his token.
		miao.performClick();
		assertEquals("喵~喵~", ShadowToast.getTextOfLatestToast());
		TestUtil.waitUntil(() -> !Sender.takeHeld(friend.getPushToken()).isEmpty());

		// a like given while the next voice loads rates that voice
		tapMarker(activity, 36.06, 103.831);
		like.performClick();
		waitLoaded(activity, "Ann");
		TestUtil.waitUntil(() -> rates(me, strangerVoice).equals("[1]"));
		assertEquals("[-1]", rates(me, friendVoice));
		// For the stranger, the button reads 加喵友 and opens SearchNewFriendActivity with her
		// mobile.
		assertEquals("加喵友", activity.miaoText.getText().toString());
		miao.performClick();
		assertEquals(stranger.getMobile(), TestUtil.nextStarted(SearchNewFriendActivity.class).getStringExtra("mobile"));
	}

	/** The ratings of the user for the voice in the cloud. */
	private static String rates(MiaoUser user, MapVoice voice) {
		// Each VoiceRate row matching both ids adds its like value, so "[-1]" is one stored unlike
		// and "[]" none.
		List<Object> likes = new ArrayList<Object>();
		for (Map<String, Object> row : AVStore.table("VoiceRate").values())
			if (user.getObjectId().equals(row.get("userid")) && voice.getObjectId().equals(row.get("voiceid")))
				likes.add(row.get("like"));
		return likes.toString();
	}
}
