// Stand-in for OpenWnn (jp.co.omronsoft.openwnn), written from this project's callers
// (TSJapaneseAutomata); it is not OpenWnn's code and has only the members used here.
package jp.co.omronsoft.openwnn;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An engine whose candidates are a fixed list of symbols, whatever the reading: "j_face" face
 * marks, "j" Japanese symbols, "e" Latin symbols. It has no clauses and learns nothing.
 */
public class SymbolList implements WnnEngine {
	/**
	 * These lists are fixed in the code and the context is never read, while OpenWnn's SymbolList
	 * reads its symbol lists from the app's XML resources.
	 */
	private static final String FACES = "(^_^) (^^) (^o^) (^_^;) (>_<) (;_;) (T_T) (-_-) (*^_^*) "
			+ "(^_-) (^^;) (*_*) (・_・) (・∀・) (´・ω・`) (￣▽￣) m(__)m ＼(^o^)／ (o^^o) (>o<)";
	private static final String JAPANESE = "、。，．・：；？！゛゜ー―‐／＼～…‥「」『』【】（）〔〕［］｛｝〈〉《》"
			+ "“”‘’＋－±×÷＝≠＜＞≦≧∞∴♂♀°′″℃￥＄％＃＆＊＠§☆★○●◎◇◆□■△▲▽▼※〒→←↑↓々〆〇";
	private static final String LATIN = "!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~¡¢£¥§©«®°±¶·»¿×÷";

	private List<String> symbols;
	private int next;

	/** lang 1 (Japanese) starts on the "j" list, any other on "e". */
	public SymbolList(Context context, int lang) {
		setDictionary(lang == 1 ? "j" : "e");
	}

	/** Unknown names keep the current list. */
	public void setDictionary(String name) {
		if ("j_face".equals(name)) {
			symbols = Arrays.asList(FACES.split(" "));
		} else if ("j".equals(name)) {
			symbols = chars(JAPANESE);
		} else if ("e".equals(name)) {
			symbols = chars(LATIN);
		}
		next = symbols.size();
	}

	private static List<String> chars(String s) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < s.length(); i++) {
			list.add(s.substring(i, i + 1));
		}
		return list;
	}

	public void init() {
		next = symbols.size();
	}

	public int predict(ComposingText text, int minLen, int maxLen) {
		next = 0;
		return symbols.size();
	}

	public int convert(ComposingText text) {
		return 0;
	}

	public int makeCandidateListOf(int clausePosition) {
		next = symbols.size();
		return 0;
	}

	public WnnWord getNextCandidate() {
		if (next >= symbols.size()) {
			return null;
		}
		String s = symbols.get(next++);
		return new WnnWord(s, s);
	}

	public void learn(WnnWord word) {
	}

	public void close() {
		next = symbols.size();
	}
}
