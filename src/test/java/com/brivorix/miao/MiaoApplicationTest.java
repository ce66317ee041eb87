/*
 * Robolectric creates the manifest's application before each test, so the first test only checks
 * what MiaoApplication's start left behind. The second crashes a thread and waits for its report
 * on disk and in the cloud. AppProcess clears static state between tests.
 */
package com.brivorix.miao;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.avos.avoscloud.AVObject;
import com.brivorix.miao.avos.model.MiaoLog;
import com.brivorix.miao.db.DBServices;
import com.brivorix.miao.services.FileServices;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MiaoApplicationTest {

	@Rule
	public final AppProcess process = new AppProcess();

	@Test
	public void onCreateStartsEveryService() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MiaoApplication);
		// Checked by identity: the default handler must be CrashHandler's own instance.
		assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
		assertNotNull(DBServices.getDbHelper());
		assertTrue(FileServices.voiceDir.isDirectory());
		assertTrue(FileServices.imageDir.isDirectory());
		assertNotNull(MiaoApplication.getPushMessageHandler());
		assertTrue(ImageLoader.getInstance().isInited());
	}

	@Test
	public void uncaughtExceptionEndsInCrashReport() throws Exception {
		// A separate thread, so the exception reaches the default uncaught handler, not the test.
		new Thread() {
			@Override
			public void run() {
				throw new IllegalStateException("crash for the test");
			}
		}.start();
		final File crashDir = new File(FileServices.filesDir, "crashlog");
		// The report's file name is not known, so any file in crashlog counts.
		TestUtil.waitUntil(() -> crashDir.list() != null && crashDir.list().length > 0);
		String report = FileServices.readText(crashDir.listFiles()[0].getPath());
		assertTrue(report.contains("crash for the test"));
		// Waits until exactly one matching MiaoLog exists; two would also fail after the timeout.
		TestUtil.waitUntil(() -> {
			try {
				return AVObject.getQuery(MiaoLog.class).whereContains("content", "crash for the test").find()
						.size() == 1;
			} catch (Exception e) {
				// A failing query ends the wait at once rather than retrying.
				throw new AssertionError(e);
			}
		});
	}
}
