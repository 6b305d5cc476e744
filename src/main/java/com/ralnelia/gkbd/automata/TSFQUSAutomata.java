/*
 * Turns phrase keys into shortcuts for saved sentences. Setting the keyboard labels its keys from
 * the database and caches each key group's saved sentences. Pressing a key commits its only
 * sentence, pops up a list when there are several, or opens the phrase editor when there are none
 * or when forMain is true. Keys are drawn with an ellipsized label, plus a faded "(+)" marker when
 * their group has no sentences.
 */
package com.ralnelia.gkbd.automata;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.Toast;

import com.ralnelia.gkbd.database.KeyboardDatabase;
import com.ralnelia.gkbd.key.Key;
import com.ralnelia.gkbd.key.Keyboard;
import com.ralnelia.gkbd.phrase.Candidate;
import com.ralnelia.gkbd.phrase.PhraseStrings;
import com.ralnelia.gkbd.theme.Theme;
import com.ralnelia.gkbd.util.DrawUtil;
import com.ralnelia.gkbd.util.ConfigStore;
import com.ralnelia.gkbd.view.popup.PopupList;
import com.ralnelia.globalkeyboard.TSGlobalIME;

import java.util.ArrayList;
import java.util.Hashtable;

public class TSFQUSAutomata extends TSAutomata implements PopupList.PopupListener {
	PopupList popup;
	/**
	 * The list shown in the open popup, read back by index in the popup callbacks.
	 */
	private ArrayList<Candidate> candidates;
	/**
	 * Sentences per group, keyed by the group id written as a decimal string; filled only by
	 * loadCandidates.
	 */
	private Hashtable<String, ArrayList<Candidate>> candidatesByCode;
	private Rect plusRect;
	private float textSize;

	@Override
	public void setKeyboard(Keyboard keyboard) {
		super.setKeyboard(keyboard);
		loadCandidates();
	}

	@Override
	public boolean accepts(Key key, boolean forMain) {
		return PhraseStrings.getGroupId(key.keyCode) > 0;
	}

	@Override
	public boolean acceptsLongPress(Key key) {
		return accepts(key, true);
	}

	private int countCandidates(Key key) {
		ArrayList<Candidate> candidates = getCandidates(key);
		return candidates == null ? 0 : candidates.size();
	}

	@Override
	public AutomataState handlePress(Key key, boolean forMain) {
		int code = PhraseStrings.getGroupId(key.keyCode);
		ArrayList<Candidate> candidates = getCandidates(key);
		int count = candidates == null ? 0 : candidates.size();
		boolean canPass = true;
		// The sentence count chooses the action: 0 shows a notice and opens the editor, 1 commits
		// that sentence at once, and 3 opens a popup and keeps this keyboard up until an item is
		// chosen.
		if (!forMain) {
			if (count == 0) {
				handleCandidate(code, candidates, count, true);
			} else if (count == 1) {
				TSGlobalIME oIME = TSGlobalIME.getInstance();
				oIME.commitText(candidates.get(0).value, 0, 0);
			} else if (count > 1) {
				showCandidates(candidates);
				canPass = false;
			}
		} else {
			handleCandidate(code, candidates, count, false);
		}
		// Every path except the popup returns to the main keyboard. The method returns null, and
		// any text goes straight to the IME.
		if (canPass) {
			TSGlobalIME.getInstance().returnToMainKeyboard(false);
		}
		return null;
	}

	@Override
	public void setActive(boolean activated) {
		if (popup != null) {
			popup.close();
			popup = null;
		}
	}

	protected void handleCandidate(int code, ArrayList<Candidate> candidates, int count, boolean isPhrase) {
		if (count == 0 && isPhrase) {
			String message = ConfigStore.getInstance(context).getString("@string/fqus_alert_register_new", "You should add a sentence first.");
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}
		TSGlobalIME.getInstance().openPhraseEditor(code);
	}

	public void showCandidates(ArrayList<Candidate> candidates) {
		this.candidates = candidates;
		if (popup != null) {
			popup.close();
			popup = null;
		}
		popup = new PopupList(context, "", view, this);
		Resources res = context.getResources();
		String cancelLabel = res.getString(android.R.string.cancel);
		int cancelID = 0;
		// The only button is cancel, with id 0; the sentences come from getItemCount and
		// getItemText.
		popup.addButton(cancelLabel, cancelID);
		popup.show();
	}

	private ArrayList<Candidate> getCandidates(Key key) {
		int code = PhraseStrings.getGroupId(key.keyCode);
		if (code <= 0)
			return null;
		String skey = String.valueOf(code);
		if (candidatesByCode.containsKey(skey))
			return candidatesByCode.get(skey);
		else
			return null;
	}

	/**
	 * Label i from the database goes to the key with code 0x1D + i, so the third label goes to
	 * 0x1F, and that key's group sentences are cached if the query returns a list. Any exception
	 * ends loading with the groups cached so far, and the database is closed either way.
	 */
	protected void loadCandidates() {
		if (candidatesByCode == null)
			candidatesByCode = new Hashtable<String, ArrayList<Candidate>>();
		else
			candidatesByCode.clear();
		KeyboardDatabase db = null;
		try {
			db = KeyboardDatabase.getDatabase(context);
			{
				ArrayList<String> labels = db.getLabels();
				int count = labels.size();
				for (int i = 0; i < count; i++) {
					Key key = keyboard.findKeyByCode(i + 0x1D);
					key.label = labels.get(i);
					key.outputText = labels.get(i);

					int groupId = PhraseStrings.getGroupId(key.keyCode);
					String skey = String.valueOf(groupId);
					ArrayList<Candidate> candidates = db.getEntriesByLid(groupId);
					if (candidates != null) {
						candidatesByCode.put(skey, candidates);
					}
				}
			}
		} catch (Exception e) {
		} finally {
			if (db != null) {
				try {
					db.close();
				} catch (Exception e) {
				}
			}
		}
	}

	// /////////////////////////////////////////////////////
	// EVENTS
	// /////////////////////////////////////////////////////
	@Override
	public void onItemClick(PopupList pl, int idx) {
		TSGlobalIME oIME = TSGlobalIME.getInstance();
		// Commits the chosen sentence and leaves the popup keyboard for the main one.
		oIME.commitText(candidates.get(idx).value, 0, 0);
		oIME.returnToMainKeyboard(false);
	}

	@Override
	public void onItemDismiss(PopupList pl, int idx) {
		pl.close();
	}

	// //////////////////////////////////////////////////////
	// DATA SETTER
	// //////////////////////////////////////////////////////
	@Override
	public int getItemCount(PopupList pl) {
		// Returns 0 when no list has been shown yet, since the null access is caught.
		try {
			return candidates.size();
		} catch (Exception e) {
		}
		return 0;
	}

	@Override
	public String getItemText(PopupList pl, int idx) {
		try {
			return candidates.get(idx).value;
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public void drawKey(Canvas canvas, Paint paint, Key key, Theme t, boolean pressed, int overrideColor) {
		if (t == null)
			return;
		String label = key.label;
		Rect drect = key.getBounds();
		// Computed once from the first key drawn, by fitting the sample "EMAIL " into 80% of its
		// width and 60% of its height, then reused for every key.
		if (textSize == 0) {
			textSize = DrawUtil.fitTextSize(paint, "EMAIL ", drect.width() * 0.8f, drect.height() * 0.6f);
		}

		int textColor = pressed ? t.pressedTextColor : t.textColor;

		// An empty label clears drawnLabel, so getKeyLabel returns null for that key.
		if (label == null || label.length() <= 0) {
			key.drawnLabel = null;
			return;
		}

		if (overrideColor != 0)
			paint.setColor(overrideColor);
		else
			paint.setColor(textColor);
		paint.setTextSize(textSize);

		label = DrawUtil.ellipsize(paint, label, textSize, drect.width() * 0.8f, "...");

		key.drawnLabel = label;

		// 34 and 36 are the renderer's alignment flags
		DrawUtil.drawText(canvas, paint, drect, label, 34);

		// Groups without sentences get "(+)" in a strip one line tall at the key's bottom, at 80%
		// text size and half the current alpha (e.g. 255 becomes 127); the alpha is restored
		// afterwards.
		if (countCandidates(key) < 1) {
			if (plusRect == null)
				plusRect = new Rect();
			paint.setTextSize(textSize * 0.8f);
			int yadv = (int) DrawUtil.getLineHeight(paint);
			plusRect.set(drect);
			plusRect.top = drect.bottom - yadv;
			plusRect.bottom = plusRect.top + yadv;
			String txt = "(+)";
			int al = paint.getAlpha();
			paint.setAlpha(al >> 1);
			DrawUtil.drawText(canvas, paint, plusRect, txt, 36);
			paint.setAlpha(al);
		}
	}

	@Override
	public CharSequence getKeyLabel(Key key, boolean forMain) {
		return key == null ? null : key.drawnLabel;
	}
}
