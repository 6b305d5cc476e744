// Stand-in for OpenWnn (jp.co.omronsoft.openwnn), written from this project's callers
// (TSJapaneseAutomata); it is not OpenWnn's code and has only the members used here.
package jp.co.omronsoft.openwnn;

/**
 * A converted clause in layer 2: the chosen word, covering layer-1 segments from..to.
 */
public class StrSegmentClause extends StrSegment {
	public WnnWord clause;

	public StrSegmentClause(WnnWord clause, int from, int to) {
		super(clause.candidate, from, to);
		this.clause = clause;
	}
}
