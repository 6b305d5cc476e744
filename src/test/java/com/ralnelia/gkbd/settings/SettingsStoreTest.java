/*
 * Checks SettingsStore: its defaults, that writes persist, the main-language fallback, a one-time
 * carry-over of an old Hangul preference, and the install date. Each test uses reopen(), which
 * closes the singleton and builds a new one, so that a reload has to read what was written
 * earlier.
 */
package com.ralnelia.gkbd.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.preference.PreferenceManager;

import com.ralnelia.gkbd.database.KeyboardDatabase;
import com.ralnelia.gkbd.dictionary.LanguageRegistry;

import java.lang.reflect.Field;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {
	/** The store is a process singleton; each test, and each reload, starts a new one. */
	private static SettingsStore reopen() throws Exception {
		// instance is read and cleared by reflection. getInstance then has to build a new store
		// from storage rather than return the cached one.
		Field f = SettingsStore.class.getDeclaredField("instance");
		f.setAccessible(true);
		SettingsStore old = (SettingsStore) f.get(null);
		// The old store is closed before it is dropped, so its writes are finished before the new
		// store reads them.
		if (old != null)
			old.close();
		f.set(null, null);
		return SettingsStore.getInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void defaultsComeFromTheDefaultsFileAndWritesPersist() throws Exception {
		SettingsStore s = reopen();
		assertEquals(4, s.getKbdSize());
		assertTrue(s.useKeyBubble());
		assertEquals(800, s.getInt("kor_multitap_delay", -1));
		assertFalse(s.getBoolean("kor_use_multitap", true));
		assertEquals("1234567890", s.getString("numpadkeystring", null));

		s.putInt("kbd_size", 2);
		s.putBoolean("use_key_bubble", false);
		// The value contains an apostrophe and has to come back unchanged after the reload.
		s.putString("paid_item_id", "it's");
		s = reopen();
		assertEquals(2, s.getKbdSize());
		assertFalse(s.useKeyBubble());
		assertEquals("it's", s.getString("paid_item_id", null));
	}

	@Test
	public void mainLanguageDefaultsToAKnownSystemLanguage() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		LanguageRegistry.getInstance(ctx);
		SettingsStore s = reopen();
		Locale old = Locale.getDefault();
		try {
			Locale.setDefault(Locale.KOREA);
			assertEquals("ko", s.getMainLang());
			Locale.setDefault(Locale.FRANCE);
			// French is not one of the registry's languages (en, ko, zh, ja), so the main language
			// falls back to en. The locale is read at each call, since the store was opened before
			// either change.
			assertEquals("en", s.getMainLang());
		} finally {
			Locale.setDefault(old);
		}
	}

	@Test
	public void oldHangulModeIsTakenOnceAndLaterChoicesStay() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		LanguageRegistry.getInstance(ctx);
		// The old preference is written before the store starts. The first start carries it into
		// the Korean keyboard, as the assertion below checks.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("select_hangul_mode", "-5").commit();
		reopen();
		KeyboardDatabase db = KeyboardDatabase.getDatabase(ctx);
		assertEquals("kbd_ko_chunjiin", db.getKeyboard("ko"));
		db.updateLanguageKeyboard("ko", "kbd_ko_naragul");
		db.close();
		// A second start must not apply the old preference again, or naragul would be overwritten.
		reopen();
		db = KeyboardDatabase.getDatabase(ctx);
		assertEquals("kbd_ko_naragul", db.getKeyboard("ko"));
		db.close();
	}

	@Test
	public void installDateWithoutStorageIsThePackagesInstallTime() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// Sets the package's first install time to exactly three days ago.
		shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).firstInstallTime =
				System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000L;
		reopen();
		// The second start finds the date stored by the first.
		assertEquals(3, reopen().getDaysSinceInstall());
	}
}
