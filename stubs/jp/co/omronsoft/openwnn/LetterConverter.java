// Stand-in for OpenWnn (jp.co.omronsoft.openwnn), written from this project's callers
// (TSJapaneseAutomata); it is not OpenWnn's code and has only the members used here.
package jp.co.omronsoft.openwnn;

public interface LetterConverter {
	/**
	 * Converts the letters before the layer-1 cursor in place. Returns false only while they are
	 * still an unfinished sequence (for example a lone romaji consonant).
	 */
	boolean convert(ComposingText text);
}
