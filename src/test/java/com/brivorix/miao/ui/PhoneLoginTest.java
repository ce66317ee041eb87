/*
 * Tests phone login through PhoneNumLoginActivity and automatic login through OpenPageActivity,
 * both against cloud users. newUser signs up a phone user and logs it out again, and logIn types
 * the phone and password and presses confirm. Success is read from the started intent, the toast,
 * stored user info, the start mark and the current AVUser. Failures are read from the toast, a
 * re-enabled button and the absence of any started activity.
 */
package com.brivorix.miao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.avos.avoscloud.AVUser;
import com.brivorix.miao.AppProcess;
import com.brivorix.miao.R;
import com.brivorix.miao.StartMark;
import com.brivorix.miao.StartMarkEnum;
import com.brivorix.miao.TestUtil;
import com.brivorix.miao.db.DBServices;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhoneLoginTest {

	@Rule
	public final AppProcess process = new AppProcess();

	/** A phone user of the cloud, logged out again; returns the phone. */
	public static String newUser() throws Exception {
		// Logging out leaves the cloud user in place but no session, so each test starts logged
		// out.
		String phone = TestUtil.signUp("小喵").getUsername();
		AVUser.logOut();
		return phone;
	}

	/**
	 * Types both fields, then clicks confirm without waiting; callers wait for the result
	 * themselves.
	 */
	private static void logIn(PhoneNumLoginActivity login, String phone, String password) {
		TestUtil.type(login, R.id.loginphonenum_edittext, phone);
		TestUtil.type(login, R.id.confirmloginpassword_edittext, password);
		login.findViewById(R.id.button_confirm).performClick();
	}

	@Test
	public void logInWithPhoneAndPassword() throws Exception {
		String phone = newUser();
		// Adds a pending register record for this phone; a successful login leaves the count at 0.
		DBServices.addRegister(phone);
		PhoneNumLoginActivity login = Robolectric.buildActivity(PhoneNumLoginActivity.class).setup().get();
		logIn(login, phone, TestUtil.PASSWORD);

		TestUtil.nextStarted(MainWorkActivity.class);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals(2, TestUtil.userInfo().getInt("status", 0));
		assertEquals(phone, TestUtil.userInfo().getString("username", null));
		assertEquals(TestUtil.PASSWORD, TestUtil.userInfo().getString("password", null));
		assertEquals(StartMarkEnum.Login, StartMark.getStartMark());
		assertEquals(phone, AVUser.getCurrentUser().getUsername());
		assertEquals(0, DBServices.getRegisterCount());
	}

	@Test
	public void loginTellsWhatIsWrong() throws Exception {
		String phone = newUser();
		PhoneNumLoginActivity login = Robolectric.buildActivity(PhoneNumLoginActivity.class).setup().get();
		// Each row is phone, password and expected toast. The third row swaps the leading digit
		// for 2 to break the format, the fifth uses a phone never registered, and the last adds a
		// digit to the password.
		String[][] cases = { { "", "", login.getString(R.string.null_login_all) },
				{ "", TestUtil.PASSWORD, login.getString(R.string.null_phonenum) },
				{ "2" + phone.substring(1), TestUtil.PASSWORD, login.getString(R.string.invalid_phonenum) },
				{ phone, "", login.getString(R.string.null_password) },
				{ TestUtil.newPhone(), TestUtil.PASSWORD, "喵，该手机号没有注册哦~~" },
				{ phone, TestUtil.PASSWORD + "4", "喵，用户名密码错误哦~~" } };
		for (String[] c : cases) {
			// Reset so the wait below ends only on this row's toast, not on the previous row's.
			ShadowToast.reset();
			logIn(login, c[0], c[1]);
			TestUtil.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
			// After every failure the confirm button is enabled again, so the next row can click
			// it.
			assertTrue(login.findViewById(R.id.button_confirm).isEnabled());
		}
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(AVUser.getCurrentUser());
	}

	@Test
	public void nextStartLogsInAutomaticallyUnlessThePasswordNoLongerWorks() throws Exception {
		String phone = newUser();
		// Seeds the start mark and the stored credentials a successful login leaves, so
		// OpenPageActivity logs in on its own.
		StartMark.writeStartMark(StartMarkEnum.Login);
		TestUtil.userInfo().edit().putInt("status", 2).putString("username", phone).putString("password", TestUtil.PASSWORD).commit();
		Robolectric.buildActivity(OpenPageActivity.class).setup();
		TestUtil.nextStarted(MainWorkActivity.class);
		assertEquals(phone, AVUser.getCurrentUser().getUsername());

		// A stored password that no longer matches sends the next start to the phone login screen
		// and resets status and start mark to logged out.
		TestUtil.userInfo().edit().putString("password", "old").commit();
		Robolectric.buildActivity(OpenPageActivity.class).setup();
		TestUtil.nextStarted(PhoneNumLoginActivity.class);
		assertEquals(1, TestUtil.userInfo().getInt("status", 0));
		assertEquals(StartMarkEnum.NotLogin, StartMark.getStartMark());
	}
}
