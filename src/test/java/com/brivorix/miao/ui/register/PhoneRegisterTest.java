/*
 * Runs phone-number sign-up, forgotten-password recovery and the SMS-code request limit end to end
 * across their step screens, under Robolectric and the AppProcess rule. Each flow builds one
 * step's activity, fills its fields through TestUtil and clicks its button by text. The next step
 * is then built from the intent that step started. At the end the test checks the cloud user
 * record, the current user, the saved login info and the register count kept in DBServices. The
 * private helpers fill a code screen, wait for a given toast after an action, and walk the
 * head-picture dialog through album or camera.
 */
package com.brivorix.miao.ui.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.avos.avoscloud.AVUser;
import com.brivorix.miao.AppProcess;
import com.brivorix.miao.R;
import com.brivorix.miao.StartMark;
import com.brivorix.miao.StartMarkEnum;
import com.brivorix.miao.TestUtil;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.db.DBServices;
import com.brivorix.miao.ui.MainWorkActivity;
import com.brivorix.miao.ui.OpenPageActivity;
import com.brivorix.miao.ui.PhoneLoginTest;
import com.brivorix.miao.ui.PhoneNumLoginActivity;
import com.brivorix.miao.ui.capture.MediaScanProvider;
import com.brivorix.miao.usercenter.TWUserCenter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class PhoneRegisterTest {

	@Rule
	public final AppProcess process = new AppProcess();

	/**
	 * Types all three fields of a code screen in order, so a case that passes empty strings still
	 * sets every field.
	 */
	private static void fillCodeStep(Activity activity, String code, String password, String again) {
		TestUtil.type(activity, R.id.checkcode_edittext, code);
		TestUtil.type(activity, R.id.password_edittext, password);
		TestUtil.type(activity, R.id.confirmloginpassword_edittext, again);
	}

	/**
	 * Resetting the toast shadow before the action means a toast with the same text from an
	 * earlier step cannot pass. The wait also covers a toast that appears only after a background
	 * callback.
	 */
	private static void expectToast(Runnable action, String text) {
		ShadowToast.reset();
		action.run();
		TestUtil.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Opens the head-picture dialog and presses the album or camera button. It then writes a
	 * square PNG of the given size to where the result will point, hands the result back, and
	 * returns the bitmap now shown in the head view. The bitmap's width tells which picture was
	 * taken up.
	 */
	private static Bitmap chooseAvatar(RegistFinishActivity finish, int button, int size) throws Exception {
		finish.findViewById(R.id.headicon_photo).performClick();
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		Intent request = shadowOf(finish).getNextStartedActivityForResult().intent;
		// The picker intent is also queued on the application. Clearing that queue keeps it away
		// from the later nextStarted checks.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// For the camera, the picture goes to the file the request named in EXTRA_OUTPUT. For the
		// album, the test picks its own cache file and returns its Uri as the result data.
		Uri uri = button == R.id.choose_picture_camera ? (Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)
				: Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.png"));
		assertEquals(button == R.id.choose_picture_camera ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_PICK, request.getAction());
		try (FileOutputStream out = new FileOutputStream(uri.getPath())) {
			Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// A camera result carries no data intent, while an album result carries the picked Uri, as
		// each action returns in practice.
		shadowOf(finish).receiveResult(request, Activity.RESULT_OK, button == R.id.choose_picture_camera ? null : new Intent().setData(uri));
		return ((BitmapDrawable) ((ImageView) finish.findViewById(R.id.headicon_photo)).getDrawable()).getBitmap();
	}

	@Test
	public void registerWithPhoneNumberAndAvatar() throws Exception {
		String phone = TestUtil.newPhone();
		PhoneRegistStepOneActivity one = Robolectric.buildActivity(PhoneRegistStepOneActivity.class).setup().get();
		TestUtil.type(one, R.id.phonenum_editText, phone);
		TestUtil.clickText(one, "下一步");
		Intent toTwo = TestUtil.nextStarted(PhoneRegistStepTwoActivity.class);

		PhoneRegistStepTwoActivity two = Robolectric.buildActivity(PhoneRegistStepTwoActivity.class, toTwo).setup().get();
		// The code is fetched for this number by TestUtil.smsCode. Requesting it leaves one
		// register entry, which a finished sign-up clears back to 0 at the end.
		fillCodeStep(two, TestUtil.smsCode(phone, true), "miao123", "miao123");
		assertEquals(1, DBServices.getRegisterCount());
		TestUtil.clickText(two, "下一步");
		Intent toFinish = TestUtil.nextStarted(RegistFinishActivity.class);

		RegistFinishActivity finish = Robolectric.buildActivity(RegistFinishActivity.class, toFinish).setup().get();
		TestUtil.type(finish, R.id.nickname_edittext, "小喵");
		// This must be registered before the camera choice below; see MediaScanProvider.
		Robolectric.setupContentProvider(MediaScanProvider.class, "media");
		finish.findViewById(R.id.sex_photo_girl).performClick();
		// The album picture is 20 px and the camera picture is 30 px. The later choice replaces
		// the earlier one, which is why the uploaded head checked at the end is 30 px wide.
		assertEquals(20, chooseAvatar(finish, R.id.choose_picture_album, 20).getWidth());
		assertEquals(30, chooseAvatar(finish, R.id.choose_picture_camera, 30).getWidth());
		TestUtil.clickText(finish, "完成注册");

		TestUtil.nextStarted(MainWorkActivity.class);
		// After success the main screen opens, and step one is started again with CLEAR_TOP, which
		// removes the sign-up screens above it. The next line checks that nothing else was
		// started.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, TestUtil.nextStarted(PhoneRegistStepOneActivity.class).getFlags());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertTrue(finish.isFinishing());
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		MiaoUser user = MiaoUser.getQuery(MiaoUser.class).whereEqualTo("username", phone).find().get(0);
		assertEquals("小喵", user.getNickName());
		assertEquals("F", user.getSex());
		assertEquals(0, user.getLoginType());
		assertEquals(phone, user.getMobile());
		assertEquals(phone, user.getMobilePhoneNumber());
		assertEquals(30, BitmapFactory.decodeStream(new URL(user.getHeadImgUrl()).openStream()).getWidth());
		assertEquals(user.getObjectId(), TWUserCenter.getInstance().getCurrentUser().getObjectId());
		// The saved login info must hold status 2 together with the phone number and the password
		// typed at step two.
		assertEquals(2, TestUtil.userInfo().getInt("status", 0));
		assertEquals(phone, TestUtil.userInfo().getString("username", null));
		assertEquals("miao123", TestUtil.userInfo().getString("password", null));
		assertEquals(0, DBServices.getRegisterCount());
	}

	@Test
	public void registrationRefusesWhatIsWrong() throws Exception {
		// This number is already registered by PhoneLoginTest.newUser, so step one must refuse it
		// as taken.
		String taken = PhoneLoginTest.newUser();
		PhoneRegistStepOneActivity one = Robolectric.buildActivity(PhoneRegistStepOneActivity.class).setup().get();
		// Step one refuses an empty number, a malformed one (1234) and a taken one, each with its
		// own message. The taken message has the number formatted into it.
		expectToast(() -> TestUtil.clickText(one, "下一步"), one.getString(R.string.null_phonenum));
		TestUtil.type(one, R.id.phonenum_editText, "1234");
		expectToast(() -> TestUtil.clickText(one, "下一步"), one.getString(R.string.invalid_phonenum));
		TestUtil.type(one, R.id.phonenum_editText, taken);
		expectToast(() -> TestUtil.clickText(one, "下一步"), one.getString(R.string.exist_phonenum, taken));

		String phone = TestUtil.newPhone();
		// Step two is built directly with the extras step one would pass, so the code checks run
		// on a fresh screen.
		Intent toTwo = new Intent().putExtra("phonenumber", phone).putExtra("username", phone);
		PhoneRegistStepTwoActivity two = Robolectric.buildActivity(PhoneRegistStepTwoActivity.class, toTwo).setup().get();
		String code = TestUtil.smsCode(phone, true);
		// Each case is code, password, confirmation, expected toast. The last case needs a wrong
		// code: it uses 000001 when the real code is 000000 and 000000 otherwise, so it can never
		// match.
		String[][] cases = { { "", "", "", two.getString(R.string.null_all) },
				{ "", "miao123", "miao123", two.getString(R.string.null_checkcode) },
				{ code, "miao123", "", two.getString(R.string.null_password) },
				{ code, "miao123", "miao124", two.getString(R.string.inconsistent_password) },
				{ code.equals("000000") ? "000001" : "000000", "miao123", "miao123", "手机验证码失败，请重新发送验证码" } };
		for (String[] c : cases) {
			fillCodeStep(two, c[0], c[1], c[2]);
			expectToast(() -> TestUtil.clickText(two, "下一步"), c[3]);
		}

		// a sign-up the cloud refuses (the number was taken meanwhile) opens nothing and logs no one in
		Intent toFinish = new Intent().putExtra("loginType", 0).putExtra("phonenumber", taken).putExtra("username", taken)
				.putExtra("password", "miao123");
		RegistFinishActivity finish = Robolectric.buildActivity(RegistFinishActivity.class, toFinish).setup().get();
		// An empty nickname is refused first.
		expectToast(() -> TestUtil.clickText(finish, "完成注册"), finish.getString(R.string.null_nickname));
		TestUtil.type(finish, R.id.nickname_edittext, "小喵");
		// The cloud refuses the sign-up because the number is taken. After the failure toast there
		// is no current user, no status in the login info and no started screen.
		expectToast(() -> TestUtil.clickText(finish, "完成注册"), finish.getString(R.string.wrong_operation));
		assertNull(TWUserCenter.getInstance().getCurrentUser());
		assertFalse(TestUtil.userInfo().contains("status"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void forgotPasswordSetsANewOneThatLogsIn() throws Exception {
		String phone = PhoneLoginTest.newUser();
		GetPasswordOneActivity one = Robolectric.buildActivity(GetPasswordOneActivity.class).setup().get();
		String unknown = TestUtil.newPhone();
		TestUtil.type(one, R.id.phonenum_editText, unknown);
		// Recovery step one refuses an unregistered number with a message naming it, then accepts
		// the registered one.
		expectToast(() -> TestUtil.clickText(one, "下一步"), one.getString(R.string.not_exist_phonenum, unknown));
		TestUtil.type(one, R.id.phonenum_editText, phone);
		TestUtil.clickText(one, "下一步");
		Intent toTwo = TestUtil.nextStarted(GetPasswordTwoActivity.class);

		GetPasswordTwoActivity two = Robolectric.buildActivity(GetPasswordTwoActivity.class, toTwo).setup().get();
		fillCodeStep(two, TestUtil.smsCode(phone, true), "miao456", "miao456");
		assertEquals(1, DBServices.getRegisterCount());
		// Confirming the new password logs the user in: main opens, the start mark becomes Login
		// and the register count drops back to 0.
		TestUtil.clickText(two, "确定");
		TestUtil.nextStarted(MainWorkActivity.class);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals(StartMarkEnum.Login, StartMark.getStartMark());
		assertEquals(phone, AVUser.getCurrentUser().getUsername());
		assertEquals(0, DBServices.getRegisterCount());

		AVUser.logOut();
		// After logging out, the new password alone is typed on the password login screen, and
		// confirming it must reach main.
		PhoneNumLoginActivity login = Robolectric.buildActivity(PhoneNumLoginActivity.class).setup().get();
		TestUtil.type(login, R.id.confirmloginpassword_edittext, "miao456");
		login.findViewById(R.id.button_confirm).performClick();
		TestUtil.nextStarted(MainWorkActivity.class);

		AVUser.logOut();
		// After another logout, a start through the splash screen must still reach main and end
		// with the same user logged in.
		Robolectric.buildActivity(OpenPageActivity.class).setup();
		TestUtil.nextStarted(MainWorkActivity.class);
		assertEquals(phone, AVUser.getCurrentUser().getUsername());
	}

	@Test
	public void aResetCodeTheCloudRefusesIsNotReportedAsSent() throws Exception {
		// No user holds this fresh number, so the cloud refuses to send a reset code. The resend
		// button becoming enabled marks the end of the attempt.
		Intent toTwo = new Intent().putExtra("phonenumber", TestUtil.newPhone());
		GetPasswordTwoActivity two = Robolectric.buildActivity(GetPasswordTwoActivity.class, toTwo).setup().get();
		TestUtil.waitUntil(() -> two.findViewById(R.id.button_repeat).isEnabled());
		assertEquals("发送手机验证码失败，请重试", ShadowToast.getTextOfLatestToast());
		// Only the failure toast may appear, never the success toast.
		assertFalse(ShadowToast.showedToast("发送验证码成功"));
	}

	@Test
	public void smsCodesStopAfterTenRequests() throws Exception {
		String phone = TestUtil.newPhone();
		TWUserCenter.getInstance().setCurrentUser(TestUtil.signUp("小喵"));
		// Ten register entries for the number, plus the bind screen's own request, bring the count
		// to 11, which is past the limit.
		for (int i = 0; i < 10; i++)
			DBServices.addRegister(phone);
		Intent withPhone = new Intent().putExtra("phonenumber", phone).putExtra("loginType", "qq");
		Robolectric.buildActivity(BindStepTwoActivity.class, withPhone).setup();
		TestUtil.smsCode(phone, true);
		// Waits for the bind screen's request to add the eleventh entry before the other screens
		// are opened.
		TestUtil.waitUntil(() -> {
			try {
				return DBServices.getRegisterCount() == 11;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		ShadowLog.clear();

		// Past the limit, every first-step screen keeps its confirm button disabled, even though
		// the phone extra is present.
		for (Class<? extends Activity> screen : new Class[] { PhoneRegistStepOneActivity.class, GetPasswordOneActivity.class,
				BindStepOneActivity.class }) {
			Activity activity = Robolectric.buildActivity(screen, withPhone).setup().get();
			assertFalse(activity.findViewById(R.id.button_confirm).isEnabled());
		}
		// Every code screen disables both confirm and resend.
		for (Class<? extends Activity> screen : new Class[] { PhoneRegistStepTwoActivity.class, GetPasswordTwoActivity.class,
				BindStepTwoActivity.class }) {
			Activity activity = Robolectric.buildActivity(screen, withPhone).setup().get();
			assertFalse(activity.findViewById(R.id.button_confirm).isEnabled());
			assertFalse(activity.findViewById(R.id.button_repeat).isEnabled());
		}
		// No code is issued for the number any more.
		assertNull(TestUtil.smsCode(phone, false));
	}
}
