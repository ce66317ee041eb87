/*
 * Exercises the friends features end to end under Robolectric. These are the friend list and its
 * pinyin index, the friend page with its cloud refresh, remark and custom-sound screens, search by
 * phone, the address-book screen, and the user query in AvosService. The static helpers build the
 * shared setup. signUp gives a user a full profile and a red head, and login links friends in the
 * cloud, logs me in and writes the friends to the local store. openDetail, openRow and returnTo
 * move between a page and the screens it starts for a result, handing results back by hand. Checks
 * then read the cloud through AVQuery, the local store through localFriend, and the screen through
 * text and the list helpers.
 */
package com.brivorix.miao.ui.tabfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.inputmethod.EditorInfo;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVQuery;
import com.brivorix.miao.AppProcess;
import com.brivorix.miao.R;
import com.brivorix.miao.TestUtil;
import com.brivorix.miao.avos.AvosService;
import com.brivorix.miao.avos.model.DeviceType;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.avos.model.PushType;
import com.brivorix.miao.avos.model.PushTypeSendType;
import com.brivorix.miao.db.DBServices;
import com.brivorix.miao.mipush.MiaoPushService;
import com.brivorix.miao.model.LocalMiaoUser;
import com.brivorix.miao.model.MiaoHomeUser;
import com.brivorix.miao.model.MiaoUserStatus;
import com.brivorix.miao.services.FileServices;
import com.brivorix.miao.ui.MainWorkActivity;
import com.brivorix.miao.ui.MiaoUICallBack;
import com.brivorix.miao.ui.NewStringEditorActivity;
import com.brivorix.miao.usercenter.TWUserCenter;
import com.brivorix.miao.util.SoftinfoUtil;
import com.xiaomi.xmpush.server.Sender;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FriendsTabTest {

	@Rule
	public final AppProcess process = new AppProcess();

	/** Signs up a user in the cloud stand-in with a full profile and a red head picture. */
	static MiaoUser signUp(String nickname) throws Exception {
		MiaoUser user = TestUtil.signUp(nickname);
		// The nickname's pinyin is saved because the friend list sorts and letter-indexes by it:
		// 李四 is indexed under L and 张三 under Z.
		user.setNickNamePinyin(SoftinfoUtil.toPinyin(nickname));
		user.setSex("F");
		user.setZone("上海市 徐汇区");
		user.setSignature(nickname + "的签名");
		user.setHeadImgUrl(redPhoto());
		user.save();
		return user;
	}

	static String redPhoto() throws Exception {
		// Uploads a PNG filled with red and returns its URL. A test knows a head came from here
		// when the view shows red.
		return TestUtil.upload("red.png", TestUtil.png(Color.RED));
	}

	/** Logs me in with the given friends linked in the cloud and, as the home tab loads them, in the local store. */
	static MiaoUser login(MiaoUser... friends) throws Exception {
		MiaoUser me = signUp("我");
		for (MiaoUser friend : friends) {
			AvosService.addFriend(me.getObjectId(), friend.getObjectId());
		}
		TestUtil.logIn(me);
		// The friends are written straight to the local store, so tests need not wait for the home
		// tab to load them. The 2 is passed through unchanged.
		TWUserCenter.getInstance().saveUsers(Arrays.asList(friends), 2);
		return me;
	}

	/** The friend's page as the friends list opens it, from the friend's row in the local store. */
	static FriendDetailActivity openDetail(MiaoUser friend) throws Exception {
		// Extras are copied from the local row, not from the cloud user. A test can therefore
		// change the cloud profile after login and watch the page bring it up to date. The pt
		// extra stays empty.
		LocalMiaoUser user = localFriend(friend);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FriendDetailActivity.class);
		intent.putExtra("friendid", user.getObjectId());
		intent.putExtra("nickname", user.getNickname());
		intent.putExtra("signature", user.getSignature());
		intent.putExtra("headimage", user.getAvatarUrl());
		intent.putExtra("sex", user.getSex());
		intent.putExtra("zone", user.getZone());
		intent.putExtra("username", user.getName());
		intent.putExtra("devicetype", user.getDeviceType());
		intent.putExtra("pt", "");
		return buildActivity(FriendDetailActivity.class, intent).setup().get();
	}

	/** Clicks the row holding the view and opens the screen the page started for a result. */
	static <T extends Activity> T openRow(Activity page, int id, Class<T> screen) {
		((View) page.findViewById(id).getParent()).performClick();
		// The click above goes to the view's parent, the row itself. The intent it started for a
		// result must name the expected screen, and that same intent is used to build it.
		ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		return buildActivity(screen, started.intent).setup().get();
	}

	/** Hands the finished screen's result back to the page. */
	static void returnTo(Activity page, Activity screen) {
		// The screen must already be finishing. Its result code and data are delivered to the
		// page's onActivityResult through the shadow, because the two activities were built
		// separately.
		assertTrue(screen.isFinishing());
		shadowOf(page).receiveResult(new Intent(page, screen.getClass()), shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
	}

	/**
	 * Returns the first PushType from me to the friend. get(0) throws if there is none. Any
	 * failure is rethrown as an AssertionError, so callers need not handle checked exceptions.
	 */
	static PushType cloudPushType(MiaoUser me, MiaoUser friend) {
		try {
			AVQuery<PushType> query = new AVQuery<PushType>("PushType");
			query.whereEqualTo("sendUserId", me.getObjectId());
			query.whereEqualTo("receiveUserId", friend.getObjectId());
			return query.find().get(0);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static LocalMiaoUser localFriend(MiaoUser friend) throws Exception {
		// Returns the friend's row from the local users, matched by object id, or null if it is
		// not stored.
		return TWUserCenter.getInstance().loadLocalUsers(false).stream()
				.filter(user -> user.getObjectId().equals(friend.getObjectId())).findFirst().orElse(null);
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static ListView laidOut(ListView list) {
		// Measures and lays the list out at 720x1280 so it creates its child rows; without a
		// layout pass getChildCount stays 0. Calling it inside a wait re-lays the list out on
		// every poll, so new data is picked up.
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 1280);
		return list;
	}

	static Object soundRow(RecordVoiceActivity sounds, int row, String key) {
		// Each sound row is a HashMap. A "selected" value of "1" marks the chosen sound.
		return ((HashMap<?, ?>) ((ListView) sounds.findViewById(R.id.record_list)).getAdapter().getItem(row)).get(key);
	}

	@Test
	public void friendListShowsFriendsByPinyinAndOpensTheirScreens() throws Exception {
		MiaoUser zhang = signUp("张三");
		MiaoUser li = signUp("李四");
		login(zhang, li);
		MainWorkActivity main = buildActivity(MainWorkActivity.class).setup().get();
		main.selectTab(1);
		FragmentFriend fragment = (FragmentFriend) main.getCurrentFragment();
		ListView list = (ListView) fragment.getView().findViewById(R.id.friend_list);
		// The list has three rows: the new-friends entry first, then the friends by pinyin letter.
		// That puts 李四 (L) before 张三 (Z), and the entry row has no letter.
		TestUtil.waitUntil(() -> laidOut(list).getChildCount() == 3);
		String[][] shown = { { "新的喵友", "" }, { "李四", "L" }, { "张三", "Z" } };
		for (int i = 0; i < 3; i++) {
			assertEquals(shown[i][0], text(list.getChildAt(i), R.id.name));
			assertEquals(shown[i][1], text(list.getChildAt(i), R.id.alpha));
		}
		// Heads load after the rows appear. Row 2 is 张三, whose head is red.
		TestUtil.waitUntil(() -> TestUtil.shows((ImageView) list.getChildAt(2).findViewById(R.id.photo), Color.RED));

		// Row 0 opens friend search. Row 2 opens the friend page with 张三's fields in the extras,
		// and no other activity may be started.
		list.performItemClick(list.getChildAt(0), 0, -1);
		TestUtil.nextStarted(SearchFriendActivity.class);
		list.performItemClick(list.getChildAt(2), 2, 1);
		Intent detail = TestUtil.nextStarted(FriendDetailActivity.class);
		assertEquals(zhang.getObjectId(), detail.getStringExtra("friendid"));
		assertEquals("张三", detail.getStringExtra("nickname"));
		assertEquals(zhang.getUsername(), detail.getStringExtra("username"));
		assertEquals("上海市 徐汇区", detail.getStringExtra("zone"));
		assertNull(shadowOf(main).getNextStartedActivity());

		// the next account on this phone sees its own friends on the page next to home, not the cached ones
		TWUserCenter.getInstance().logout(main);
		// A new user with no friends logs in on the same phone. The friends fragment of the new
		// main screen must hold only the new-friends row.
		login();
		main = buildActivity(MainWorkActivity.class).setup().get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.main_viewpager);
		FragmentFriend next = (FragmentFriend) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1);
		assertEquals(1, ((ListView) next.getView().findViewById(R.id.friend_list)).getAdapter().getCount());
	}

	@Test
	public void friendListSearchRestoresAllFriendsAndHeadsStayOnTheirRows() throws Exception {
		MiaoUser zhang = signUp("张三");
		MiaoUser li = signUp("李四");
		// 李四 has no head picture, so a row showing him must not show one.
		li.put("headImgUrl", null);
		li.save();
		login(li);
		MainWorkActivity main = buildActivity(MainWorkActivity.class).setup().get();
		main.selectTab(1);
		FragmentFriend fragment = (FragmentFriend) main.getCurrentFragment();
		ListView list = (ListView) fragment.getView().findViewById(R.id.friend_list);
		FriendListAdapter adapter = (FriendListAdapter) list.getAdapter();
		// a new friend's row is reused for 李四, who has no head, while the new head still loads
		TWUserCenter.getInstance().saveUsers(Arrays.asList(zhang), 2);
		fragment.onRefresh(null);
		// The view built for position 2 (张三, whose head starts loading) is reused for position 1
		// (李四). Once 张三's bitmap is cached and the main looper has run, the reused view must not
		// show the red head.
		View row = adapter.getView(2, null, list);
		adapter.getView(1, row, list);
		TestUtil.waitUntil(() -> TWUserCenter.getInstance().getImageLoader().getCachedBitmap(zhang.getHeadImgUrl()) != null);
		// The short sleep gives a delivery posted after the cache fill time to reach the main
		// looper before it is idled.
		Thread.sleep(50);
		shadowOf(main.getMainLooper()).idle();
		assertFalse(TestUtil.shows((ImageView) row.findViewById(R.id.photo), Color.RED));

		// a search narrows the rows and the letter index; clearing it brings every friend back
		adapter.getFilter().filter("张");
		// Filtering by 张 leaves 2 rows, and the letter map then holds Z at 0 and no L. An empty
		// filter gives 3 rows back, with L at 0 again.
		TestUtil.waitUntil(() -> adapter.getCount() == 2);
		assertEquals(Integer.valueOf(0), adapter.getLetterPositions().get("Z"));
		assertNull(adapter.getLetterPositions().get("L"));
		adapter.getFilter().filter("");
		TestUtil.waitUntil(() -> adapter.getCount() == 3);
		assertEquals(Integer.valueOf(0), adapter.getLetterPositions().get("L"));
	}

	@Test
	public void friendPageShowsTheCloudProfileAndSendsAMiao() throws Exception {
		MiaoUser zhang = signUp("张三");
		// The push token and Android device type make this friend a push target for the miao
		// button below.
		zhang.setPushToken("reg-" + zhang.getUsername());
		zhang.setDeviceType(DeviceType.Android);
		zhang.save();
		login(zhang);
		// These are changed in the cloud after login, so the local row still holds the old
		// nickname and sex. The page must fetch and show the new ones and write the nickname back
		// to the local store.
		zhang.setNickName("张三丰");
		zhang.setSex("M");
		zhang.save();
		FriendDetailActivity page = openDetail(zhang);
		assertEquals("张三的签名", text(page, R.id.friend_signature_edit));
		assertEquals("上海市 徐汇区", text(page, R.id.aera_textview));
		TestUtil.waitUntil(() -> "张三丰".equals(text(page, R.id.friend_detail_name_textview)));
		assertEquals("张三丰", localFriend(zhang).getNickname());
		ImageView sex = (ImageView) page.findViewById(R.id.image_sex);
		// Sex M shows the boy drawable as the image, with no background.
		assertEquals(R.drawable.boy_1, shadowOf(sex.getDrawable()).getCreatedFromResId());
		assertNull(sex.getBackground());
		ImageView head = (ImageView) page.findViewById(R.id.headicon_photo);
		TestUtil.waitUntil(() -> TestUtil.shows(head, Color.RED));

		// Tapping the head opens the big-photo dialog with the same red picture. Tapping the photo
		// closes the dialog.
		head.performClick();
		Dialog big = ShadowDialog.getLatestDialog();
		assertTrue(big instanceof DialogBigPhoto && big.isShowing());
		ImageView photo = (ImageView) big.findViewById(R.id.big_photo_imageview);
		assertTrue(TestUtil.shows(photo, Color.RED));
		photo.performClick();
		assertFalse(big.isShowing());

		// With a send key set, the button sends exactly one push held under the friend's token,
		// finishes the page and adds the friend to the push list.
		MiaoPushService.setSendKey("key");
		TestUtil.clickText(page, "喵一下");
		TestUtil.waitUntil(page::isFinishing);
		assertEquals(1, Sender.takeHeld("reg-" + zhang.getUsername()).size());
		assertEquals(zhang.getObjectId(), DBServices.getPushList().get(0).get("friendId"));
	}

	@Test
	public void remarkIsSavedInTheCloudAndLocallyAndShown() throws Exception {
		MiaoUser zhang = signUp("张三");
		MiaoUser me = login(zhang);
		FriendDetailActivity page = openDetail(zhang);
		// The remark row opens the string editor. After its result is handed back, the remark must
		// show on the page, in the cloud PushType and in the local row.
		NewStringEditorActivity editor = openRow(page, R.id.friend_remark_edit, NewStringEditorActivity.class);
		TestUtil.type(editor, R.id.content_get_word_edittext, "老张");
		editor.findViewById(R.id.confirm_button).performClick();
		TestUtil.waitUntil(editor::isFinishing);
		returnTo(page, editor);
		assertEquals("老张", text(page, R.id.friend_remark_edit));
		assertEquals("老张", cloudPushType(me, zhang).getRemark());
		assertEquals("老张", localFriend(zhang).getRemark());
	}

	@Test
	public void customSoundIsRecordedUploadedAndShownOnTheFriendPage() throws Exception {
		MiaoUser zhang = signUp("张三");
		MiaoUser me = login(zhang);
		FriendDetailActivity page = openDetail(zhang);
		RecordVoiceActivity sounds = openRow(page, R.id.friend_voice_edit, RecordVoiceActivity.class);
		// Row 0 is the default sound and starts selected. Choosing row 1, the custom sound, only
		// shows a toast while nothing has been recorded.
		assertEquals("喵", soundRow(sounds, 0, "name"));
		assertEquals("1", soundRow(sounds, 0, "selected"));
		((ListView) sounds.findViewById(R.id.record_list)).performItemClick(null, 1, 1);
		assertEquals("喵~，您还没有给张三录制个性语音呢，请录制吧~~", ShadowToast.getTextOfLatestToast());
		sounds.OnAfterRecordConfirmButtonClick(null); // a failed upload (nothing recorded yet) keeps the choice
		TestUtil.waitUntil(() -> "操作失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1", soundRow(sounds, 0, "selected"));

		TestUtil.clickText(sounds, "录制自定义语音");
		assertEquals(View.VISIBLE, sounds.findViewById(R.id.layout_onrecord_show).getVisibility());
		// TestUtil.record presses the mic with the given file. Afterwards the after-record panel
		// must be shown.
		TestUtil.record(sounds.findViewById(R.id.layout_before_record_imageview), new File(RecordVoiceActivity.tempFilePath));
		assertEquals(View.VISIBLE, sounds.findViewById(R.id.layout_after_record).getVisibility());
		TestUtil.clickText(sounds, "确定");
		// Confirming uploads the recording and selects row 1. It also saves a PushType with the
		// custom send type whose sound file is stored under the friend's id.
		TestUtil.waitUntil(() -> "1".equals(soundRow(sounds, 1, "selected")));
		PushType saved = cloudPushType(me, zhang);
		assertEquals(PushTypeSendType.PushTypeSendTypeConsumer, saved.getSendType());
		assertTrue(new File(FileServices.getVoicePath(zhang.getObjectId(), saved.getSoundUrl())).exists());

		sounds.onBackPressed();
		// Going back returns sendType 2 for the custom choice, and the page then labels the sound
		// as custom.
		assertEquals(2, shadowOf(sounds).getResultIntent().getIntExtra("sendType", 0));
		returnTo(page, sounds);
		assertEquals("自定义", text(page, R.id.friend_voice_edit));

		RecordVoiceActivity again = openRow(page, R.id.friend_voice_edit, RecordVoiceActivity.class);
		((ListView) again.findViewById(R.id.record_list)).performItemClick(null, 0, 0);
		TestUtil.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing()); // the wait dialog of the save
		// Picking row 0 again sets the cloud send type to the first default, and the page shows
		// the default name. The display name stays the nickname because no remark was set.
		assertEquals(PushTypeSendType.PushTypeSendTypeDefult1, cloudPushType(me, zhang).getSendType());
		TestUtil.clickText(again, "返回");
		returnTo(page, again);
		assertEquals("喵", text(page, R.id.friend_voice_edit));
		zhang.setPushType(cloudPushType(me, zhang));
		assertEquals("张三", zhang.getDisplayName());
	}

	@Test
	public void aRecordingWhoseGestureTheSystemCancelsStopsAndCanBeListenedTo() throws Exception {
		MiaoUser zhang = signUp("张三");
		login(zhang);
		RecordVoiceActivity sounds = openRow(openDetail(zhang), R.id.friend_voice_edit, RecordVoiceActivity.class);
		TestUtil.clickText(sounds, "录制自定义语音");
		View mic = sounds.findViewById(R.id.layout_before_record_imageview);
		File file = new File(RecordVoiceActivity.tempFilePath);
		// The file is deleted first, so the length check below sees only this recording.
		file.delete();
		TestUtil.touch(mic, MotionEvent.ACTION_DOWN, 1, 1);
		// Advancing the main looper 600 ms, then waiting for more than 1000 bytes, ensures
		// recording is under way before the cancel. A cancelled gesture must still end in the
		// after-record panel.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		TestUtil.waitUntil(() -> file.length() > 1000);
		TestUtil.touch(mic, MotionEvent.ACTION_CANCEL, 1, 1);
		assertEquals(View.VISIBLE, sounds.findViewById(R.id.layout_after_record).getVisibility());
	}

	@Test
	public void friendPageTakesCloudChangesToAProfileWithMissingFields() throws Exception {
		MiaoUser li = signUp("李四");
		// Sex, signature and head are cleared before login, so the local row lacks them. A custom
		// PushType and a head added afterwards must still reach the page, with no toast, and the
		// custom sound row must show as selected.
		li.put("sex", null);
		li.put("signature", null);
		li.put("headImgUrl", null);
		li.save();
		MiaoUser me = login(li);
		PushType custom = new PushType();
		custom.setSendUserId(me.getObjectId());
		custom.setReceiveUserId(li.getObjectId());
		custom.setSendType(PushTypeSendType.PushTypeSendTypeConsumer);
		custom.setSoundUrl(redPhoto());
		custom.save();
		li.setHeadImgUrl(redPhoto());
		li.save();
		FriendDetailActivity page = openDetail(li);
		ImageView head = (ImageView) page.findViewById(R.id.headicon_photo);
		TestUtil.waitUntil(() -> TestUtil.shows(head, Color.RED));
		assertNull(ShadowToast.getLatestToast());
		RecordVoiceActivity sounds = openRow(page, R.id.friend_voice_edit, RecordVoiceActivity.class);
		assertEquals("1", soundRow(sounds, 1, "selected"));
	}

	/**
	 * Opens the results screen for a number and waits until it shows rows or the nobody panel.
	 */
	static SearchNewFriendActivity searchResults(String mobile) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchNewFriendActivity.class).putExtra("mobile", mobile);
		SearchNewFriendActivity results = buildActivity(SearchNewFriendActivity.class, intent).setup().get();
		ListView rows = (ListView) results.findViewById(R.id.detail_friendlist);
		TestUtil.waitUntil(() -> rows.getAdapter().getCount() > 0
				|| results.findViewById(R.id.nofriendinfo_friendlist).getVisibility() == View.VISIBLE);
		return results;
	}

	static List<MiaoUser> cloudFriends(MiaoUser user) throws Exception {
		// Reads a user's friends relation from the cloud. The tests use it to check that adding
		// someone also puts me among their friends.
		return MiaoUser.getQuery(MiaoUser.class).get(user.getObjectId()).getRelation("friends").getQuery(MiaoUser.class).find();
	}

	@Test
	public void searchByPhoneFindsAUserAndAddsHim() throws Exception {
		MiaoUser wang = signUp("王五");
		MiaoUser me = login();
		SearchFriendActivity search = buildActivity(SearchFriendActivity.class).setup().get();
		// An empty number and a too-short one are refused with toasts, both from the button and
		// from the keyboard's search action.
		TestUtil.clickText(search, "查找");
		assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
		EditText phone = (EditText) search.findViewById(R.id.phonenum_edittext);
		phone.setText("1391234");
		phone.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());
		phone.setText(wang.getMobile());
		TestUtil.clickText(search, "查找");
		Intent found = TestUtil.nextStarted(SearchNewFriendActivity.class);

		SearchNewFriendActivity results = buildActivity(SearchNewFriendActivity.class, found).setup().get();
		ListView rows = (ListView) results.findViewById(R.id.detail_friendlist);
		TestUtil.waitUntil(() -> rows.getAdapter().getCount() == 1);
		Bundle row = (Bundle) rows.getAdapter().getItem(0);
		assertEquals("王五", row.getString("name"));
		// isAdded is "0" for someone who is not yet a friend. The click adds him, finishes the
		// screen and sets "1" in that same Bundle.
		assertEquals("0", row.getString("isAdded"));
		rows.performItemClick(null, 0, 0);
		TestUtil.waitUntil(results::isFinishing);
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		assertEquals("1", row.getString("isAdded"));
		assertEquals("王五", localFriend(wang).getNickname());
		assertEquals(wang.getObjectId(), DBServices.getPushList().get(0).get("friendId"));
		assertEquals(me.getObjectId(), cloudFriends(wang).get(0).getObjectId());
	}

	@Test
	public void searchResultsTellMeFriendsAndNobodyApart() throws Exception {
		MiaoUser zhang = signUp("张三");
		MiaoUser me = login(zhang);
		// isAdded "2" marks my own number and "1" an existing friend. Clicking either row only
		// shows a toast and keeps the screen open.
		String[][] cases = { { me.getMobile(), "2", "不能加自己哦~~" }, { zhang.getMobile(), "1", "已添加该好友了" } };
		for (String[] found : cases) {
			SearchNewFriendActivity results = searchResults(found[0]);
			ListView rows = (ListView) results.findViewById(R.id.detail_friendlist);
			assertEquals(found[1], ((Bundle) rows.getAdapter().getItem(0)).getString("isAdded"));
			rows.performItemClick(null, 0, 0);
			assertEquals(found[2], ShadowToast.getTextOfLatestToast());
			assertFalse(results.isFinishing());
		}
		// An unregistered number shows the nobody panel.
		SearchNewFriendActivity results = searchResults("13000000000");
		assertEquals(View.VISIBLE, results.findViewById(R.id.nofriendinfo_friendlist).getVisibility());
	}

	@Test
	public void userQueryByIdAnswersOnceAndWithoutKeyOnlyFails() throws Exception {
		MiaoUser zhang = signUp("张三");
		List<Message> answers = new ArrayList<Message>();
		// Collects every message the callback receives, so the test can count the answers.
		MiaoUICallBack back = new MiaoUICallBack(RuntimeEnvironment.getApplication()) {
			@Override
			public void handleMessage(Message msg) {
				answers.add(msg);
			}
		};
		// An empty bundle must answer with what -1. An object id must answer with 0 and a one-item
		// list holding that user. The final size of 2 shows that each call answers exactly once.
		AvosService.queryUsers(null, new Bundle(), back);
		Bundle byId = new Bundle();
		byId.putString("objectId", zhang.getObjectId());
		AvosService.queryUsers(null, byId, back);
		TestUtil.waitUntil(() -> answers.size() >= 2);
		assertEquals(-1, answers.get(0).what);
		assertEquals(0, answers.get(1).what);
		List<?> found = (List<?>) answers.get(1).obj;
		assertEquals(zhang.getObjectId(), ((MiaoUser) found.get(0)).getObjectId());
		assertEquals(1, found.size());
		assertEquals(2, answers.size());
	}

	/** The phone's address book as ContactUtil reads it: rows of name and number. */
	public static class AddressBook extends ContentProvider {
		/**
		 * These are the rows the provider returns, and a test sets them before registering the
		 * provider. Empty by default.
		 */
		static String[][] contacts = {};

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Columns follow the caller's projection. Each row fills the first two with name and
			// number and the rest with 0, so addRow throws unless the projection has exactly four
			// columns.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (String[] contact : contacts) {
				cursor.addRow(new Object[] { contact[0], contact[1], 0, 0 });
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) { return null; }
		@Override
		public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void addressBookShowsContactsByStateAndAddsOrInvites() throws Exception {
		MiaoUser zhang = signUp("张三");
		MiaoUser wang = signUp("王五");
		MiaoUser me = login(zhang);
		// Numbers come with and without +86 and dashes, and one of them is my own. My own number
		// is left out of the list, which leaves three rows.
		AddressBook.contacts = new String[][] { { "老张", zhang.getMobile() }, { "钱七", "+86 130-0000-0001" },
				{ "老王", "+86 " + wang.getMobile() }, { "我", me.getMobile() } };
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		AddNewFriendActivity book = buildActivity(AddNewFriendActivity.class).setup().get();
		ListView rows = (ListView) book.findViewById(R.id.contact_list);
		// Waits until the rows are laid out and row 0's registered status has come back. The rows
		// are then ordered add, invite, already added.
		TestUtil.waitUntil(() -> laidOut(rows).getChildCount() == 3
				&& ((MiaoHomeUser) rows.getAdapter().getItem(0)).getStatus() == MiaoUserStatus.REGISTERED);
		String[][] shown = { { "老王", "添加" }, { "钱七", "邀请" }, { "老张", "已添加" } };
		for (int i = 0; i < 3; i++) {
			assertEquals(shown[i][0], text(rows.getChildAt(i), R.id.name));
			assertEquals(shown[i][1], text(rows.getChildAt(i), R.id.added_state));
		}

		// The added friend's row only shows a toast. The unregistered contact opens an SMS to the
		// number 13000000001. The registered one is added both locally and in the cloud.
		rows.performItemClick(rows.getChildAt(2), 2, 2);
		assertEquals("已添加该好友了", ShadowToast.getTextOfLatestToast());
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		Intent sms = shadowOf(book).getNextStartedActivity();
		assertEquals("smsto:13000000001", sms.getDataString());
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		TestUtil.waitUntil(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(MiaoUserStatus.ADDED, ((MiaoHomeUser) rows.getAdapter().getItem(0)).getStatus());
		assertEquals("王五", localFriend(wang).getNickname());
		assertEquals(me.getObjectId(), cloudFriends(wang).get(0).getObjectId());
	}

	@Test
	public void smsInvitationOpensTheSmsScreenWithTheText() {
		// The SMS invite opens SENDTO with an empty smsto: address and the share text as sms_body.
		SearchFriendActivity search = buildActivity(SearchFriendActivity.class).setup().get();
		TestUtil.clickText(search, "短信");
		Intent sms = shadowOf(search).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		assertEquals(search.getString(R.string.share_friend_by_sms), sms.getStringExtra("sms_body"));
	}
}
