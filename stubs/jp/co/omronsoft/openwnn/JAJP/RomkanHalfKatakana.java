// Stand-in for OpenWnn (jp.co.omronsoft.openwnn), written from this project's callers
// (TSJapaneseAutomata); it is not OpenWnn's code and has only the members used here.
package jp.co.omronsoft.openwnn.JAJP;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Map;

/**
 * Romaji to half-width katakana; a voiced kana becomes two chars (ガ gives ｶﾞ).
 */
public class RomkanHalfKatakana extends RomkanFullKatakana {
	private static final Map<Character, Character> HALF = new HashMap<Character, Character>();

	static {
		// Each half-width form (U+FF61..U+FF9F) normalises to its full-width char.
		for (char c = '\uff61'; c <= '\uff9f'; c++) {
			String full = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFKC);
			if (full.length() == 1) {
				HALF.put(full.charAt(0), c);
			}
		}
	}

	@Override
	protected String toKana(String hiragana) {
		// NFD splits a voiced kana into the plain kana and a combining mark.
		String full = Normalizer.normalize(super.toKana(hiragana), Normalizer.Form.NFD);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < full.length(); i++) {
			Character half = HALF.get(full.charAt(i));
			sb.append(half != null ? half.charValue() : full.charAt(i));
		}
		return sb.toString();
	}
}
