/*
 * Checks that the language registry is built from its definition: the order of the codes, the
 * default keyboards, the display names, the settings screens and the short labels.
 */
package com.ralnelia.gkbd.dictionary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanguageRegistryTest {
	@Test
	public void buildsTheLanguagesFromKeylanguageDef() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// Clears the singleton so this test rebuilds it rather than reusing one made by an earlier
		// test.
		LanguageRegistry.instance = null;
		LanguageRegistry reg = LanguageRegistry.getInstance(ctx);

		assertArrayEquals(new String[] {"en", "ko", "zh", "ja"}, reg.getLanguageCodes());
		// The lookup is by "KO", so findEntry matches codes regardless of case.
		LanguageEntry ko = reg.findEntry("KO");
		assertEquals("kbd_ko_qwerty", ko.defaultKeyboard);
		assertEquals("한국어(Korean)", ko.getDisplayName());
		assertEquals("com.ralnelia.globalkeyboard.TSKoreanSettingDetailActivity", ko.settingsClass.getName());
		assertEquals("English", reg.findEntry("en").getDisplayName());
		assertEquals("中", LanguageRegistry.getAbbr("zh"));
	}
}
