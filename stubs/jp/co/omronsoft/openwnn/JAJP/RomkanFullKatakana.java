// Stand-in for OpenWnn (jp.co.omronsoft.openwnn), written from this project's callers
// (TSJapaneseAutomata); it is not OpenWnn's code and has only the members used here.
package jp.co.omronsoft.openwnn.JAJP;

/**
 * Romaji to full-width katakana.
 */
public class RomkanFullKatakana extends Romkan {

	@Override
	protected String toKana(String hiragana) {
		return toKatakana(hiragana);
	}

	/** Hiragana ぁ..ゖ to katakana; other chars are kept. */
	static String toKatakana(String s) {
		StringBuilder sb = new StringBuilder(s);
		for (int i = 0; i < sb.length(); i++) {
			char c = sb.charAt(i);
			if (c >= 'ぁ' && c <= 'ゖ') {
				sb.setCharAt(i, (char) (c + 0x60));
			}
		}
		return sb.toString();
	}
}
