/*
 * Drives QQ and Weibo logins end to end in Robolectric and follows the chain of intents each one
 * starts. Each test sets system properties before logging in. loginWith then presses a button on
 * LoginActivity and builds the auth activity from the intent that press started, and the test
 * follows the intents on through the binding screens. Results are checked on the started intents
 * and extras, the latest toast, the stored user info and the cloud MiaoUser row that cloudUser
 * finds. Ids and phones are made fresh in each test so cloud lookups are tied to that test's
 * login. clearProperties removes the properties after every test, so one test's auth outcome
 * cannot steer the next.
 */
package com.brivorix.miao.qqapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.avos.avoscloud.AVQuery;
import com.brivorix.miao.AppProcess;
import com.brivorix.miao.R;
import com.brivorix.miao.StartMark;
import com.brivorix.miao.StartMarkEnum;
import com.brivorix.miao.TestUtil;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.ui.LoginActivity;
import com.brivorix.miao.ui.MainWorkActivity;
import com.brivorix.miao.ui.OpenPageActivity;
import com.brivorix.miao.ui.register.BindStepOneActivity;
import com.brivorix.miao.ui.register.BindStepTwoActivity;
import com.brivorix.miao.weiboapi.SinaAuthActivity;
import com.tencent.tauth.Tencent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** QQ and Weibo login and the phone binding after it (jobs 1 and 2 of the third-party area). */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyLoginTest {

	@Rule
	public final AppProcess process = new AppProcess();

	/** Logs in through LoginActivity's button and the auth activity; returns what the auth activity opened. */
	public static Intent loginWith(String button, Class<? extends Activity> auth) {
		// The login screen is built fully with setup (create, start, resume, visible) so its
		// buttons can be clicked.
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		TestUtil.clickText(login, button);
		// The intent the button started is handed to the auth activity, so it runs as the app
		// launched it; nextStarted is given the class it expects to find.
		Robolectric.buildActivity(auth, TestUtil.nextStarted(auth)).setup();
		// Passing null takes whatever the auth activity started next, e.g. BindStepOneActivity for
		// a new user or LoginActivity after a cancel.
		return TestUtil.nextStarted(null);
	}

	/**
	 * Finds the cloud user whose column key equals value; with no match get(0) throws
	 * IndexOutOfBoundsException and the test fails there, and with several rows the first is used.
	 */
	private static MiaoUser cloudUser(String key, String value) throws Exception {
		AVQuery<MiaoUser> query = MiaoUser.getQuery(MiaoUser.class);
		query.whereEqualTo(key, value);
		return query.find().get(0);
	}

	@After
	public void clearProperties() {
		// Runs after each test, pass or fail, so an id or result set by one test cannot steer
		// another's auth.
		System.clearProperty("tencent.openid");
		System.clearProperty("tencent.result");
		System.clearProperty("weibo.uid");
		System.clearProperty("weibo.result");
	}

	@Test
	public void qqLoginOfANewUserAsksForAPhoneAndIsKeptForTheNextStart() throws Exception {
		// nanoTime makes the open id new on each run, so the cloud lookups below are tied to this
		// login.
		String openId = "qq" + System.nanoTime();
		System.setProperty("tencent.openid", openId);
		Intent bind = loginWith("QQ登录", QQAuthActivity.class);
		assertEquals(BindStepOneActivity.class.getName(), bind.getComponent().getClassName());
		// The bind screen learns which provider sent it through the loginType extra; the Weibo
		// test expects sina here.
		assertEquals("qq", bind.getStringExtra("loginType"));
		assertEquals(1, cloudUser("QQId", openId).getLoginType());

		// the next start logs in with QQ again
		assertEquals(2, TestUtil.userInfo().getInt("status", 0));
		assertEquals(StartMarkEnum.Login, StartMark.getStartMark());
		Robolectric.buildActivity(OpenPageActivity.class).setup();
		// On start, OpenPageActivity launches QQ auth in sso mode rather than showing the login
		// screen.
		Intent auth = TestUtil.nextStarted(QQAuthActivity.class);
		assertEquals("sso", auth.getStringExtra("type"));
		Robolectric.buildActivity(QQAuthActivity.class, auth).setup();
		// The user still has no phone, so the second login also ends on the bind screen.
		TestUtil.nextStarted(BindStepOneActivity.class);
		// Exactly one row for this open id: logging in again reuses the cloud user instead of
		// creating another.
		assertEquals(1, MiaoUser.getQuery(MiaoUser.class).whereEqualTo("QQId", openId).find().size());
	}

	@Test
	public void weiboLoginBindsAPhoneThenOpensMainWorkAtEachStart() throws Exception {
		String uid = "wb" + System.nanoTime();
		System.setProperty("weibo.uid", uid);
		Intent bind = loginWith("微博登录", SinaAuthActivity.class);
		assertEquals("sina", bind.getStringExtra("loginType"));

		// The bind intent from the login is fed to step one, carrying loginType sina onward.
		BindStepOneActivity one = Robolectric.buildActivity(BindStepOneActivity.class, bind).setup().get();
		String phone = TestUtil.newPhone();
		TestUtil.type(one, R.id.phonenum_editText, phone);
		TestUtil.clickText(one, "下一步");
		// Step two is built from the intent step one started, so it receives the phone typed
		// above.
		BindStepTwoActivity two = Robolectric.buildActivity(BindStepTwoActivity.class, TestUtil.nextStarted(BindStepTwoActivity.class)).setup().get();
		// The code TestUtil reports for this phone is the right one, so confirming succeeds.
		TestUtil.type(two, R.id.checkcode_edittext, TestUtil.smsCode(phone, true));
		TestUtil.clickText(two, "确定");
		Intent auth = TestUtil.nextStarted(SinaAuthActivity.class);
		// After binding, Weibo auth is run again in login mode and this time reaches the main
		// screen.
		assertEquals("login", auth.getStringExtra("type"));
		Robolectric.buildActivity(SinaAuthActivity.class, auth).setup();
		TestUtil.nextStarted(MainWorkActivity.class);
		MiaoUser user = cloudUser("weiboId", uid);
		assertEquals(phone, user.getMobile());
		assertEquals(phone, user.getUsername());
		// The Weibo user ends with the bound phone as both mobile and username, and loginType 3.
		assertEquals(3, user.getLoginType());

		// next start: a bound user goes straight to the main screen
		Robolectric.buildActivity(OpenPageActivity.class).setup();
		// With a phone bound, the auth started from OpenPageActivity leads to MainWorkActivity,
		// not to the bind screens.
		Robolectric.buildActivity(SinaAuthActivity.class, TestUtil.nextStarted(SinaAuthActivity.class)).setup();
		TestUtil.nextStarted(MainWorkActivity.class);
	}

	@Test
	public void bindRejectsEmptyBadTakenNumbersAndWrongCodes() throws Exception {
		System.setProperty("tencent.openid", "qq" + System.nanoTime());
		Intent bind = loginWith("QQ登录", QQAuthActivity.class);
		BindStepOneActivity one = Robolectric.buildActivity(BindStepOneActivity.class, bind).setup().get();
		// Each check reads the latest toast, so every bad input is sent and checked before the
		// next one is typed.
		TestUtil.clickText(one, "下一步");
		assertEquals(one.getString(R.string.null_phonenum), ShadowToast.getTextOfLatestToast());
		// This ten-digit number is expected to fail the format check.
		TestUtil.type(one, R.id.phonenum_editText, "2581234567");
		TestUtil.clickText(one, "下一步");
		assertEquals(one.getString(R.string.invalid_phonenum), ShadowToast.getTextOfLatestToast());

		// a number another user has
		String taken = TestUtil.newPhone();
		MiaoUser other = new MiaoUser();
		other.setUsername(taken);
		other.setMobile(taken);
		other.save();
		TestUtil.type(one, R.id.phonenum_editText, taken);
		TestUtil.clickText(one, "下一步");
		// The taken-number check is asynchronous, so the test waits for the toast that names that
		// number.
		TestUtil.waitUntil(() -> one.getString(R.string.exist_phonenum, taken).equals(ShadowToast.getTextOfLatestToast()));

		String first = TestUtil.newPhone();
		TestUtil.type(one, R.id.phonenum_editText, first);
		TestUtil.clickText(one, "下一步");
		ActivityController<BindStepTwoActivity> two = Robolectric.buildActivity(BindStepTwoActivity.class, TestUtil.nextStarted(BindStepTwoActivity.class)).setup();
		// Picks a code that cannot be right: if the real code is 000000 it types 111111, otherwise
		// 000000.
		TestUtil.type(two.get(), R.id.checkcode_edittext, "000000".equals(TestUtil.smsCode(first, true)) ? "111111" : "000000");
		TestUtil.clickText(two.get(), "确定");
		TestUtil.waitUntil(() -> "手机验证失败，请重新发送验证码".equals(ShadowToast.getTextOfLatestToast()));

		// back to step one with another number: the code goes to it, and it is the number forwarded
		String second = TestUtil.newPhone();
		// Back on step two starts step one again, and the test builds that screen from the started
		// intent.
		TestUtil.clickText(two.get(), "返回");
		Activity oneAgain = Robolectric.buildActivity(BindStepOneActivity.class, TestUtil.nextStarted(BindStepOneActivity.class)).setup().get();
		TestUtil.type(oneAgain, R.id.phonenum_editText, second);
		TestUtil.clickText(oneAgain, "下一步");
		// The existing step-two instance gets the new intent through pause, newIntent and resume,
		// so this checks that a reused screen takes the new number instead of keeping the first.
		two.pause().newIntent(TestUtil.nextStarted(BindStepTwoActivity.class)).resume();
		TestUtil.type(two.get(), R.id.checkcode_edittext, TestUtil.smsCode(second, true));
		TestUtil.clickText(two.get(), "确定");
		Intent auth = TestUtil.nextStarted(QQAuthActivity.class);
		// The auth intent must carry the second number under both extras, not the first number
		// whose code failed.
		assertEquals(second, auth.getStringExtra("phonenumber"));
		assertEquals(second, auth.getStringExtra("mobile"));

		// leaving the bind screens logs out, QQ included
		assertTrue(Tencent.a("QQ_APP_ID", one).a());
		// The QQ result is asserted before and after this Back press, and user info status must
		// then be 1 rather than the 2 a login stores.
		one.onBackPressed();
		TestUtil.nextStarted(LoginActivity.class);
		assertFalse(Tencent.a("QQ_APP_ID", one).a());
		assertEquals(1, TestUtil.userInfo().getInt("status", 0));
	}

	@Test
	public void cancelledOrFailedAuthorisationReturnsToLogin() {
		System.setProperty("tencent.openid", "qq" + System.nanoTime());
		// A cancel result sends the auth back to LoginActivity with a cancel toast.
		System.setProperty("tencent.result", "cancel");
		assertEquals(LoginActivity.class.getName(), loginWith("QQ登录", QQAuthActivity.class).getComponent().getClassName());
		assertEquals("取消登录！", ShadowToast.getTextOfLatestToast());
		System.setProperty("weibo.uid", "wb" + System.nanoTime());
		// For Weibo the failure text set here becomes the toast, and the auth again returns to
		// LoginActivity.
		System.setProperty("weibo.result", "授权失败");
		assertEquals(LoginActivity.class.getName(), loginWith("微博登录", SinaAuthActivity.class).getComponent().getClassName());
		assertEquals("授权失败", ShadowToast.getTextOfLatestToast());
	}
}
