/*
 * Exercises the me tab under Robolectric: most tests sign up and log in a user, build the main
 * screen, select tab 3, click views by id and then check both the tab's widgets and the user row
 * read back from the cloud. Screens the tab starts are not run automatically, so the helpers take
 * the next started intent, build that activity from it, and hand a finished activity's result back
 * with receiveResult, one hop at a time in the order the screens were opened. Cloud saves happen
 * in the background, so cloud values are polled with waitUntil rather than asserted at once.
 */
package com.brivorix.miao.ui.tabme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVStore;
import com.avos.avoscloud.AVUser;
import com.brivorix.miao.AppProcess;
import com.brivorix.miao.R;
import com.brivorix.miao.StartMark;
import com.brivorix.miao.StartMarkEnum;
import com.brivorix.miao.TestUtil;
import com.brivorix.miao.avos.AvosService;
import com.brivorix.miao.avos.model.MiaoSettings;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.avos.model.PushType;
import com.brivorix.miao.learn.LearnScrollActivity;
import com.brivorix.miao.model.MiaoAera;
import com.brivorix.miao.services.ConfigService;
import com.brivorix.miao.ui.LoginActivity;
import com.brivorix.miao.ui.MainWorkActivity;
import com.brivorix.miao.ui.NewStringEditorActivity;
import com.brivorix.miao.ui.components.DialogQuit;
import com.brivorix.miao.updateapp.DialogCheckVersion;
import com.brivorix.miao.usercenter.TWUserCenter;
import com.brivorix.miao.util.LocalUserSharePreference;
import com.brivorix.miao.util.LocalUserSharePreferenceEnum;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/** The me tab (FragmentMe on page 3 of the main screen) and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class FragmentMeTest {

	/**
	 * Declared as a JUnit rule, so it wraps every test of this class.
	 */
	@Rule
	public final AppProcess process = new AppProcess();

	/** Signs up a user with a red avatar in the cloud, logs in, opens the main screen on the me tab. */
	static MainWorkActivity openMe(String sex) throws Exception {
		// The starting nickname is what the offline test later expects the cloud to still hold
		// while its edit cannot be saved.
		MiaoUser user = TestUtil.signUp("小喵");
		user.setSex(sex);
		user.setZone("北京市 东城区");
		user.setSignature("喵喵喵");
		// The red avatar is what the profile test waits to see, and its URL is the one the avatar
		// test expects to be replaced.
		user.setHeadImgUrl(TestUtil.upload("red.png", TestUtil.png(Color.RED)));
		user.save();
		TestUtil.logIn(user);
		// setup() takes the activity through create, start and resume before the tab is switched.
		MainWorkActivity main = Robolectric.buildActivity(MainWorkActivity.class).setup().get();
		main.selectTab(3);
		return main;
	}

	static FragmentMe me(MainWorkActivity main) {
		// Assumes tab 3 is showing; on any other tab the cast fails.
		return (FragmentMe) main.getCurrentFragment();
	}

	static String text(MainWorkActivity main, int id) {
		return ((TextView) me(main).getView().findViewById(id)).getText().toString();
	}

	static int icon(MainWorkActivity main, int id) {
		// Compares by the resource a drawable was created from, so the sex icons are checked as
		// girl_1 or girl_2, boy_1 or boy_2.
		return shadowOf(((ImageView) me(main).getView().findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static MiaoUser cloudUser() {
		try {
			// Reads the row fresh from the cloud on each call, not the locally cached user, so
			// waitUntil conditions see saves as they land.
			return AvosService.findUserById(TWUserCenter.getInstance().getCurrentUser().getObjectId());
		} catch (AVException e) {
			// Rethrown unchecked so callers, including the lambdas given to waitUntil, need not
			// handle AVException.
			throw new AssertionError(e);
		}
	}

	/** Types into the editor the row opens and confirms; a finished editor's result goes back to the main screen. */
	static NewStringEditorActivity edit(MainWorkActivity main, int row, String input) {
		me(main).getView().findViewById(row).performClick();
		// Takes the editor's start intent off the queue, so the next call sees only later starts.
		Intent started = shadowOf(main).getNextStartedActivity();
		NewStringEditorActivity editor = Robolectric.buildActivity(NewStringEditorActivity.class, started).setup().get();
		TestUtil.type(editor, R.id.content_get_word_edittext, input);
		editor.findViewById(R.id.confirm_button).performClick();
		// The result goes back only when the editor closed; a rejected input leaves it open and
		// the main screen gets nothing.
		if (editor.isFinishing())
			shadowOf(main).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		return editor;
	}

	/** Taps the row with this name in a province or city list. */
	static Intent pick(Activity list, String name) {
		// Province and city lists share this list id, so one helper serves both.
		ListView view = (ListView) list.findViewById(R.id.select_province_list);
		for (int i = 0; i < view.getAdapter().getCount(); i++)
			if (((MiaoAera) view.getAdapter().getItem(i)).getAreaName().equals(name))
				view.performItemClick(null, i, i);
		// For a province this is the city list's intent; a city click finishes its list instead,
		// so the result is null there.
		return shadowOf(list).getNextStartedActivity();
	}

	@Test
	public void showsTheProfileOfTheLoggedInUser() throws Exception {
		MainWorkActivity main = openMe("F");
		assertEquals("小喵", text(main, R.id.friend_remark_edit));
		assertEquals("北京市 东城区", text(main, R.id.aboutme_aera_edit));
		assertEquals("喵喵喵", text(main, R.id.aboutme_signature_edit));
		// Sex "F" shows girl_1 highlighted and boy_2 dimmed; choosing "M" swaps them to girl_2 and
		// boy_1.
		assertEquals(R.drawable.girl_1, icon(main, R.id.sex_photo_girl));
		assertEquals(R.drawable.boy_2, icon(main, R.id.sex_photo_boy));
		ImageView head = (ImageView) me(main).getView().findViewById(R.id.head_image);
		TestUtil.waitUntil(() -> TestUtil.shows(head, Color.RED));
		// Logging in also stores the user's object id in the local preferences.
		assertEquals(TWUserCenter.getInstance().getCurrentUser().getObjectId(),
				new LocalUserSharePreference(main).getString(LocalUserSharePreferenceEnum.OBJECTID));
	}

	@Test
	public void changesNicknameAndSignature() throws Exception {
		MainWorkActivity main = openMe("F");
		NewStringEditorActivity empty = edit(main, R.id.aboutme_nickname_layout, "  ");
		// A blank name of two spaces is rejected: the editor stays open and only a toast appears.
		assertFalse(empty.isFinishing());
		assertEquals("亲，还没有输入名字哦~", ShadowToast.getTextOfLatestToast());

		edit(main, R.id.aboutme_nickname_layout, "大喵");
		assertEquals("大喵", text(main, R.id.friend_remark_edit));
		TestUtil.waitUntil(() -> "大喵".equals(cloudUser().getNickName()));

		edit(main, R.id.aboutme_signature_layout, "今天不喵");
		assertEquals("今天不喵", text(main, R.id.aboutme_signature_edit));
		TestUtil.waitUntil(() -> "今天不喵".equals(cloudUser().getSignature()));
		// the signature is not a friend's remark
		assertEquals(0, AVObject.getQuery(PushType.class).whereEqualTo("remark", "今天不喵").count());
	}

	@Test
	public void changesSexAndArea() throws Exception {
		MainWorkActivity main = openMe("F");
		me(main).getView().findViewById(R.id.sex_photo_boy).performClick();
		assertEquals(R.drawable.boy_1, icon(main, R.id.sex_photo_boy));
		assertEquals(R.drawable.girl_2, icon(main, R.id.sex_photo_girl));
		TestUtil.waitUntil(() -> "M".equals(cloudUser().getSex()));

		me(main).getView().findViewById(R.id.aboutme_area_layout).performClick();
		Intent toProvince = shadowOf(main).getNextStartedActivity();
		// The area screen gets the district part of the zone openMe saved as its CITY extra.
		assertEquals("东城区", toProvince.getStringExtra("CITY"));
		SelectProvinceActivity provinces = Robolectric.buildActivity(SelectProvinceActivity.class, toProvince).setup().get();
		Intent toCity = pick(provinces, "广东省");
		SelectCityActivity cities = Robolectric.buildActivity(SelectCityActivity.class, toCity).setup().get();
		assertTrue(pick(cities, "深圳市") == null && cities.isFinishing());
		// Results travel back one hop at a time: city list to province list, which then finishes,
		// then province list to the main screen, which joins the two names with a space.
		shadowOf(provinces).receiveResult(toCity, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
		assertTrue(provinces.isFinishing());
		shadowOf(main).receiveResult(toProvince, shadowOf(provinces).getResultCode(), shadowOf(provinces).getResultIntent());
		assertEquals("广东省 深圳市", text(main, R.id.aboutme_aera_edit));
		TestUtil.waitUntil(() -> "广东省 深圳市".equals(cloudUser().getZone()));

		// every name of assets/city.json reads whole (the file is decoded in one piece)
		SelectAera aera = SelectAera.getInstance(main);
		// The asset yields 34 top-level entries.
		assertEquals(34, aera.getProvinces().length);
		for (String province : aera.getProvinces())
			assertFalse(province, (province + String.join("", aera.getCities(province))).contains("\uFFFD"));
	}

	@Test
	public void changesAvatarFromTheAlbum() throws Exception {
		MainWorkActivity main = openMe("F");
		// Kept so the wait below can tell when a new upload has replaced the avatar URL.
		String oldUrl = cloudUser().getHeadImgUrl();
		me(main).getView().findViewById(R.id.head_image).performClick();
		// The avatar tap opens a dialog, and its album choice starts an ACTION_PICK intent.
		ShadowDialog.getLatestDialog().findViewById(R.id.choose_picture_album).performClick();
		Intent album = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, album.getAction());
		File picture = new File(main.getCacheDir(), "album.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			out.write(TestUtil.png(Color.BLUE));
		}
		// A blue PNG written to the cache directory is returned as the picked image, as a file Uri
		// with RESULT_OK.
		shadowOf(main).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// The new picture shows at once, before its upload finishes.
		assertTrue(TestUtil.shows((ImageView) me(main).getView().findViewById(R.id.head_image), Color.BLUE));
		TestUtil.waitUntil(() -> !oldUrl.equals(cloudUser().getHeadImgUrl()));
		// The uploaded bytes are fetched from the saved URL and one pixel is decoded to prove the
		// blue image itself was stored.
		byte[] uploaded = new AVFile("a.png", cloudUser().getHeadImgUrl(), null).getData();
		assertEquals(Color.BLUE, BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length).getPixel(1, 1));
	}

	@Test
	public void firstNicknameAndSexReachTheCloud() throws Exception {
		// a user who has neither yet
		TestUtil.logIn(TestUtil.signUp(null));
		MainWorkActivity main = Robolectric.buildActivity(MainWorkActivity.class).setup().get();
		main.selectTab(3);
		// Waits for the first sync to finish, so the edits below are not mixed up with it.
		TestUtil.waitUntil(() -> !new LocalUserSharePreference(main).isDirty());
		edit(main, R.id.aboutme_nickname_layout, "大喵");
		TestUtil.waitUntil(() -> "大喵".equals(cloudUser().getNickName()));
		me(main).getView().findViewById(R.id.sex_photo_girl).performClick();
		TestUtil.waitUntil(() -> "F".equals(cloudUser().getSex()));
	}

	@Test
	public void editsMadeOfflineAreSentOnTheNextRefresh() throws Exception {
		// a user who never chose a sex: the sync must not give her one
		MainWorkActivity main = openMe(null);
		LocalUserSharePreference prefs = new LocalUserSharePreference(main);
		TestUtil.waitUntil(() -> !prefs.isDirty());
		String id = cloudUser().getObjectId();
		// the cloud loses the user's row for a while: saves fail as when it cannot be reached
		Map<String, Object> row = AVStore.table("_User").remove(id);
		edit(main, R.id.aboutme_nickname_layout, "离线喵");
		assertEquals("离线喵", text(main, R.id.friend_remark_edit));
		// The failed save only shows as this log line on the app's tag, so the test waits for it.
		TestUtil.waitUntil(() -> ShadowLog.getLogsForTag("com.brivorix.miao").stream().anyMatch(l -> "Object not found.".equals(l.msg)));
		assertTrue(prefs.isDirty());
		AVStore.table("_User").put(id, row);
		// The cloud still has the old nickname, so nothing was written while the row was gone.
		assertEquals("小喵", cloudUser().getNickName());

		// Leaving the tab and coming back refreshes it, which sends the edits still marked dirty.
		main.selectTab(0);
		main.selectTab(3);
		TestUtil.waitUntil(() -> "离线喵".equals(cloudUser().getNickName()) && !prefs.isDirty());
		// The sync writes only what was edited, so a null sex stays null.
		assertNull(cloudUser().getSex());
	}

	@Test
	public void aboutShowsAgreementTutorialUpdateCheckAndAboutLink() throws Exception {
		MainWorkActivity main = openMe("F");
		me(main).getView().findViewById(R.id.aboutmiao_layout).performClick();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		TestUtil.clickText(about, "用户协议");
		AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
		// The agreement screen loads a fixed address in its web view.
		assertEquals("http://www.app.example/agreement.html", shadowOf(agreement.webView).getLastLoadedUrl());
		TestUtil.clickText(about, "新手引导");
		// The tutorial opens as its own screen.
		TestUtil.nextStarted(LearnScrollActivity.class);
		TestUtil.clickText(about, "检查更新");
		assertTrue(ShadowDialog.getLatestDialog() instanceof DialogCheckVersion);

		// the about link comes from the cloud settings the main screen reads
		MiaoSettings setting = new MiaoSettings();
		setting.put("setting", "aboutlink");
		setting.put("value", "http://about.example/miao");
		setting.save();
		try {
			// A fresh main screen reads the cloud settings into ConfigService, which the download
			// screen then shows.
			Robolectric.buildActivity(MainWorkActivity.class).setup();
			TestUtil.waitUntil(() -> "http://about.example/miao".equals(ConfigService.getInstance().getAboutLink()));
			DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class).setup().get();
			assertEquals("http://about.example/miao", shadowOf(download.webView).getLastLoadedUrl());
		} finally {
			// The setting is removed even on failure, so later tests do not see it.
			AVStore.table("MiaoSettings").remove(setting.getObjectId());
		}
	}

	@Test
	public void logOutAsksFirst() throws Exception {
		MainWorkActivity main = openMe("F");
		Button quit = (Button) me(main).getView().findViewById(R.id.aboutme_quit_button);
		quit.performClick();
		DialogQuit dialog = (DialogQuit) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.quit_dialog_cancel).performClick();
		// Cancel only closes the dialog: the main screen stays and both user references below
		// remain set.
		assertFalse(dialog.isShowing() || main.isFinishing());
		assertTrue(AVUser.getCurrentUser() != null && TWUserCenter.getInstance().getCurrentUser() != null);

		quit.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.quit_dialog_quit).performClick();
		// Confirming opens the login screen, closes the main screen, clears the logged-in user and
		// resets the start mark.
		TestUtil.nextStarted(LoginActivity.class);
		assertTrue(main.isFinishing());
		assertNull(AVUser.getCurrentUser());
		assertEquals(StartMarkEnum.NotLogin, StartMark.getStartMark());
	}
}
