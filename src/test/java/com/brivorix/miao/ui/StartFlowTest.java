/*
 * Drives the app's start screens under Robolectric: the splash screen's choice of next screen by
 * the stored start mark, the welcome pager and its dots, the four login choices, and the exit
 * prompt on back. Each test builds an activity, acts on its views, then checks which activity was
 * started next, whether the screen is finishing, and what toast was shown. Every test runs under
 * the AppProcess rule.
 */
package com.brivorix.miao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.brivorix.miao.AppProcess;
import com.brivorix.miao.R;
import com.brivorix.miao.StartMark;
import com.brivorix.miao.StartMarkEnum;
import com.brivorix.miao.TestUtil;
import com.brivorix.miao.qqapi.QQAuthActivity;
import com.brivorix.miao.ui.register.PhoneRegistStepOneActivity;
import com.brivorix.miao.weiboapi.SinaAuthActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

	@Rule
	public final AppProcess process = new AppProcess();

	/**
	 * Returns the drawable resource id that the i-th indicator dot's background was created from.
	 * This lets the test tell the on dot from the off dot by resource, without comparing pixels.
	 */
	private static int dotResource(ViewGroup dots, int i) {
		return shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId();
	}

	@Test
	public void firstStartShowsWelcomePagesThenLogin() {
		// No start mark is written before this launch, so the splash screen must open the welcome
		// pages rather than login. The later test writes NotLogin first and gets login instead.
		Robolectric.buildActivity(OpenPageActivity.class).setup();
		Intent welcome = TestUtil.nextStarted(WelcomActivity.class);
		// the splash timer's thread writes the mark just after starting the welcome page
		TestUtil.waitUntil(() -> StartMark.getStartMark() == StartMarkEnum.NotLogin);

		// Building the welcome screen from the very intent the splash started gives it the same
		// extras the app would pass.
		WelcomActivity activity = Robolectric.buildActivity(WelcomActivity.class, welcome).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.welcom_viewpager);
		ViewGroup dots = (ViewGroup) activity.findViewById(R.id.welcom_viewgroup);
		// There are three pages, and dot 0 starts highlighted. Moving to the last page (index 2)
		// must switch dot 0 to the off drawable and dot 2 to the on drawable.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(R.drawable.dian_on, dotResource(dots, 0));
		pager.setCurrentItem(2);
		assertEquals(R.drawable.dian_off, dotResource(dots, 0));
		assertEquals(R.drawable.dian_on, dotResource(dots, 2));

		// The image on the last page is what leaves the welcome flow: it opens login, finishes the
		// welcome screen and leaves the mark at NotLogin.
		activity.pageViews.get(2).findViewById(R.id.welcom_pageritem_imageview).performClick();
		TestUtil.nextStarted(LoginActivity.class);
		assertTrue(activity.isFinishing());
		assertEquals(StartMarkEnum.NotLogin, StartMark.getStartMark());
	}

	@Test
	public void laterStartWithoutLoginGoesToLogin() {
		StartMark.writeStartMark(StartMarkEnum.NotLogin);
		Robolectric.buildActivity(OpenPageActivity.class).setup();
		TestUtil.nextStarted(LoginActivity.class);
	}

	@Test
	public void loginChoicesOpenTheirScreens() {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Each pair holds a button text and the activity class it must start.
		// getNextStartedActivity removes one intent per call, so each check sees only the intent
		// from its own click.
		String[][] choices = { { "手机号登录", PhoneNumLoginActivity.class.getName() },
				{ "手机号注册", PhoneRegistStepOneActivity.class.getName() },
				{ "QQ登录", QQAuthActivity.class.getName() },
				{ "微博登录", SinaAuthActivity.class.getName() } };
		for (String[] choice : choices) {
			TestUtil.clickText(login, choice[0]);
			Intent started = shadowOf(login).getNextStartedActivity();
			assertEquals(choice[1], started.getComponent().getClassName());
			// Only some choices carry a type extra; where it is present, it must be sso.
			if (started.hasExtra("type")) {
				assertEquals("sso", started.getStringExtra("type"));
			}
		}
	}

	@Test
	public void backAtTaskRootAsksOnceThenQuits() {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The first back press only shows the prompt toast and keeps the screen. The second press
		// finishes it.
		login.onBackPressed();
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		login.onBackPressed();
		assertTrue(login.isFinishing());

		// BaseFragmentActivity must behave the same way. The toast shadow is reset first so that
		// the prompt already shown by login cannot satisfy this check.
		BaseFragmentActivity fragmentActivity = Robolectric.buildActivity(BaseFragmentActivity.class).setup().get();
		ShadowToast.reset();
		fragmentActivity.onBackPressed();
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		assertFalse(fragmentActivity.isFinishing());
		fragmentActivity.onBackPressed();
		assertTrue(fragmentActivity.isFinishing());
		// Quitting this way must not start any other screen.
		assertNull(shadowOf(fragmentActivity).getNextStartedActivity());
	}
}
