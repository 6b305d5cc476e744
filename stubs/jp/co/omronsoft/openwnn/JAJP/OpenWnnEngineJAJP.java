// Stand-in for OpenWnn (jp.co.omronsoft.openwnn), written from this project's callers
// (TSJapaneseAutomata); it is not OpenWnn's code and has only the members used here.
package jp.co.omronsoft.openwnn.JAJP;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.co.omronsoft.openwnn.ComposingText;
import jp.co.omronsoft.openwnn.StrSegment;
import jp.co.omronsoft.openwnn.StrSegmentClause;
import jp.co.omronsoft.openwnn.WnnEngine;
import jp.co.omronsoft.openwnn.WnnWord;

/**
 * Kana-to-kanji engine over the small reading-to-words list in WordsJAJP plus the learned words,
 * which are kept, newest first, in the writable dictionary file as "reading TAB word" lines.
 * Candidates come in this order: learned words, listed words, the reading itself, its katakana.
 */
public class OpenWnnEngineJAJP implements WnnEngine {
	/**
	 * The words come only from the short WordsJAJP list, while OpenWnn's engine looks words up in
	 * dictionaries loaded through its native library, so here most readings get no word and are
	 * offered only as themselves and their katakana.
	 */
	private static final TreeMap<String, String[]> WORDS = new TreeMap<String, String[]>();

	static {
		for (String line : WordsJAJP.TEXT.split("\n")) {
			String[] f = line.trim().split(" +");
			if (f.length > 1) {
				String[] words = new String[f.length - 1];
				System.arraycopy(f, 1, words, 0, words.length);
				WORDS.put(f[0], words);
			}
		}
	}

	private final File writableDic;
	private final List<WnnWord> learned = new ArrayList<WnnWord>();
	private final List<WnnWord> candidates = new ArrayList<WnnWord>();
	private final List<StrSegmentClause> clauses = new ArrayList<StrSegmentClause>();
	private int next;
	private int dictionary;

	/** Loads the learned words from writableDic, when that file can be read. */
	public OpenWnnEngineJAJP(Context context, String writableDic) {
		this.writableDic = new File(writableDic);
		try {
			for (String line : Files.readAllLines(this.writableDic.toPath(), StandardCharsets.UTF_8)) {
				String[] f = line.split("\t");
				if (f.length == 2) {
					learned.add(new WnnWord(f[1], f[0]));
				}
			}
		} catch (IOException e) {
		}
	}

	/** This stand-in predicts and converts the same way for 12-key (1) and QWERTY (2). */
	public void setKeyboardType(int type) {
	}

	/** Type 4 leaves out the word lists, so only the reading and its katakana are offered. */
	public void setDictionary(int type) {
		dictionary = type;
	}

	/** Drops the candidates not yet fetched. */
	public void breakSequence() {
		candidates.clear();
		next = 0;
	}

	public void init() {
		breakSequence();
		clauses.clear();
	}

	public void close() {
		init();
	}

	/** Trailing romaji not yet turned into kana is left out of the lookup. */
	public int predict(ComposingText text, int minLen, int maxLen) {
		breakSequence();
		int end = maxLen < 0 ? text.size(1) : Math.min(maxLen, text.size(1));
		String reading = text.toString(1, 0, end - 1);
		String key = reading.replaceAll("[A-Za-z]+$", "");
		if (end < minLen || key.length() == 0) {
			return 0;
		}
		if (dictionary != 4) {
			for (WnnWord w : learned) {
				if (w.stroke.startsWith(key)) {
					add(w.candidate, w.stroke);
				}
			}
			for (Map.Entry<String, String[]> e : WORDS.subMap(key, key + '\uffff').entrySet()) {
				for (String w : e.getValue()) {
					add(w, e.getKey());
				}
			}
		}
		add(reading, reading);
		add(RomkanFullKatakana.toKatakana(reading), reading);
		return candidates.size();
	}

	/**
	 * Puts the clauses in layer 2. A layer-1 cursor above 0 fixes the first clause to the
	 * segments before it; the rest is split by the longest listed or learned reading, and runs
	 * of unknown kana become one clause each. Each clause takes its first candidate.
	 */
	public int convert(ComposingText text) {
		init();
		int n = text.size(1);
		int pos = text.getCursor(1);
		if (pos > 0) {
			addClause(text, 0, pos - 1);
		}
		int unknown = -1;
		while (pos < n) {
			int end = n;
			while (end > pos && !isKnown(text.toString(1, pos, end - 1))) {
				end--;
			}
			if (end == pos) {
				if (unknown < 0) {
					unknown = pos;
				}
				pos++;
				continue;
			}
			if (unknown >= 0) {
				addClause(text, unknown, pos - 1);
				unknown = -1;
			}
			addClause(text, pos, end - 1);
			pos = end;
		}
		if (unknown >= 0) {
			addClause(text, unknown, n - 1);
		}
		text.replaceStrSegment(2, 0, text.size(2) - 1, clauses.toArray(new StrSegment[0]));
		text.setCursor(2, 1);
		return clauses.size();
	}

	public int makeCandidateListOf(int clausePosition) {
		breakSequence();
		if (clausePosition < 0 || clausePosition >= clauses.size()) {
			return 0;
		}
		return listFor(clauses.get(clausePosition).clause.stroke);
	}

	public WnnWord getNextCandidate() {
		return next < candidates.size() ? candidates.get(next++) : null;
	}

	/** Moves the word to the front of the learned words and rewrites the writable file. */
	public void learn(WnnWord word) {
		if (word.stroke == null || word.stroke.length() == 0 || word.candidate.length() == 0) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		learned.add(0, new WnnWord(word.candidate, word.stroke));
		for (int i = learned.size() - 1; i > 0; i--) {
			WnnWord w = learned.get(i);
			if (w.stroke.equals(word.stroke) && w.candidate.equals(word.candidate)) {
				learned.remove(i);
			}
		}
		for (WnnWord w : learned) {
			sb.append(w.stroke).append('\t').append(w.candidate).append('\n');
		}
		try {
			// Every learn writes the whole list back as UTF-8 text lines, while OpenWnn keeps its
			// learned words in an SQLite database.
			Files.write(writableDic.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// Without a writable file the word stays learned for this session only.
		}
	}

	private boolean isKnown(String reading) {
		if (dictionary == 4) {
			return false;
		}
		for (WnnWord w : learned) {
			if (w.stroke.equals(reading)) {
				return true;
			}
		}
		return WORDS.containsKey(reading);
	}

	private void addClause(ComposingText text, int from, int to) {
		String reading = text.toString(1, from, to);
		listFor(reading);
		clauses.add(new StrSegmentClause(new WnnWord(candidates.get(0).candidate, reading), from, to));
	}

	private int listFor(String reading) {
		breakSequence();
		if (dictionary != 4) {
			for (WnnWord w : learned) {
				if (w.stroke.equals(reading)) {
					add(w.candidate, reading);
				}
			}
			String[] words = WORDS.get(reading);
			for (int i = 0; words != null && i < words.length; i++) {
				add(words[i], reading);
			}
		}
		add(reading, reading);
		add(RomkanFullKatakana.toKatakana(reading), reading);
		return candidates.size();
	}

	private void add(String candidate, String stroke) {
		for (WnnWord w : candidates) {
			if (w.candidate.equals(candidate)) {
				return;
			}
		}
		candidates.add(new WnnWord(candidate, stroke));
	}
}
