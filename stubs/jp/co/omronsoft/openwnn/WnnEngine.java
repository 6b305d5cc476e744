// Stand-in for OpenWnn (jp.co.omronsoft.openwnn), written from this project's callers
// (TSJapaneseAutomata); it is not OpenWnn's code and has only the members used here.
package jp.co.omronsoft.openwnn;

/**
 * A candidate source. predict and makeCandidateListOf fill a list that getNextCandidate then
 * hands out one word at a time, ending with null.
 */
public interface WnnEngine {
	void init();

	/**
	 * Predicts from the first maxLen layer-1 segments (all of them for -1); returns the number of
	 * candidates, 0 when fewer than minLen segments are given.
	 */
	int predict(ComposingText text, int minLen, int maxLen);

	/** Splits layer 1 into clauses in layer 2; returns the number of clauses. */
	int convert(ComposingText text);

	/** Fills the candidates of the given clause of the last conversion; returns their number. */
	int makeCandidateListOf(int clausePosition);

	WnnWord getNextCandidate();

	void learn(WnnWord word);

	void close();
}
