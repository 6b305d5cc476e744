/*
 * Runs the update check, the language-pack list and the install-date fetch against local servers
 * that StubServer starts. The update test starts the keyboard several times with a different
 * installed version, clearing UpdateChecker's singleton each time, and reads back the update
 * notification. The pack test waits for the list, then checks which packs it names and where
 * loading one leads. The install-date test clears the stored file and the SettingsStore singleton,
 * then waits for the date the time server supplies.
 */
package com.ralnelia.gkbd.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Environment;
import android.os.Looper;

import com.ralnelia.gkbd.dictionary.LanguagePackManager;
import com.ralnelia.gkbd.settings.SettingsStore;
import com.ralnelia.globalkeyboard.TSGlobalIME;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import server.StubServer;

/** The version check, the dictionary list and the install date, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
	/** In the test's sandbox, where the TLS of its clients is, so that they meet. */
	@Before
	public void startServers() throws Exception {
		// Runs before every test, and the servers are stopped only once, after the whole class.
		StubServer.start();
	}

	@AfterClass
	public static void stopServers() {
		StubServer.stop();
	}

	/**
	 * Polls up to 1000 × 10 ms, about 10 s, idling the main looper each round so posted results
	 * are delivered.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Starts the keyboard with this version installed and returns the update notice, if any. */
	private static Notification startWithVersion(Application app, String installed) throws Exception {
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = installed;
		// Clearing the singleton makes initialize() build a new checker, which reads the version
		// set just above.
		UpdateChecker.instance = null;
		TSGlobalIME.initialize(app);
		waitFor(() -> UpdateChecker.instance.getAvailableVersion() != null);
		assertEquals("1.0.0", UpdateChecker.instance.getAvailableVersion());
		// Returns the notification posted under id 19975, or null when the installed version got
		// no notice.
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(19975);
	}

	@Test
	public void anOlderVersionGetsTheUpdateNoticeWithTheStoreLink() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertNull(startWithVersion(app, "1.0.0"));
		// The store link is the short link that api.php answers over https.
		waitFor(() -> UpdateChecker.instance.getStoreUrl().startsWith("http://m.vendor.example/s/"));
		assertTrue(UpdateChecker.instance.getStoreUrl().startsWith("http://m.vendor.example/s/"));
		// "1.0" counts as equal to "1.0.0", so no notice.
		assertNull(startWithVersion(app, "1.0"));
		// A caller within the four hours hears the known version at once.
		String[] heard = { null };
		// The callback has run before checkUpdate returns, so heard[0] can be asserted on the next
		// line.
		UpdateChecker.instance.checkUpdate(v -> heard[0] = v, false);
		assertEquals("1.0.0", heard[0]);
		assertNotNull(startWithVersion(app, "0.10.0"));
		// Clears the notice from the 0.10.0 start, so the next non-null result must come from the
		// 0.9.1 start.
		app.getSystemService(NotificationManager.class).cancelAll();
		Notification n = startWithVersion(app, "0.9.1");
		assertNotNull(n);
		assertEquals("market://details?id=com.ralnelia.cjk.tsbigkeyboard",
				shadowOf(n.contentIntent).getSavedIntent().getDataString());
		// The notice's channel must be registered with the notification manager.
		assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()));
	}

	@Test
	public void dictionaryListReachesLanguagePackManager() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		final boolean[] loaded = { false };
		LanguagePackManager.refresh(app, () -> loaded[0] = true);
		waitFor(() -> loaded[0]);
		assertTrue(LanguagePackManager.hasInfo("en"));
		// The list names a pack for en and none for ko.
		assertFalse(LanguagePackManager.hasInfo("ko"));
		LanguagePackManager.loadPack(app, "en");
		// Loading a pack opens the store page of its package, whose name ends in the language
		// code.
		assertEquals("market://details?id=com.ralnelia.gkbd.languagepack.en",
				shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void installDateIsKeptFromTheTimeServer() throws Exception {
		// The install date is kept in a file on external storage, so the storage must appear
		// mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File kept = new File(SettingsStore.getStorageFilePath());
		kept.delete();
		Field f = SettingsStore.class.getDeclaredField("instance");
		f.setAccessible(true);
		// Clears the singleton and deletes the file, so getInstance below has to fetch and store
		// the date again.
		f.set(null, null);
		long before = System.currentTimeMillis();
		SettingsStore s = SettingsStore.getInstance(RuntimeEnvironment.getApplication());
		waitFor(() -> kept.length() > 0);
		long date = Long.parseLong(new String(Files.readAllBytes(kept.toPath())).trim());
		// The server answers in whole seconds: the date is its clock, not the device's.
		assertEquals(0, date % 1000);
		// The date must lie between two seconds before the store was created and now.
		assertTrue(date > before - 2000 && date <= System.currentTimeMillis());
		assertEquals(0, s.getDaysSinceInstall());
		// The singleton is cleared again before close(), so the next test does not get this closed
		// store.
		f.set(null, null);
		s.close();
	}
}
