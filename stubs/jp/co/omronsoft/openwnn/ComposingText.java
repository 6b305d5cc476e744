// Stand-in for OpenWnn (jp.co.omronsoft.openwnn), written from this project's callers
// (TSJapaneseAutomata); it is not OpenWnn's code and has only the members used here.
package jp.co.omronsoft.openwnn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The text being composed, in three layers: 0 = keystrokes, 1 = kana, 2 = converted clauses.
 * A segment's from/to give the segments of the layer below it covers. Each layer has a cursor
 * (0..size); moving one moves the cursors of the layers below to the end of what it covers.
 * Deleting from a layer also deletes what the segments cover below it. An insert or delete
 * clears the layers above the ones it edits; layer 2 is rebuilt by the next conversion.
 */
public class ComposingText {
	private final List<List<StrSegment>> layers = new ArrayList<List<StrSegment>>();
	private final int[] cursor = new int[3];

	public ComposingText() {
		for (int i = 0; i < 3; i++) {
			layers.add(new ArrayList<StrSegment>());
		}
	}

	public int size(int layer) {
		return layers.get(layer).size();
	}

	public boolean isEmpty() {
		return size(0) == 0 && size(1) == 0 && size(2) == 0;
	}

	public int getCursor(int layer) {
		return cursor[layer];
	}

	public void setCursor(int layer, int pos) {
		cursor[layer] = Math.max(0, Math.min(pos, size(layer)));
		for (int l = layer; l > 0; l--) {
			cursor[l - 1] = cursor[l] == 0 ? 0 : layers.get(l).get(cursor[l] - 1).to + 1;
		}
	}

	public void moveCursor(int layer, int diff) {
		setCursor(layer, cursor[layer] + diff);
	}

	public String toString(int layer) {
		return toString(layer, 0, size(layer) - 1);
	}

	/** The text of segments from..to, both included; empty when to is below from. */
	public String toString(int layer, int from, int to) {
		StringBuilder sb = new StringBuilder();
		List<StrSegment> list = layers.get(layer);
		for (int i = Math.max(from, 0); i <= to && i < list.size(); i++) {
			sb.append(list.get(i).string);
		}
		return sb.toString();
	}

	/** pos -1 gives the last segment; null when there is none. */
	public StrSegment getStrSegment(int layer, int pos) {
		List<StrSegment> list = layers.get(layer);
		if (pos == -1) {
			pos = list.size() - 1;
		}
		return pos >= 0 && pos < list.size() ? list.get(pos) : null;
	}

	/**
	 * Inserts str into layer1 at the place of layer2's cursor, and a copy of it into each layer up
	 * to layer2; the cursors of these layers end up after it.
	 */
	public void insertStrSegment(int layer1, int layer2, StrSegment str) {
		int[] at = new int[3];
		at[layer2] = cursor[layer2];
		for (int l = layer2; l > layer1; l--) {
			at[l - 1] = at[l] == 0 ? 0 : layers.get(l).get(at[l] - 1).to + 1;
		}
		layers.get(layer1).add(at[layer1], str);
		for (int l = layer1 + 1; l <= layer2; l++) {
			shift(l, at[l], 1);
			layers.get(l).add(at[l], new StrSegment(str.string, at[l - 1], at[l - 1]));
		}
		for (int l = layer1; l <= layer2; l++) {
			cursor[l] = at[l] + 1;
		}
		clearAbove(layer2);
	}

	public void deleteStrSegment(int layer, int from, int to) {
		remove(layer, from, to);
		setCursor(layer, cursor[layer]);
		clearAbove(layer);
	}

	/** Deletes the segment before the cursor, or after it when rightside is true. */
	public void delete(int layer, boolean rightside) {
		int pos = rightside ? cursor[layer] : cursor[layer] - 1;
		deleteStrSegment(layer, pos, pos);
	}

	public void clear() {
		for (int i = 0; i < 3; i++) {
			layers.get(i).clear();
			cursor[i] = 0;
		}
	}

	/**
	 * Replaces segments from..to of one layer (to = from - 1 only inserts) and leaves the other
	 * layers alone; the layer's cursor ends up after the new segments. Used by this stand-in's
	 * converters.
	 */
	public void replaceStrSegment(int layer, int from, int to, StrSegment[] str) {
		List<StrSegment> range = layers.get(layer).subList(from, to + 1);
		range.clear();
		range.addAll(Arrays.asList(str));
		setCursor(layer, from + str.length);
	}

	private void remove(int layer, int from, int to) {
		List<StrSegment> list = layers.get(layer);
		from = Math.max(from, 0);
		to = Math.min(to, list.size() - 1);
		if (from > to) {
			return;
		}
		int below = 0;
		if (layer > 0) {
			below = list.get(to).to - list.get(from).from + 1;
			remove(layer - 1, list.get(from).from, list.get(to).to);
		}
		list.subList(from, to + 1).clear();
		shift(layer, from, -below);
		if (cursor[layer] > to) {
			cursor[layer] -= to - from + 1;
		} else if (cursor[layer] > from) {
			cursor[layer] = from;
		}
	}

	private void shift(int layer, int start, int diff) {
		List<StrSegment> list = layers.get(layer);
		for (int i = start; i < list.size(); i++) {
			list.get(i).from += diff;
			list.get(i).to += diff;
		}
	}

	private void clearAbove(int layer) {
		for (int l = layer + 1; l < 3; l++) {
			layers.get(l).clear();
			cursor[l] = 0;
		}
	}
}
