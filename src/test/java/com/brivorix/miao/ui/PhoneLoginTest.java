package com.brivorix.miao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.avos.avoscloud.AVUser;
import com.brivorix.miao.AppProcess;
import com.brivorix.miao.R;
import com.brivorix.miao.StartMark;
import com.brivorix.miao.StartMarkEnum;
import com.brivorix.miao.TestUtil;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.db.DBServices;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhoneLoginTest {

	@Rule
	public final AppProcess process = new AppProcess();

	private static int users = 0;

	/** A user signed up in the cloud with this password, logged out again; returns the phone. */
	public static String newUser(String password) throws Exception {
		String phone = String.format("1351357%04d", ++users);
		MiaoUser user = new MiaoUser();
		user.setUsername(phone);
		user.setPassword(password);
		user.setMobilePhoneNumber(phone);
		user.signUp();
		AVUser.logOut();
		return phone;
	}

	private static SharedPreferences userInfo() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE);
	}

	private static void logIn(PhoneNumLoginActivity login, String phone, String password) {
		((EditText) login.findViewById(R.id.loginphonenum_edittext)).setText(phone);
		((EditText) login.findViewById(R.id.confirmloginpassword_edittext)).setText(password);
		login.findViewById(R.id.button_confirm).performClick();
	}

	@Test
	public void logInWithPhoneAndPassword() throws Exception {
		String phone = newUser("miao123");
		DBServices.addRegister(phone);
		PhoneNumLoginActivity login = Robolectric.buildActivity(PhoneNumLoginActivity.class).setup().get();
		logIn(login, phone, "miao123");

		assertEquals(MainWorkActivity.class.getName(), TestUtil.nextStarted(null).getComponent().getClassName());
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals(2, userInfo().getInt("status", 0));
		assertEquals(phone, userInfo().getString("username", null));
		assertEquals("miao123", userInfo().getString("password", null));
		assertEquals(StartMarkEnum.Login, StartMark.getStartMark());
		assertEquals(phone, AVUser.getCurrentUser().getUsername());
		assertEquals(0, DBServices.getRegisterCount());
	}

	@Test
	public void loginTellsWhatIsWrong() throws Exception {
		String phone = newUser("miao123");
		PhoneNumLoginActivity login = Robolectric.buildActivity(PhoneNumLoginActivity.class).setup().get();
		String[][] cases = { { "", "", login.getString(R.string.null_login_all) },
				{ "", "miao123", login.getString(R.string.null_phonenum) },
				{ "2" + phone.substring(1), "miao123", login.getString(R.string.invalid_phonenum) },
				{ phone, "", login.getString(R.string.null_password) },
				{ "1351356" + phone.substring(7), "miao123", "喵，该手机号没有注册哦~~" },
				{ phone, "miao12", "喵，用户名密码错误哦~~" } };
		for (String[] c : cases) {
			ShadowToast.reset();
			logIn(login, c[0], c[1]);
			TestUtil.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
			assertTrue(login.findViewById(R.id.button_confirm).isEnabled());
		}
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(AVUser.getCurrentUser());
	}

	@Test
	public void nextStartLogsInAutomaticallyUnlessThePasswordNoLongerWorks() throws Exception {
		String phone = newUser("miao123");
		StartMark.writeStartMark(StartMarkEnum.Login);
		userInfo().edit().putInt("status", 2).putString("username", phone).putString("password", "miao123").commit();
		Robolectric.buildActivity(OpenPageActivity.class).setup();
		assertEquals(MainWorkActivity.class.getName(), TestUtil.nextStarted(null).getComponent().getClassName());
		assertEquals(phone, AVUser.getCurrentUser().getUsername());

		userInfo().edit().putString("password", "old").commit();
		Robolectric.buildActivity(OpenPageActivity.class).setup();
		assertEquals(PhoneNumLoginActivity.class.getName(), TestUtil.nextStarted(null).getComponent().getClassName());
		assertEquals(1, userInfo().getInt("status", 0));
		assertEquals(StartMarkEnum.NotLogin, StartMark.getStartMark());
	}
}
