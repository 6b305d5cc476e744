/*
 * Shows database-stored emoticons one page at a time on slot keys and types the chosen one. Each
 * showPage reloads all records, keeps those whose flags equal the page number, and writes each
 * slot key's label and output text. The page key either moves to the next page or opens a page
 * picker. The record list, the filtered page and the page numbers are static, so every instance
 * shares them.
 */
package com.ralnelia.gkbd.automata;

import android.app.AlertDialog;

import com.ralnelia.gkbd.database.KeyboardDatabase;
import com.ralnelia.gkbd.key.Key;
import com.ralnelia.gkbd.key.Keyboard;
import com.ralnelia.gkbd.util.SqlBuilder;
import com.ralnelia.gkbd.view.popup.SelectDialog;
import com.ralnelia.globalkeyboard.TSGlobalIME;

import java.util.ArrayList;

public class TSEmoticonAutomata extends TSAutomata {
	private static ArrayList<AutomataRecord> emoticons;
	private static ArrayList<AutomataRecord> filtered;
	public static String[][] emoticonTable = {
			{ "(^_^)", "ㅠ.ㅠ", "*^^*", "_(≥▽≤)/", "(@_@)", "(-_-)", "", "(O_O)", "(T^T)", "(━▽━)/", "", "♡.♡", "#.#", "(━_┳)" },
			{ "(-_-)a", "^^;", "=.=", "(O_o)", "(*_*)", "(ㅠ_ㅠ)", "OTL", "ㄲ.ㄲ", "-,.ㅡ", "($_$)", "Orz", "S(@_@)/", "ㅡ_ㅡ+", "ㅡ_ㅡ^" },
			{ ":-)", ":-(", ":-P", "=-O", ":-*", ":O", "B-)", ":-$", ":-!", ":-[", "O:-)", ":-\\", ":'(", ":-D" },
			{ "><", "-ㅂ-", "★-★", "◎-◎", "ㅡ_ㅡ", "ㅡㅅㅡ", "-ㅁ-", ">ㅇ<", "ㄱ-", "*-*", "♡-♡", "♡ㅇ♡", "^ㅡ^", "^^" },
			{ "\u3160\u3145\u3160", "\uff3c(-0-)/", "*(``*)\u00a0", "(\u2661\u2661)\u00a0", "(\u3065_-)\u00a0", "(-_\u3069)",
					"(\u3065_\u3069)\u00a0", "(\u3065_T)\u00a0", "(*^.\u261c)\u00a0", "\u250f(^^)\u251b", "(*^-^)\u00a0",
					"(`\u2312`)\u00a0", "(-0-)\u00a0", "(~.^)\u00a0" },
			{ "\u261e\u2661\u261c\u00a0", "(\u315c.\u315c)\u00a0", "(\u3160.\u3160)\u00a0", "\u261e\u3180\u261c\u00a0",
					"(@.@)\u00a0", "(\u25cf.\u25cf)", "(\u00a0\u261e.\u261c\u00a0)", "(\u00a0x\u00a0)\u00a0", "(\u3161,a\u3161)",
					"(\u02d8-\u02d8)", "s(-\u25bd-)/", "(T-\u02d8)", "(\u00b4o\uff40)", "(:\u00a0)" }, };
	/**
	 * Page the filtered list was built for; -1 forces a rebuild.
	 */
	private static int cachedPage = -1;
	private static int currentPage = 0;
	private static int pageCount = 0;
	AlertDialog dialog;

	/**
	 * Page count is the highest flags value plus one, so records with flags 0, 0 and 2 give 3
	 * pages, and no records give 0.
	 */
	private void loadEmoticons() {
		KeyboardDatabase db = KeyboardDatabase.getDatabase(context);
		emoticons = db.getEmoticons();
		int maxPage = -1;
		for (AutomataRecord rec : emoticons) {
			if (rec.flags > maxPage)
				maxPage = rec.flags;
		}
		maxPage++;
		pageCount = maxPage;
		if (filtered != null)
			filtered.clear();
		cachedPage = -1;
		db.close();
	}

	private ArrayList<AutomataRecord> getFilteredEmoticons() {
		// Also rebuilds when the cached list is empty, so an empty page is refiltered on every
		// call.
		if (currentPage != cachedPage || filtered == null || filtered.size() == 0) {
			if (filtered == null) {
				filtered = new ArrayList<AutomataRecord>();
			} else {
				filtered.clear();
			}
			int size = emoticons.size();
			for (int i = 0; i < size; i++) {
				AutomataRecord rec = emoticons.get(i);
				if (rec.flags == currentPage) {
					filtered.add(rec);
				}
			}
		}
		cachedPage = currentPage;
		return filtered;
	}

	@Override
	public void setKeyboard(Keyboard keyboard) {
		super.setKeyboard(keyboard);
		showPage(currentPage);
	}

	@Override
	public boolean acceptsLongPress(Key key) {
		return accepts(key, true);
	}

	@Override
	public boolean accepts(Key key, boolean forMain) {
		// 0x7F is the page key, 0x1D..0x36 are the emoticon slots
		if (key.keyCode == 0x7F)
			return true;
		int emotIndex = -1;
		// Slot codes 0x1D to 0x36 give indexes 0 to 25. For example, 0x20 maps to index 3, the
		// fourth record on the current page, and is accepted only if the page has that many
		// records.
		if (key.keyCode >= 0x1D && key.keyCode <= 0x36) {
			emotIndex = key.keyCode - 0x1D;
		}
		if (emotIndex < 0)
			return false;
		return emotIndex < getFilteredEmoticons().size();
	}

	@Override
	public AutomataState handlePress(Key key, boolean forMain) {
		result.reset();

		if (key.keyCode == 0x7F) {
			// With forMain false the page key steps to the next page, and showPage wraps past the
			// last page to the first.
			if (!forMain) {
				showPage(currentPage + 1);
				result.dirty = true;
			} else {
				// Otherwise a picker lists every page, each item showing that page's non-empty
				// labels joined by spaces; picking one shows that page, closes the picker and
				// refreshes the keyboard.
				dialog = new SelectDialog(context, view, true, new SelectDialog.SelectDialogListener() {
					@Override
					public String getSelectOneDlgItemText(int idx) {
						SqlBuilder sb = SqlBuilder.obtain();
						for (AutomataRecord rec : emoticons) {
							if (rec.flags == idx && rec.label.length() > 0) {
								if (sb.length() > 0) {
									sb.appendChar(' ');
								}
								sb.append(rec.label);
							}
						}
						String ret = sb.toString();
						sb.release();
						return ret;
					}

					@Override
					public int getSelectOneDlgItemCount() {
						return pageCount;
					}

					@Override
					public int getSelectOneDlgDefaultSelection() {
						return currentPage;
					}

					@Override
					public void onSelectOneDlgCancel() {
						dialog = null;
					}

					@Override
					public void onSelectOneDlgDismiss(int index) {
						dialog = null;
					}

					@Override
					public void onSelectOneDlgSelect(int idx) {
						showPage(idx);
						dismissDialog();
						TSGlobalIME.getInstance().refreshKeyboard();
					}
				}).show();
			}
			return result;
		}

		int emotIndex = -1;
		if (key.keyCode >= 0x1D && key.keyCode <= 0x36) {
			emotIndex = key.keyCode - 0x1D;
		}
		if (emotIndex < 0)
			return result;

		ArrayList<AutomataRecord> emots = getFilteredEmoticons();
		if (emotIndex < emots.size()) {
			AutomataRecord rec = emots.get(emotIndex);
			// A slot whose record has no label, or any slot pressed with forMain true, opens the
			// editor for that record's key code instead of typing.
			if (forMain || rec.label.length() < 1) {
				TSGlobalIME oIME = TSGlobalIME.getInstance();
				if (oIME != null) {
					oIME.openEmoticonEditor(rec.keyCode);
				}
			} else {
				result.setText(rec.label);
			}
		}

		return result;
	}

	private void dismissDialog() {
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = null;
		}
	}

	@Override
	public void setActive(boolean active) {
		dismissDialog();
	}

	@Override
	public void reset() {
		// Closes any open picker and returns to the first page.
		setActive(true);
		showPage(0);
	}

	/**
	 * Out-of-range pages wrap: with 3 pages, 3 becomes 0 and -1 becomes 2. The page is stored even
	 * without a keyboard, and the page key then shows it as, e.g., "2/3". Slots beyond the page's
	 * records are skipped, and a record with an empty label shows "(+)".
	 */
	protected void showPage(int p) {
		loadEmoticons();
		if (p < 0)
			p = pageCount - 1;
		if (p >= pageCount)
			p = 0;
		currentPage = p;
		if (keyboard == null)
			return;
		keyboard.findKeyByCode(0x7F).label = (currentPage + 1) + "/" + pageCount;

		ArrayList<AutomataRecord> emots = getFilteredEmoticons();
		int emoSize = emots.size();
		int rows = keyboard.getRowCount();
		for (int row = 0; row < rows; row++) {
			int cols = keyboard.getKeyCount(row);
			for (int col = 0; col < cols; col++) {
				Key key = keyboard.getKey(row, col);
				int emoIndex = -1;
				if (key.keyCode >= 0x1D && key.keyCode <= 0x36) {
					emoIndex = key.keyCode - 0x1D;
				}
				if (emoIndex < 0 || emoIndex >= emoSize)
					continue;
				AutomataRecord rec = emots.get(emoIndex);
				String emText = rec.label;
				if (emText.length() < 1) {
					emText = "(+)";
				}
				key.label = emText;
				key.outputText = emText;
				key.refresh();
			}
		}
	}
}
