/*
 * Robolectric tests drive the main tab of MainWorkActivity against the AVStore tables, the push
 * Sender and the local database. Helpers create a user "我" and friends with saved push records,
 * open the activity, wait for FragmentMain.chatConnected, and then read rows of fg_main_list by
 * position. Every wait polls through until, which advances the main looper's clock 10 ms per poll
 * so that posted layout, animation and network callbacks can run. Pushes are seen through
 * Sender.takeHeld, keyed by the friend's push token.
 */
package com.brivorix.miao.ui.tabmain;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVStore;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.avos.avoscloud.im.v2.AVIMTextMessage;
import com.brivorix.miao.AppProcess;
import com.brivorix.miao.R;
import com.brivorix.miao.TestUtil;
import com.brivorix.miao.avos.AvosService;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.avos.model.PushTypeSendType;
import com.brivorix.miao.avos.model.UserSound;
import com.brivorix.miao.db.DBServices;
import com.brivorix.miao.mipush.MiaoPushService;
import com.brivorix.miao.services.FileServices;
import com.brivorix.miao.ui.MainWorkActivity;
import com.brivorix.miao.ui.tabfriend.AddNewFriendActivity;
import com.brivorix.miao.usercenter.TWUserCenter;
import com.brivorix.miao.util.SoftinfoUtil;
import com.xiaomi.xmpush.server.Message;
import com.xiaomi.xmpush.server.Sender;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FragmentMainTest {

	@Rule
	public final AppProcess process = new AppProcess();

	/**
	 * Me, created by the first logIn and reused by every later friend call; setting it back to
	 * null makes the next logIn sign up a new "我".
	 */
	private MiaoUser me;
	/**
	 * Both are set by open; list is fg_main_list, whose child views are read by position.
	 */
	private MainWorkActivity activity;
	private ListView list;

	/**
	 * Signs "我" up only when me is null, then logs that user in, so calling it again just restores
	 * my session.
	 */
	private void logIn() throws Exception {
		if (me == null)
			me = TestUtil.signUp("我");
		TestUtil.logIn(me);
	}

	/** A friend (with a push id when pushable) who miao'd me count times, last at time. */
	private MiaoUser friend(String nick, boolean pushable, String time, int count, String signature) throws Exception {
		MiaoUser friend = TestUtil.signUp(nick);
		// Only pushable friends get a token, "reg-" plus their username. sentTo polls for messages
		// under that token, and a tap on a row without one ends in the no-notification toast.
		if (pushable)
			friend.setPushToken("reg-" + friend.getUsername());
		friend.setSignature(signature);
		friend.save();
		// logIn runs before addFriend and again after it, so the caching and the push records that
		// follow are done with me logged in.
		logIn();
		AvosService.addFriend(me.getObjectId(), friend.getObjectId());
		logIn();
		// Saving the friend into TWUserCenter gives the list a local user row for the name and
		// signature.
		TWUserCenter.getInstance().saveUser(friend, 2);
		// One push record per miao, all at the same time. The row's info text shows this count, so
		// count 2 reads "2". Count 0 saves no record, so time may then be null.
		for (int i = 0; i < count; i++)
			DBServices.savePushRecord(friend.getObjectId(), 1, -1, time, nick, null, null, signature, false, false);
		return friend;
	}

	private void open() {
		// setup() takes the activity through create, start and resume before the wait begins.
		activity = Robolectric.buildActivity(MainWorkActivity.class).setup().get();
		// chatConnected is a static flag on FragmentMain, so every test starts with the chat
		// connection up.
		until(() -> FragmentMain.chatConnected);
		list = (ListView) activity.findViewById(R.id.fg_main_list);
	}

	/**
	 * Both readers use getChildAt, which holds only the laid-out child views, so position 0 is the
	 * top row only while the list is not scrolled.
	 */
	private String text(int position, int id) {
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}

	private int visibility(int position, int id) {
		return list.getChildAt(position).findViewById(id).getVisibility();
	}

	/**
	 * Advances the main looper's clock by millis and runs each task that falls due in that time,
	 * which drives posted delays and animations.
	 */
	private static void idle(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Waits as TestUtil.waitUntil does, letting the clock run for the list's layout passes. */
	private static void until(BooleanSupplier condition) {
		// TestUtil.waitUntil decides how often and how long to poll; each poll here first lets 10
		// ms of looper time pass.
		TestUtil.waitUntil(() -> {
			idle(10);
			return condition.getAsBoolean();
		});
	}

	private static List<Message> sentTo(MiaoUser friend) {
		// The lambda cannot assign a local, so a one-element array keeps the batch it read; the
		// poll that finds a non-empty list stores it, and that batch is returned.
		final List<Message>[] sent = new List[1];
		until(() -> !(sent[0] = Sender.takeHeld(friend.getPushToken())).isEmpty());
		return sent[0];
	}

	/** Swipes the row left, then taps the right end of the row, where the menu shows. */
	private void swipeAndTapMenu(int position) {
		// Lets pending layout settle so that the row's top and height are real.
		idle(100);
		View row = list.getChildAt(position);
		// Starts 10 px inside the right edge at the row's vertical middle. With a 480 px list that
		// is x 470, and the 20 moves of 20 px end at x 70.
		float x = list.getWidth() - 10, y = row.getTop() + row.getHeight() / 2;
		TestUtil.touch(list, MotionEvent.ACTION_DOWN, x, y);
		for (int dx = 20; dx <= 400; dx += 20)
			TestUtil.touch(list, MotionEvent.ACTION_MOVE, x - dx, y);
		TestUtil.touch(list, MotionEvent.ACTION_UP, x - 400, y);
		// Half a second of looper time lets the row settle open before the tap at the starting
		// point.
		idle(500);
		TestUtil.touch(list, MotionEvent.ACTION_DOWN, x, y);
		TestUtil.touch(list, MotionEvent.ACTION_UP, x, y);
		idle(500);
	}

	private DialogFourSquare longPress(int position) {
		// Calls the long-click listener directly, with the row position as both position and id,
		// then takes the dialog shown last; the cast fails if that handler showed any other
		// dialog.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
		return (DialogFourSquare) ShadowDialog.getLatestDialog();
	}

	@Test
	public void listShowsMiaosNewestFirstAndRefreshes() throws Exception {
		String now = SoftinfoUtil.getCurrentTime();
		// 小黑's miao is at the current time and 小花's is in 2020, so 小黑 is row 0 even though 小花 has
		// more miaos.
		MiaoUser older = friend("小花", false, "2020-01-02 10:00:00", 2, "爱喵");
		MiaoUser black = friend("小黑", false, now, 1, null);
		// Giving 小黑 an uploaded head and caching her again makes row 0 load a photo over the
		// default one.
		black.setHeadImgUrl(TestUtil.upload("head.png", new byte[] { 1, 2, 3 }));
		TWUserCenter.getInstance().saveUser(black, 2);
		open();
		assertEquals(2, list.getCount());
		ImageView photo = (ImageView) list.getChildAt(0).findViewById(R.id.photo);
		// The photo counts as loaded once its drawable no longer comes from default_photo.
		until(() -> shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.default_photo);
		// the photo's load thread ends once its work is done
		until(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> Arrays.toString(t.getStackTrace()).contains("SyncImageLoader")));
		assertEquals("小黑", text(0, R.id.name));
		assertEquals("1", text(0, R.id.info));
		// Today's time shows as HH:mm:ss, the part of "yyyy-MM-dd HH:mm:ss" from index 11 on; the
		// 2020 time shows as month and day.
		assertEquals(now.substring(11), text(0, R.id.time));
		assertEquals(View.VISIBLE, visibility(0, R.id.red_point));
		assertEquals("小花", text(1, R.id.name));
		assertEquals("2", text(1, R.id.info));
		assertEquals("01-02", text(1, R.id.time));
		assertEquals("爱喵", text(1, R.id.signature));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.nofriend_layout).getVisibility());

		// a new miao from the older friend, a second later, is dispatched to the list
		until(() -> !SoftinfoUtil.getCurrentTime().equals(now));
		DBServices.savePushRecord(older.getObjectId(), 1, -1, SoftinfoUtil.getCurrentTime(), null, null, null, null, false, true);
		until(() -> "小花".equals(text(0, R.id.name)));
		assertEquals("3", text(0, R.id.info));

		// a miao recorded while another tab shows appears when this tab is selected again
		activity.selectTab(1);
		DBServices.savePushRecord(older.getObjectId(), 1, -1, SoftinfoUtil.getCurrentTime(), null, null, null, null, false, false);
		activity.selectTab(0);
		// The count rises from 3 to 4 only after the tab is selected again.
		until(() -> "4".equals(text(0, R.id.info)));
	}

	@Test
	public void rowsOfStrangersAndOfOtherDaysShow() throws Exception {
		Calendar monthAgo = Calendar.getInstance();
		monthAgo.add(Calendar.MONTH, -1);
		// A time one month back, in the same format as the push times.
		String then = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(monthAgo.getTime());
		friend("小花", false, then, 1, null);
		// a miao from someone not among my friends (no local user row)
		MiaoUser stranger = TestUtil.signUp("路人");
		DBServices.savePushRecord(stranger.getObjectId(), 1, -1, SoftinfoUtil.getCurrentTime(), "路人", null, null, null, false, false);
		open();
		assertEquals("路人", text(0, R.id.name));
		String year = SoftinfoUtil.getCurrentTime().substring(0, 4);
		// The expected time is the full stamp when then falls in the current year, and its month
		// and day otherwise; for 2020-01-02 10:00:00, substring(5, 10) gives 01-02.
		assertEquals(then.startsWith(year) ? then : then.substring(5, 10), text(1, R.id.time));
		// The stranger's row is on top with the current time. Tapping it ends in the
		// no-notification toast, since the stranger has no push token.
		list.performItemClick(list.getChildAt(0), 0, 0);
		until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("对方可能在系统中没有开启通知"));
	}

	@Test
	public void emptyListOffersToAddFriends() throws Exception {
		logIn();
		open();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.nofriend_layout).getVisibility());
		View button = activity.findViewById(R.id.nofriend_imagebutton);
		assertEquals(View.VISIBLE, button.getVisibility());
		// The add-friend button starts AddNewFriendActivity, which nextStarted checks.
		button.performClick();
		TestUtil.nextStarted(AddNewFriendActivity.class);

		// with a friend but no miao yet, the panel only says so
		me = null;
		// With me null, friend signs up a fresh "我" whose only friend has no push record; with
		// count 0 the null time is never used.
		friend("小花", false, null, 0, null);
		open();
		until(() -> ((TextView) activity.findViewById(R.id.main_nofriend_info_textview)).getText().toString()
				.equals(activity.getString(R.string.main_nomiao_info)));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.nofriend_imagebutton).getVisibility());
	}

	@Test
	public void tapSendsMiaoMovesRowToTopOrTellsOfNoPushId() throws Exception {
		// 小黑's 2020-01-03 miao is newer than 小花's, so 小花 starts as row 1; only 小花 gets a push
		// token.
		friend("小黑", false, "2020-01-03 10:00:00", 1, null);
		MiaoUser flower = friend("小花", true, "2020-01-02 10:00:00", 2, null);
		open();
		assertEquals("小花", text(1, R.id.name));
		// The send key is set before the tap that sends the push.
		MiaoPushService.setSendKey("key");
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals("收到我的喵", sentTo(flower).get(0).getDescription());
		// the end of the row's progress animation saves the time and rebuilds the list
		idle(1000);
		until(() -> "小花".equals(text(0, R.id.name)));
		// After my miao, 小花 moves to row 0 with no red point, and the row's view type is CHAT.
		assertEquals(View.INVISIBLE, visibility(0, R.id.red_point));
		assertEquals(FragmentMain.MainItemType.CHAT.ordinal(), list.getAdapter().getItemViewType(0));

		// 小黑 has no push id
		list.performItemClick(list.getChildAt(1), 1, 1);
		until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("对方可能在系统中没有开启通知"));
	}

	@Test
	public void longPressOffersSoundsRecordingDeleteAndCancel() throws Exception {
		MiaoUser flower = friend("小花", true, SoftinfoUtil.getCurrentTime(), 1, null);
		open();
		MiaoPushService.setSendKey("key");
		DialogFourSquare dialog = longPress(0);
		// A friend with no recorded sound shows the miao mark and hides the custom mark.
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.miao_point).getVisibility());
		assertEquals(View.INVISIBLE, dialog.findViewById(R.id.custom_point).getVisibility());
		dialog.findViewById(R.id.four_square_miao_layout).performClick();
		assertFalse(dialog.isShowing());
		// The plain miao square closes the dialog and sends an empty installid.
		assertEquals("", sentTo(flower).get(0).getExtra().get("installid"));

		// record a voice for her: it is saved as her sound and sent
		longPress(0).findViewById(R.id.four_square_record_layout).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_onrecord_show).getVisibility());
		// TestUtil.record presses the record image and records into miaovoice.spx in
		// FileServices.cacheDir; 确定 then confirms it.
		TestUtil.record(activity.findViewById(R.id.layout_before_record_imageview), new File(FileServices.cacheDir, "miaovoice.spx"));
		TestUtil.clickText(activity, "确定");
		String installId = sentTo(flower).get(0).getExtra().get("installid");
		// Once the recording is saved, her push type's object id is the installid that is sent,
		// and its send type is PushTypeSendTypeConsumer.
		assertEquals(TWUserCenter.getInstance().getPushType(flower.getObjectId()).getObjectId(), installId);
		assertEquals(PushTypeSendType.PushTypeSendTypeConsumer, TWUserCenter.getInstance().getPushType(flower.getObjectId()).getSendType());

		dialog = longPress(0);
		// With her sound saved, the custom mark shows and the custom square sends the same
		// installid.
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.custom_point).getVisibility());
		dialog.findViewById(R.id.four_square_custom_layout).performClick();
		assertEquals(installId, sentTo(flower).get(0).getExtra().get("installid"));

		dialog = longPress(0);
		// Cancel only closes the dialog; delete removes the row and her push records, which leaves
		// the push list empty.
		dialog.findViewById(R.id.four_square_cancel).performClick();
		assertFalse(dialog.isShowing());
		longPress(0).findViewById(R.id.four_square_delete_layout).performClick();
		until(() -> list.getCount() == 0);
		assertTrue(DBServices.getPushList().isEmpty());
	}

	@Test
	public void recordingThatFailsToSaveIsToldAndNotSent() throws Exception {
		MiaoUser flower = friend("小花", true, SoftinfoUtil.getCurrentTime(), 1, null);
		open();
		MiaoPushService.setSendKey("key");
		longPress(0).findViewById(R.id.four_square_record_layout).performClick();
		File voice = new File(FileServices.cacheDir, "miaovoice.spx");
		TestUtil.record(activity.findViewById(R.id.layout_before_record_imageview), voice);
		// the recording is gone when it is confirmed, so it cannot be uploaded
		voice.delete();
		TestUtil.clickText(activity, "确定");
		// The failure shows the wrong_operation toast, and no message is held for her token.
		until(() -> activity.getString(R.string.wrong_operation).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(Sender.takeHeld(flower.getPushToken()).isEmpty());
	}

	@Test
	public void pushListIsEmptyWhenNoUserIsLoggedIn() throws Exception {
		// With no logIn, the push list is empty.
		assertTrue(DBServices.getPushList().isEmpty());
	}

	@Test
	public void swipedChatButtonOpensChatOnlyAfterMutualMiao() throws Exception {
		MiaoUser flower = friend("小花", false, SoftinfoUtil.getCurrentTime(), 1, null);
		// This second record for 小花, with arguments unlike those friend saves, is what sets her
		// apart from 小黑, whose chat button at first gives the mutual-miao toast.
		DBServices.savePushRecord(flower.getObjectId(), 0, 2, SoftinfoUtil.getCurrentTime(), null, null, null, null, true, false);
		MiaoUser black = friend("小黑", false, "2020-01-02 10:00:00", 1, null);
		open();
		// 小黑's 2020 row sits as row 1, under 小花's current one.
		swipeAndTapMenu(1);
		assertEquals("喵～，只有相互喵后才能私聊", ShadowToast.getTextOfLatestToast());
		// he uses an iPhone, with which chat is off
		MainWorkActivity.supportIosChat = "NO";
		// With 小黑's local row saved this way, a record like 小花's, and supportIosChat set to NO,
		// his chat button now gives the iOS toast.
		DBServices.saveLocalUser(null, null, -1, null, null, null, black.getObjectId(), -1, null, null, null, null, -1, null, 1, null, null);
		DBServices.savePushRecord(black.getObjectId(), 0, 2, "2020-01-02 10:00:00", null, null, null, null, true, true);
		swipeAndTapMenu(1);
		assertEquals("IOS暂不支持，敬请期待～", ShadowToast.getTextOfLatestToast());
		swipeAndTapMenu(0);
		// 小花's chat button opens ChatRoomActivity with a convid extra.
		assertNotNull(TestUtil.nextStarted(ChatRoomActivity.class).getStringExtra("convid"));
	}

	@Test
	public void chatShowsAndSendsMessagesAndNotifies() throws Exception {
		MiaoUser flower = friend("小花", false, SoftinfoUtil.getCurrentTime(), 1, null);
		DBServices.savePushRecord(flower.getObjectId(), 0, 2, SoftinfoUtil.getCurrentTime(), null, null, null, null, true, false);
		open();
		// Waits for 小花 to be cached; before any chat message, her row has no red point.
		until(() -> TWUserCenter.getInstance().getUser(flower.getObjectId()) != null);
		assertEquals(View.INVISIBLE, visibility(0, R.id.red_point));

		// she writes to me
		AVIMClient.getInstance(flower.getObjectId()).open(new AVIMClientCallback() {
			@Override
			public void done(AVIMClient client, AVException e) {
				client.createConversation(Arrays.asList(me.getObjectId()), new AVIMConversationCreatedCallback() {
					@Override
					public void done(AVIMConversation conv, AVException e) {
						AVIMTextMessage message = new AVIMTextMessage();
						message.setText("在吗");
						conv.sendMessage(message, null);
					}
				});
			}
		});
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The message raises notification 1, whose tap intent targets MainWorkActivity, and then
		// shows the row's red point.
		until(() -> shadowOf(nm).getNotification(1) != null);
		Notification notice = shadowOf(nm).getNotification(1);
		assertEquals("小花和你私聊啦～", notice.tickerText.toString());
		assertEquals(MainWorkActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
		until(() -> visibility(0, R.id.red_point) == View.VISIBLE);

		swipeAndTapMenu(0);
		// The started intent is replayed to build the chat room, so the room gets the same convid.
		ChatRoomActivity room = Robolectric.buildActivity(ChatRoomActivity.class, TestUtil.nextStarted(ChatRoomActivity.class)).setup().get();
		ListView messages = (ListView) room.findViewById(R.id.chat_room_list);
		until(() -> messages.getCount() == 1);
		EditText edit = (EditText) room.findViewById(R.id.chat_room_edittext);
		// The blank text is sent first. The list reaching 2 (the received message plus 在的) and
		// exactly 2 stored messages for the convid show that the blank one was not sent.
		edit.setText("  ");
		TestUtil.clickText(room, "发送");
		edit.setText("在的");
		TestUtil.clickText(room, "发送");
		until(() -> messages.getCount() == 2);
		assertEquals(2, AVStore.table("_Message").values().stream().filter(m -> m.get("convId").equals(
				room.getIntent().getStringExtra("convid"))).count());
	}

	@Test
	public void serviceAccountIsAddedAndAnswersWithItsVoice() throws Exception {
		MiaoUser service = TestUtil.signUp("喵客服");
		// Renaming the account to FragmentMain.serviceUserId makes it the service account; the
		// finally block removes its _User row at the end.
		AVStore.table("_User").get(service.getObjectId()).put("username", FragmentMain.serviceUserId);
		try {
			final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
			// Each player the app creates is recorded, and each source is given 100 ms of media
			// info so that players can prepare.
			ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
			logIn();
			open();
			// Only "我" and the service account exist, so the single row is the service account,
			// with view type ADMIN.
			until(() -> list.getChildCount() == 1);
			assertEquals("喵客服", text(0, R.id.name));
			assertEquals(FragmentMain.MainItemType.ADMIN.ordinal(), list.getAdapter().getItemViewType(0));
			// Creating a player from R.raw.miao here captures the bundled sound's DataSource,
			// which the tap's player is compared with.
			MediaPlayer.create(activity, R.raw.miao);
			DataSource miao = players.remove(0).getDataSource();
			list.performItemClick(list.getChildAt(0), 0, 0);
			until(() -> !players.isEmpty());
			assertEquals(miao, players.remove(0).getDataSource());

			// with a voice of its own, it answers with that voice or the bundled one, at random
			String url = TestUtil.upload("voice.spx", new byte[] { 1, 2, 3 });
			UserSound sound = new UserSound();
			sound.put("sendUserId", service.getObjectId());
			sound.put("soundIndex", 1);
			sound.put("soundUrl", url);
			sound.save();
			// The voice is expected at the local path that FileServices.getVoicePath builds from
			// the service account and the url.
			DataSource voice = DataSource.toDataSource(FileServices.getVoicePath(service.getObjectId(), url));
			// Up to 10 rounds. Each round clears the players, lets a second pass, taps the row and
			// checks that the new player uses the voice or the bundled sound. The loop stops once
			// the voice plays, and the assert after it fails if ten rounds never played it.
			for (int i = 0; i < 10 && !voice.equals(players.isEmpty() ? null : players.get(0).getDataSource()); i++) {
				players.clear();
				idle(1000);
				list.performItemClick(list.getChildAt(0), 0, 0);
				until(() -> !players.isEmpty());
				assertTrue(players.get(0).getDataSource().equals(voice) || players.get(0).getDataSource().equals(miao));
			}
			assertEquals(voice, players.get(0).getDataSource());
		} finally {
			AVStore.table("_User").remove(service.getObjectId());
		}
	}
}
