/*
 * Checks that KeyboardDatabase seeds its languages, phrases and emoticons on first open and keeps
 * edits across close and reopen. Each test works on a fresh app sandbox, which is why every test
 * sees the first-open state again. Reopening with getDatabase after close() is what proves a
 * change was written to storage.
 */
package com.ralnelia.gkbd.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.ralnelia.cjk.tsbigkeyboard.R;
import com.ralnelia.gkbd.automata.AutomataRecord;
import com.ralnelia.gkbd.automata.TSEmoticonAutomata;
import com.ralnelia.gkbd.dictionary.LanguageRegistry;
import com.ralnelia.gkbd.phrase.Candidate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyboardDatabaseTest {
	private Context ctx;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		// Builds the language registry singleton before any test opens the database; only the side
		// effect of the call is wanted.
		LanguageRegistry.getInstance(ctx);
	}

	@Test
	public void languagesAreEnabledDisabledAndKeepTheirKeyboard() {
		KeyboardDatabase db = KeyboardDatabase.getDatabase(ctx);
		// First open: every language stored with its default keyboard, only English on.
		assertEquals(Arrays.asList("en"), db.getEnabledCodes());
		assertEquals("kbd_ko_qwerty", db.getKeyboard("ko"));
		db.setLanguageEnabled("ja", true);
		db.setLanguageEnabled("ko", true);
		db.setLanguageEnabled("en", false);
		db.updateLanguageKeyboard("ko", "kbd_ko_chunjiin");
		db.close();

		db = KeyboardDatabase.getDatabase(ctx);
		// Enabled codes come back in registry order (en, ko, zh, ja), not in the order they were
		// enabled: ja was enabled before ko, yet ko comes first.
		assertEquals(Arrays.asList("ko", "ja"), db.getEnabledCodes());
		assertEquals("kbd_ko_chunjiin", db.getKeyboard("ko"));
		db.close();
	}

	@Test
	public void languagesAreSavedUnderALocaleWithOtherDigits() {
		Locale old = Locale.getDefault();
		try {
			// Under a locale whose default number formatting uses other digits, the writes below
			// must still land on the right rows.
			Locale.setDefault(new Locale("fa"));
			KeyboardDatabase db = KeyboardDatabase.getDatabase(ctx);
			db.setLanguageEnabled("ja", true);
			db.updateLanguageKeyboard("ko", "kbd_ko_chunjiin");
			// en is still on from the first-open defaults, and ja is added after it in registry
			// order.
			assertEquals(Arrays.asList("en", "ja"), db.getEnabledCodes());
			assertEquals("kbd_ko_chunjiin", db.getKeyboard("ko"));
			db.close();
		} finally {
			Locale.setDefault(old);
		}
	}

	@Test
	public void phrasesAreSeededAndEdited() {
		KeyboardDatabase db = KeyboardDatabase.getDatabase(ctx);
		ArrayList<String> labels = db.getLabels();
		// Fifteen labels are seeded, with the hello label first; label id 2 holds exactly one
		// seeded phrase.
		assertEquals(15, labels.size());
		assertEquals(ctx.getString(R.string.fqus_label_hello), labels.get(0));
		ArrayList<Candidate> drive = db.getEntriesByLid(2);
		assertEquals(1, drive.size());
		assertEquals(ctx.getString(R.string.fqus_value_drive), drive.get(0).value);

		// Saved the way the phrase editor fills a new entry.
		Candidate c = new Candidate();
		// Label 11 holds nothing seeded, so the saved entry is the only one and its deletion
		// empties the label again.
		c.lid = 11;
		c.value = "me@example.com";
		db.saveEntry(c);
		ArrayList<Candidate> mine = db.getEntriesByLid(11);
		assertEquals(1, mine.size());
		assertEquals("me@example.com", mine.get(0).value);
		db.deleteEntry(mine.get(0));
		assertEquals(0, db.getEntriesByLid(11).size());
		db.close();
	}

	@Test
	public void emoticonsAreSeededOnceAndEdited() {
		int total = 0;
		// The expected count is the total of all pages of the emoticon table, one row per cell.
		for (String[] page : TSEmoticonAutomata.emoticonTable) {
			total += page.length;
		}
		KeyboardDatabase db = KeyboardDatabase.getDatabase(ctx);
		assertEquals(total, db.getEmoticons().size());
		AutomataRecord rec = db.getEmoticon(2);
		// Ids start at 1 and run through page 0 first, so id 2 is page 0, index 1.
		assertEquals(TSEmoticonAutomata.emoticonTable[0][1], rec.label);
		rec.label = "(^o^)";
		db.updateEmoticon(rec);
		db.close();

		db = KeyboardDatabase.getDatabase(ctx);
		// The count is unchanged after reopening, so seeding does not run a second time.
		assertEquals(total, db.getEmoticons().size());
		assertEquals("(^o^)", db.getEmoticon(2).label);
		db.close();
	}
}
