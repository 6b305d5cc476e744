// Stand-in for OpenWnn (jp.co.omronsoft.openwnn), written from this project's callers
// (TSJapaneseAutomata); it is not OpenWnn's code and has only the members used here.
package jp.co.omronsoft.openwnn;

/**
 * A word: its written form (candidate) and its kana reading (stroke).
 */
public class WnnWord {
	public String candidate;
	public String stroke;

	public WnnWord(String candidate, String stroke) {
		this.candidate = candidate;
		this.stroke = stroke;
	}
}
