/*
 * Drives the share screens under Robolectric. A click on a share label in SearchFriendActivity
 * starts QQActivity, SinaActivity or WXEntryActivity; the test builds that screen from the started
 * intent and waits for its result toast. System properties steer each service's outcome: an openid
 * or uid, or a result of "cancel" or an error text. They are cleared after every test, so no
 * outcome leaks into the next one. Success is checked through ShareLog rows counted by user and
 * shareType. The last test reaches a pending share through MainWorkActivity after a login made
 * with ThirdPartyLoginTest.loginWith.
 */
package com.brivorix.miao.qqapi;

import static com.brivorix.miao.qqapi.ThirdPartyLoginTest.loginWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.brivorix.miao.AppProcess;
import com.brivorix.miao.TestUtil;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.ui.MainWorkActivity;
import com.brivorix.miao.ui.tabfriend.SearchFriendActivity;
import com.brivorix.miao.usercenter.TWUserCenter;
import com.brivorix.miao.weiboapi.SinaActivity;
import com.brivorix.miao.weiboapi.SinaAuthActivity;
import com.brivorix.miao.wxapi.WXEntryActivity;
import com.tencent.tauth.Tencent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Sharing the app to QQ, Qzone, Tencent Weibo, Sina Weibo and WeChat (job 3), and the stored tokens (job 4). */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	@Rule
	public final AppProcess process = new AppProcess();

	@After
	public void clearProperties() {
		// Lists every key the tests set; a key missing here would carry over into later tests in
		// the same JVM.
		for (String key : new String[] { "tencent.openid", "tencent.result", "weibo.uid", "weibo.result", "wechat.result" })
			System.clearProperty(key);
	}

	/** The next started activity of this class, skipping others; null when there is none. */
	private static Intent started(Class<?> cls) {
		Intent intent;
		// Each call consumes intents from the application's queue, so intents skipped while
		// looking for cls are gone for later calls.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			if (intent.getComponent().getClassName().equals(cls.getName()))
				return intent;
		return null;
	}

	/** Runs the share screen the app started and waits for its answer's toast. */
	private static Activity share(Class<? extends Activity> cls, String toast) {
		// Reset first, so a toast from an earlier share can't satisfy the wait. idle runs pending
		// main looper work before the intent is looked up.
		ShadowToast.reset();
		shadowOf(Looper.getMainLooper()).idle();
		Activity activity = Robolectric.buildActivity(cls, started(cls)).setup().get();
		TestUtil.waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
		// Every screen must finish itself after answering, whether or not the share succeeded.
		assertTrue(activity.isFinishing());
		return activity;
	}

	private static int shareLogs(String userId, int shareType) {
		AVQuery<AVObject> query = new AVQuery<AVObject>("ShareLog");
		query.whereEqualTo("userId", userId);
		query.whereEqualTo("shareType", shareType);
		try {
			return query.find().size();
		} catch (Exception e) {
			// A query error fails the test instead of reading as zero logs.
			throw new AssertionError(e);
		}
	}

	@Test
	public void searchFriendSharesToEachServiceAndLogsIt() throws Exception {
		MiaoUser user = TestUtil.signUp("小喵");
		Activity search = Robolectric.buildActivity(SearchFriendActivity.class).setup().get();
		// Each row holds the label to click, the screen it must start, and the shareType of its
		// ShareLog row; for example, QQ空间 opens QQActivity and logs type 5.
		Object[][] shares = { { "QQ好友", QQActivity.class, 2 }, { "QQ空间", QQActivity.class, 5 },
				{ "新浪微博", SinaActivity.class, 4 }, { "微信好友", WXEntryActivity.class, 1 },
				{ "微信朋友圈", WXEntryActivity.class, 0 } };
		// A fresh uid lets the Sina authorisation succeed; once it is cleared, an authorisation
		// fails, as the last test relies on.
		System.setProperty("weibo.uid", "wb" + System.nanoTime());
		for (Object[] s : shares) {
			TestUtil.clickText(search, (String) s[0]);
			share((Class<? extends Activity>) s[1], "分享成功！");
			// The wait ends only at exactly one log of this type for the user.
			TestUtil.waitUntil(() -> shareLogs(user.getObjectId(), (Integer) s[2]) == 1);
		}
	}

	@Test
	public void cancelledAndFailedSharesShowTheirMessagesAndLogNothing() throws Exception {
		MiaoUser user = TestUtil.signUp("小喵");
		Activity search = Robolectric.buildActivity(SearchFriendActivity.class).setup().get();
		// "cancel" makes QQ and WeChat report a cancellation. The error texts set below become the
		// toasts of each service's failure.
		System.setProperty("tencent.result", "cancel");
		System.setProperty("wechat.result", "cancel");
		TestUtil.clickText(search, "QQ空间");
		share(QQActivity.class, "取消分享！");
		TestUtil.clickText(search, "微信好友");
		share(WXEntryActivity.class, "取消分享！");
		System.setProperty("tencent.result", "QQ分享失败");
		System.setProperty("wechat.result", "微信分享失败");
		System.setProperty("weibo.result", "微博分享失败");
		System.setProperty("weibo.uid", "wb" + System.nanoTime());
		TestUtil.clickText(search, "QQ好友");
		share(QQActivity.class, "QQ分享失败");
		TestUtil.clickText(search, "微信朋友圈");
		share(WXEntryActivity.class, "微信分享失败");
		TestUtil.clickText(search, "新浪微博");
		share(SinaActivity.class, "微博分享失败");
		// Types 0 to 5 cover every shareType used above, and none may be logged.
		for (int type = 0; type < 6; type++)
			assertEquals(0, shareLogs(user.getObjectId(), type));

		// a pending Tencent Weibo share without any QQ login just closes
		MainWorkActivity.onlineConfigCode = 1;
		Robolectric.buildActivity(MainWorkActivity.class).setup();
		// Reset before the screen is built, so the null check sees only toasts from this
		// QQActivity.
		ShadowToast.reset();
		Activity qq = Robolectric.buildActivity(QQActivity.class, started(QQActivity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(qq.isFinishing());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pendingShareAfterLoginUsesTheStoredTokens() throws Exception {
		// nanoTime gives an openid that no earlier login used.
		System.setProperty("tencent.openid", "qq" + System.nanoTime());
		loginWith("QQ登录", QQAuthActivity.class);
		// the next start: the SDK holds no session, only the stored token
		Tencent.a("QQ_APP_ID", RuntimeEnvironment.getApplication()).logout(RuntimeEnvironment.getApplication());
		MainWorkActivity.onlineConfigCode = 1;
		Robolectric.buildActivity(MainWorkActivity.class).setup();
		// The share still succeeds, with the QQ status text as its toast.
		share(QQActivity.class, "喵~， 您分享了一条说说！");

		String uid = "wb" + System.nanoTime();
		System.setProperty("weibo.uid", uid);
		loginWith("微博登录", SinaAuthActivity.class);
		System.clearProperty("weibo.uid"); // a new authorisation would now fail
		MainWorkActivity.onlineConfigCode = 0;
		Robolectric.buildActivity(MainWorkActivity.class).setup();
		// Succeeds only through the stored Sina token, and its ShareLog gets type 4 under the
		// current user.
		share(SinaActivity.class, "分享成功！");
		String userId = TWUserCenter.getInstance().getCurrentUser().getObjectId();
		TestUtil.waitUntil(() -> shareLogs(userId, 4) == 1);
	}
}
