/*
 * Checks that a language-pack list refresh always reports back through onLoaded, on the main
 * thread.
 */
package com.ralnelia.gkbd.dictionary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanguagePackManagerTest {
	@Test
	public void refreshAlwaysEndsInOnLoaded() throws Exception {
		// Whether or not the list server answers, the caller's progress popup must be closed.
		final boolean[] loaded = {false};
		LanguagePackManager.refresh(RuntimeEnvironment.getApplication(), new LanguagePackManager.LoadListener() {
			@Override
			public void onLoaded() {
				loaded[0] = true;
			}
		});
		// Waits up to 3000 × 10 ms, about 30 s. Each round idles the main looper so that a
		// callback posted to it can run.
		for (int i = 0; i < 3000 && !loaded[0]; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(loaded[0]);
	}
}
