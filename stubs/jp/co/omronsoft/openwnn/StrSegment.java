// Stand-in for OpenWnn (jp.co.omronsoft.openwnn), written from this project's callers
// (TSJapaneseAutomata); it is not OpenWnn's code and has only the members used here.
package jp.co.omronsoft.openwnn;

/**
 * One segment of a ComposingText layer. from and to are the first and last index of the segments
 * of the layer below that it covers (-1 when not set).
 */
public class StrSegment {
	public String string;
	public int from;
	public int to;

	public StrSegment(String string) {
		this(string, -1, -1);
	}

	public StrSegment(String string, int from, int to) {
		this.string = string;
		this.from = from;
		this.to = to;
	}
}
