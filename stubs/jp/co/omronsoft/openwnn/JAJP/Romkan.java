// Stand-in for OpenWnn (jp.co.omronsoft.openwnn), written from this project's callers
// (TSJapaneseAutomata); it is not OpenWnn's code and has only the members used here.
package jp.co.omronsoft.openwnn.JAJP;

import java.util.HashMap;
import java.util.Map;

import jp.co.omronsoft.openwnn.ComposingText;
import jp.co.omronsoft.openwnn.LetterConverter;
import jp.co.omronsoft.openwnn.StrSegment;

/**
 * Turns the romaji just before the layer-1 cursor into hiragana by a table; its letter segments
 * become kana segments. A doubled consonant gives っ and an n before another consonant
 * gives ん; the second letter stays pending. Subclasses change the kana script.
 */
public class Romkan implements LetterConverter {
	private static final Map<String, String> TABLE = new HashMap<String, String>();

	static {
		String[] rows = { "", "あいうえお", "k", "かきくけこ", "s", "さしすせそ", "t", "たちつてと",
				"n", "なにぬねの", "h", "はひふへほ", "m", "まみむめも", "r", "らりるれろ", "g", "がぎぐげご",
				"z", "ざじずぜぞ", "d", "だぢづでど", "b", "ばびぶべぼ", "p", "ぱぴぷぺぽ", "x", "ぁぃぅぇぉ",
				"l", "ぁぃぅぇぉ" };
		for (int i = 0; i < rows.length; i += 2) {
			for (int v = 0; v < 5; v++) {
				TABLE.put(rows[i] + "aiueo".charAt(v), rows[i + 1].substring(v, v + 1));
			}
		}
		// Contracted sounds: the prefix's i-kana and a small ゃ, ゅ, ょ or ぇ.
		String[] small = { "ky", "き", "gy", "ぎ", "sy", "し", "sh", "し", "zy", "じ", "jy", "じ", "j", "じ",
				"ty", "ち", "cy", "ち", "ch", "ち", "dy", "ぢ", "ny", "に", "hy", "ひ", "by", "び",
				"py", "ぴ", "my", "み", "ry", "り" };
		for (int i = 0; i < small.length; i += 2) {
			for (int v = 0; v < 4; v++) {
				TABLE.put(small[i] + "auoe".charAt(v), small[i + 1] + "ゃゅょぇ".charAt(v));
			}
		}
		String[] pairs = { "ya", "や", "yu", "ゆ", "yo", "よ", "ye", "いぇ", "wa", "わ", "wo", "を",
				"wi", "うぃ", "we", "うぇ", "shi", "し", "chi", "ち", "tsu", "つ", "fu", "ふ", "ji", "じ",
				"fa", "ふぁ", "fi", "ふぃ", "fe", "ふぇ", "fo", "ふぉ", "va", "ゔぁ", "vi", "ゔぃ", "vu", "ゔ",
				"ve", "ゔぇ", "vo", "ゔぉ", "nn", "ん", "n'", "ん", "xtu", "っ", "ltu", "っ", "xya", "ゃ",
				"xyu", "ゅ", "xyo", "ょ", "xwa", "ゎ", "-", "ー", ",", "、", ".", "。", "?", "？",
				"!", "！", "[", "「", "]", "」", "~", "〜" };
		for (int i = 0; i < pairs.length; i += 2) {
			TABLE.put(pairs[i], pairs[i + 1]);
		}
	}

	/** The table gives hiragana; subclasses return it in another script. */
	protected String toKana(String hiragana) {
		return hiragana;
	}

	public boolean convert(ComposingText text) {
		int end = text.getCursor(1);
		// The longest table entry among the last four segments wins.
		for (int start = Math.max(0, end - 4); start < end; start++) {
			String kana = TABLE.get(text.toString(1, start, end - 1).toLowerCase());
			if (kana != null) {
				// One kana per segment, as the callers take layer-1 positions for chars. A kana
				// takes the keystroke at its place; the last segment takes the rest of both.
				kana = toKana(kana);
				StrSegment[] segs = new StrSegment[Math.min(kana.length(), end - start)];
				for (int i = 0; i < segs.length; i++) {
					boolean last = i == segs.length - 1;
					segs[i] = new StrSegment(last ? kana.substring(i) : kana.substring(i, i + 1),
							text.getStrSegment(1, start + i).from,
							text.getStrSegment(1, last ? end - 1 : start + i).to);
				}
				text.replaceStrSegment(1, start, end - 1, segs);
				return true;
			}
		}
		StrSegment last = text.getStrSegment(1, end - 1);
		if (last == null) {
			return false;
		}
		StrSegment prev = end > 1 ? text.getStrSegment(1, end - 2) : null;
		if (prev != null && isConsonant(prev.string) && isConsonant(last.string)) {
			String a = prev.string.toLowerCase();
			String b = last.string.toLowerCase();
			String kana = null;
			if (a.equals(b) && !a.equals("n")) {
				kana = "っ";
			} else if (a.equals("n") && !b.equals("y")) {
				kana = "ん";
			}
			if (kana != null) {
				StrSegment seg = new StrSegment(toKana(kana), prev.from, prev.to);
				text.replaceStrSegment(1, end - 2, end - 1, new StrSegment[] { seg, last });
				return true;
			}
		}
		return !(last.string.length() == 1 && Character.isLetter(last.string.charAt(0))
				&& last.string.charAt(0) < 0x80);
	}

	private static boolean isConsonant(String s) {
		return s.length() == 1 && s.charAt(0) < 0x80 && Character.isLetter(s.charAt(0))
				&& "aiueoAIUEO".indexOf(s.charAt(0)) < 0;
	}
}
