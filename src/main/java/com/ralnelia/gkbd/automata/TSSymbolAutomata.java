/*
 * Relabels the current keyboard's digit and letter keys from one of the static symbol pages, and
 * handles presses of the page key and long presses of other keys. The page index is static, so
 * every instance shows the same page, and showPage both wraps it and rewrites the key labels.
 * handlePress resets and returns the inherited result, setting dirty when a short page-key press
 * has changed the labels. The page picker and the chars list run their callbacks later, so
 * setActive and reset close them.
 */
package com.ralnelia.gkbd.automata;

import android.app.AlertDialog;

import com.ralnelia.gkbd.key.Key;
import com.ralnelia.gkbd.key.Keyboard;
import com.ralnelia.gkbd.view.popup.PopupList;
import com.ralnelia.gkbd.view.popup.SelectDialog;
import com.ralnelia.globalkeyboard.TSGlobalIME;

/**
 * Symbol keyboard that relabels the letter and digit keys from one of the pages below; the page
 * key (code 127) cycles pages on a short press and opens a page picker on a long press; a long
 * press of a key with extra chars offers them in a list.
 */
public class TSSymbolAutomata extends TSAutomata {
	// shared among all instances
	protected static int currentPage;

	/**
	 * Each of the ten pages holds 27 strings. showPage gives entries 0 to 9 to codes 7 to 16 and
	 * entries 10 to 26 to codes 29 to 45, and any chars after the first become that key's extra
	 * chars.
	 */
	protected static String[][] symbolPages = {
		{
			"1\u00b9\u00bd\u2153\u00bc\u215b",
			"2\u00b2\u2154",
			"3\u00b3\u00be\u215c",
			"4\u2074",
			"5\u215d",
			"6",
			"7\u215e",
			"8",
			"9",
			"0\u207f\u2205",
			"@",
			"#",
			"~",
			"^",
			"*\u2020\u2021\u2605",
			"/",
			"-_\u2013\u2014",
			"+\u00b1",
			"([{<",
			")]}>",
			"!\u00a1",
			"\"\u201c\u201d\u00ab\u00bb\u02dd",
			"'\u2018\u2019",
			":",
			";",
			",",
			"?\u00bf"
		},
		{
			"%\u2030",
			"=",
			"_",
			"<",
			">",
			"{",
			"}",
			"[",
			"]",
			"|",
			"$",
			"\u20ac",
			"\u00a3",
			"\u00a5",
			"\u00a2",
			"\uffe6",
			"\u00a7",
			"&",
			"`",
			"\u00b0",
			"\u00bf",
			"\u00a1",
			"\\",
			"\u00ab",
			"\u00bb",
			"\u00ae",
			"\u00a9"
		},
		{
			"\u2605",
			"\u2606",
			"\u2299",
			"\u266c",
			"\u300c",
			"\u300d",
			"\u2665",
			"\u201c",
			"\u201d",
			"\u25d0",
			"\u25cb",
			"\u25cf",
			"\u2022",
			"\u25d1",
			"\u2669",
			"\u266a",
			"\u2668",
			"\u2640",
			"\u2642",
			"\u260e",
			"\u2661",
			"\u2260",
			"\u2252",
			"\u00b1",
			"+",
			"\u00d7",
			"\u00f7"
		},
		{
				"\u20a0",
				"\u20a1",
				"\u20a2",
				"\u20a3",
				"\u20a4",
				"\u20a5",
				"\u20a6",
				"\u20a7",
				"\u20a8",
				"\u20a9",
				"\u20aa",
				"\u20ab",
				"\u20ac",
				"\u20ad",
				"\u20ae",
				"\u20af",
				"\u20b0",
				"\u20b1",
				"\u20b2",
				"\u20b3",
				"\u20b4",
				"\u20b5",
				"\u2103",
				"\u212b",
				"\u212e",
				"\u2200",
				"\u2202"		
		},
		{
				"\u2160",
				"\u2161",
				"\u2162",
				"\u2163",
				"\u2164",
				"\u2165",
				"\u2166",
				"\u2167",
				"\u2168",
				"\u2169",
				"\u216a",
				"\u216b",
				"\u2170",
				"\u2171",
				"\u2172",
				"\u2173",
				"\u2174",
				"\u2175",
				"\u2176",
				"\u2177",
				"\u2178",
				"\u2179",
				"\u2121",
				"\u2122",
				"\u2126",
				"\u2133",
				"\u2135"		
		},
		{
				"\u24d0",
				"\u24d1",
				"\u24d2",
				"\u24d3",
				"\u24d4",
				"\u24d5",
				"\u24d6",
				"\u24d7",
				"\u24d8",
				"\u24d9",
				"\u24da",
				"\u24db",
				"\u24dc",
				"\u24dd",
				"\u24de",
				"\u24df",
				"\u24e0",
				"\u24e1",
				"\u24e2",
				"\u24e3",
				"\u24e4",
				"\u24e5",
				"\u24e6",
				"\u24e7",
				"\u24e8",
				"\u24e9",
				"\u2593"		
		},
		{
				"\u2460",
				"\u2461",
				"\u2462",
				"\u2463",
				"\u2464",
				"\u2465",
				"\u2466",
				"\u2467",
				"\u2468",
				"\u2469",
				"\u246a",
				"\u246b",
				"\u246c",
				"\u246d",
				"\u246e",
				"\u246f",
				"\u2470",
				"\u2471",
				"\u2472",
				"\u2473",
				"\u2153",
				"\u2154",
				"\u215b",
				"\u215c",
				"\u215d",
				"\u215e",
				"\u2592"		
		},
		{
				"\u25a0",
				"\u25a1",
				"\u25a3",
				"\u25a4",
				"\u25a5",
				"\u25a6",
				"\u25a7",
				"\u25a8",
				"\u25a9",
				"\u25b2",
				"\u25b3",
				"\u25b6",
				"\u25b7",
				"\u25bc",
				"\u25bd",
				"\u25c0",
				"\u25c1",
				"\u25c6",
				"\u25c7",
				"\u25c8",
				"\u25ca",
				"\u25cc",
				"\u25ce",
				"\u2109",
				"\u2113",
				"\u2116",
				"\u2203"		
		},
		{
				"\u2501",
				"\u2503",
				"\u2505",
				"\u2507",
				"\u2509",
				"\u250b",
				"\u2550",
				"\u2551",
				"\u2554",
				"\u2557",
				"\u255a",
				"\u255d",
				"\u2560",
				"\u2563",
				"\u2566",
				"\u2569",
				"\u256c",
				"\u250f",
				"\u2513",
				"\u2517",
				"\u251b",
				"\u2523",
				"\u252b",
				"\u2533",
				"\u253b",
				"\u2297",
				"\u2299"		
		},
		{
				"\u2605",
				"\u2606",
				"\u260f",
				"\u261c",
				"\u261e",
				"\u2713",
				"\u2714",
				"\u2715",
				"\u2716",
				"\u2718",
				"\u2664",
				"\u2667",
				"\u25ef",
				"\u2308",
				"\u2309",
				"\u230a",
				"\u230b",
				"\u2312",
				"\ufe35",
				"\ufe36",
				"\ufe37",
				"\ufe38",
				"\ufe3b",
				"\ufe3c",
				"\u25aa",
				"\u220f",
				"\u2211"		
		}
	};
	
	/**
	 * Open page picker, or null; it is cleared on cancel, on dismiss and in dismissDialog.
	 */
	AlertDialog pageDialog; 
	/** Open list of a key's extra chars, or null. */
	PopupList charsPopup;

	@Override
	public boolean acceptsLongPress(Key key) {
		// Long presses are taken for the page key and for any key that has extra chars.
		return accepts(key, true) || key.getChars() != null;
	}

	@Override
	public boolean accepts(Key key, boolean longClick) {
		// Only code 127 is claimed, whatever longClick is.
		return key.keyCode == 127; // page key
	}
	
	@Override
	public void setKeyboard(Keyboard keyboard) {
		super.setKeyboard(keyboard);
		// Applies the shared page to the new keyboard, so switching keyboards keeps the page.
		showPage(currentPage);
	}

	@Override
	public AutomataState handlePress(Key key, boolean longClick) {
		// Reset first so that no text or dirty flag from an earlier press carries over.
		result.reset();
		if (key.keyCode == 127) {
			if (longClick) {
				SelectDialog.SelectDialogListener listener = new SelectDialog.SelectDialogListener() {

					@Override
					public void onSelectOneDlgSelect(int idx) {
						showPage(idx);
						dismissDialog();
						// The choice arrives outside a key press, with no result to return, so the
						// keyboard is refreshed directly.
						TSGlobalIME.getInstance().refreshKeyboard();						
					}

					@Override
					public int getSelectOneDlgItemCount() {
						return symbolPages.length;
					}

					@Override
					public int getSelectOneDlgDefaultSelection() {
						return currentPage;
					}

					@Override
					public String getSelectOneDlgItemText(int idx) {
						// Each item is the first char of every string on that page, separated by
						// spaces.
						String[] page = symbolPages[idx];
						StringBuffer sb = new StringBuffer();
						sb.append(page[0].charAt(0));
						for (int i = 1, max= page.length; i< max; i++) {
							sb.append(' ');
							sb.append(page[i].charAt(0));
						}
						return sb.toString();
					}

					@Override
					public void onSelectOneDlgCancel() {
						pageDialog = null;
					}

					@Override
					public void onSelectOneDlgDismiss(int selected) {
						pageDialog = null;
					}
				};
				// Kept so that dismissDialog and setActive can close it later.
				pageDialog = new SelectDialog(context, view, true, listener).show();
			}
			else {
				// Past the last page this wraps to page 0, so 10/10 goes to 1/10; dirty marks that
				// the labels changed.
				showPage(currentPage + 1);
				result.dirty = true; 
			}
		} else if (longClick) {
			// acceptsLongPress admits a non-page long press only when getChars is non-null. The
			// popup callbacks index into this one array.
			final char[] chars = key.getChars();
			charsPopup = new PopupList(context, "", view, new PopupList.PopupListener() {
				@Override
				public void onItemClick(PopupList pl, int idx) {
					// The chosen char is committed straight to the IME instead of through result.
					TSGlobalIME.getInstance().commitText(String.valueOf(chars[idx]));
				}

				@Override
				public void onItemDismiss(PopupList pl, int id) {
				}

				@Override
				public int getItemCount(PopupList pl) {
					return chars.length;
				}

				@Override
				public String getItemText(PopupList pl, int idx) {
					return String.valueOf(chars[idx]);
				}
			});
			charsPopup.show();
		}
		return result;
	}
	
	private void dismissDialog() {
		if (pageDialog != null) {
			// Only a dialog still on screen is dismissed, but the reference is always dropped.
			if (pageDialog.isShowing()) {
				pageDialog.dismiss();
			}
			pageDialog = null;
		}
	}
	
	@Override
	public void setActive(boolean active) {
		// Dismisses the picker and the chars list whether the flag is true or false.
		dismissDialog();
		if (charsPopup != null) {
			charsPopup.close();
			charsPopup = null;
		}
	}

	@Override
	public void reset() {
		setActive(true); // make sure to dismiss popups
		// currentPage is static, so this returns every instance to the first page.
		showPage(0);
	}


	protected void showPage(int newPage) {
		int pageCount = symbolPages.length;
		// Out-of-range pages wrap to an end: -1 becomes the last page, and 10 with ten pages
		// becomes 0. Larger values such as 12 also become 0, not 2.
		if (newPage < 0) newPage = pageCount - 1;
		if (newPage >= pageCount) newPage = 0;
		currentPage = newPage;
		// The page is stored even without a keyboard, so the next setKeyboard applies it.
		if (keyboard == null) return;
		// The label is 1-based, so index 2 shows 3/10. The keyboard is expected to hold a code-127
		// key.
		String label = (currentPage + 1) + "/" + pageCount;
		keyboard.findKeyByCode(127).label = label;
		String[] page = symbolPages[currentPage];
		int rowCount = keyboard.getRowCount();
		for (int row = 0; row < rowCount; row++) {
			int keyCount = keyboard.getKeyCount(row);
			for (int col = 0; col < keyCount; col++) {
				int idx = -1;
				Key key = keyboard.getKey(row, col);
				// Code 7 takes entry 0 and code 29 takes entry 10. Codes 46 to 54 map past entry
				// 26 and keep their labels.
				if (key.keyCode >= 7 && key.keyCode <= 16) {
					idx = key.keyCode - 7;
				}
				else if (key.keyCode >= 29 && key.keyCode <= 54) {
					idx = key.keyCode - 29 + 10;
				}
				if (idx >= 0 && idx < page.length) {
					String symbols = page[idx];
					key.clearLabels();
					int length = symbols.length();
					// A one-char entry sets only the label. A longer entry shows its first char as
					// both label and secondary label and hands the whole array to setChars with 1
					// and length-1, so a 3-char entry passes 1 and 2.
					if (length < 2) {
						key.label = symbols;
					} else {
						key.label = symbols.substring(0, 1);
						key.secondaryLabel = key.label;
						char[] sidechars = symbols.toCharArray();
						key.setChars(sidechars, 1, length-1);
					}
				}
			}
		}
		
	}
	
}
