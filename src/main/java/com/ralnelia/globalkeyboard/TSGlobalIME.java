/*
 * Runs the keyboard as an input method service. onCreateInputView stacks a hidden candidate strip,
 * a number toolbar and the main keyboard, and both keyboards report presses to onKey. Every start
 * re-reads the settings and rebuilds the language's keyboard with a fresh input machine. A press
 * goes to the machine when it accepts it, or else to handleDefaultKey. applyState writes the
 * AutomataState the machine returns to the editor as deletions, committed text and a composing
 * tail. Candidates come in through showCandidates and go back to the machine through
 * pickCandidate.
 */
package com.ralnelia.globalkeyboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.inputmethodservice.InputMethodService;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnelia.gkbd.KeyboardEnvironment;
import com.ralnelia.gkbd.automata.AutomataState;
import com.ralnelia.gkbd.automata.ModifierState;
import com.ralnelia.gkbd.automata.TSAutomata;
import com.ralnelia.gkbd.database.KeyboardDatabase;
import com.ralnelia.gkbd.dic.Dictionary;
import com.ralnelia.gkbd.dictionary.LanguageRegistry;
import com.ralnelia.gkbd.key.Key;
import com.ralnelia.gkbd.key.KeyLayoutTable;
import com.ralnelia.gkbd.key.Keyboard;
import com.ralnelia.gkbd.key.TSKeyCode;
import com.ralnelia.gkbd.purchase.PurchaseManager;
import com.ralnelia.gkbd.settings.SettingsStore;
import com.ralnelia.gkbd.skin.SkinDefaults;
import com.ralnelia.gkbd.skin.SkinInfo;
import com.ralnelia.gkbd.update.UpdateChecker;
import com.ralnelia.gkbd.view.keyboard.KeyboardView;
import com.ralnelia.gkbd.view.popup.AdPopup;
import com.ralnelia.gkbd.view.popup.KeyPreviewPopup;
import com.ralnelia.gkbd.view.popup.SymbolPopup;

import java.util.ArrayList;

/**
 * The input method: shows the keyboard of the current language, drives its input machine and
 * applies what the machine returns to the editor.
 */
public class TSGlobalIME extends InputMethodService implements KeyboardView.KeyListener {
	/**
	 * Set in onCreate and cleared at the end of onDestroy; getInstance returns null outside that
	 * span.
	 */
	private static TSGlobalIME instance;
	private SettingsStore settings;
	private LinearLayout inputView;
	private LinearLayout candidateBar;
	private HorizontalScrollView candidateScroll;
	private KeyboardView toolbarView;
	private KeyboardView keyboardView;
	private SymbolPopup symbolPopup;
	/**
	 * Enabled language codes; applySettings never leaves the list empty, which the index
	 * arithmetic below depends on.
	 */
	private ArrayList<String> languages = new ArrayList<String>();
	private int languageIndex;
	private Keyboard keyboard;
	private TSAutomata automata;
	/**
	 * True only while a keyboard opened by showAuxiliaryKeyboard shows; it lets MAIN and
	 * returnToMainKeyboard(false) go back.
	 */
	private boolean auxiliary;
	/**
	 * A copy of the last Dictionary shown; selectedCandidate is -1 exactly when this list is
	 * empty.
	 */
	private ArrayList<String> candidates = new ArrayList<String>();
	private int selectedCandidate = -1;
	private final LayoutMetrics layoutMetrics = new LayoutMetrics();
	AdPopup adPopup;

	/** Sizes of the keyboard's parts: barSize is the ad bar's, above the keyboard. */
	public static class LayoutMetrics {
		public final Point barSize = new Point();
	}

	public static TSGlobalIME getInstance() {
		return instance;
	}

	/** Loads what the keyboard and the settings screens read: languages, keyboards, settings. */
	public static void initialize(Context c) throws Exception {
		LanguageRegistry.getInstance(c);
		KeyLayoutTable.getInstance(c);
		SettingsStore.getInstance(c);
		UpdateChecker.getInstance(c.getApplicationContext());
	}

	public static void setupActivity(Activity a) {
		try {
			// Failures are printed and swallowed, so setupActivity always returns normally.
			initialize(a);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		try {
			initialize(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		settings = SettingsStore.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (adPopup != null) {
			adPopup.dismiss();
		}
		if (automata != null) {
			automata.setActive(false);
		}
		// the platform's onDestroy finishes the input, and the machine then still reaches the service
		super.onDestroy();
		// Cleared only after super.onDestroy, so calls reaching getInstance during the platform's
		// teardown still find the service.
		instance = null;
	}

	@Override
	public View onCreateInputView() {
		// Views are added in screen order from top to bottom: candidate strip, number toolbar,
		// keyboard.
		inputView = new LinearLayout(this);
		inputView.setOrientation(LinearLayout.VERTICAL);
		candidateBar = new LinearLayout(this);
		candidateScroll = new HorizontalScrollView(this);
		candidateScroll.addView(candidateBar);
		// Hidden until showCandidates receives a non-empty list.
		candidateScroll.setVisibility(View.GONE);
		inputView.addView(candidateScroll);
		// Both views report to this listener; onKey tells the toolbar apart by the view it
		// receives.
		toolbarView = new KeyboardView(this, this);
		inputView.addView(toolbarView);
		keyboardView = new KeyboardView(this, this);
		inputView.addView(keyboardView);
		symbolPopup = new SymbolPopup(this, keyboardView);
		// The ad bar follows the keyboard's top as the candidates or another keyboard move it.
		inputView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
			if (adPopup != null) {
				adPopup.moveAbove(inputView);
			}
		});
		// Must run after the views exist, since it configures them, and before
		// showLanguageKeyboard, which reads the languages list and the index that applySettings
		// fixes.
		applySettings();
		showLanguageKeyboard();
		return inputView;
	}

	@Override
	public void onStartInputView(EditorInfo info, boolean restarting) {
		super.onStartInputView(info, restarting);
		// Re-read on every start so changes made in the settings screens apply; the keyboard is
		// then rebuilt with a fresh machine for the new field.
		applySettings();
		showLanguageKeyboard();
		showAds();
		// The first time the keyboard shows, a notice offers the help.
		keyboardView.post(() -> TSKeyboardHelpDetailActivity.checkHasShowing(keyboardView));
	}

	@Override
	public void onFinishInputView(boolean finishingInput) {
		// The ad bar goes whenever the keyboard hides; showAds keeps the same object and
		// repositions it on the next start.
		if (adPopup != null) {
			adPopup.dismiss();
		}
		super.onFinishInputView(finishingInput);
	}

	public LayoutMetrics getLayoutMetrics() {
		return layoutMetrics;
	}

	/**
	 * While nothing is bought: the ad bar above the keyboard, and the full-screen ad when its
	 * time has come.
	 */
	private void showAds() {
		// Once nothing needs buying, the ad bar is dismissed and dropped, so the layout listener
		// no longer moves it.
		if (!PurchaseManager.getInstance(this).isPurchaseRequired()) {
			if (adPopup != null) {
				adPopup.dismiss();
				adPopup = null;
			}
			return;
		}
		if (adPopup == null) {
			// Built once against the toolbar view and reused on later starts.
			adPopup = new AdPopup(toolbarView);
		}
		adPopup.updatePosition();
		if (settings.getIsAbleFullAdTime()) {
			TSInterstialAdActivity.start(this);
		}
	}

	/** Reads the enabled languages, skin, sizes, number toolbar and background anew. */
	private void applySettings() {
		// The database is opened and closed around each read, here and in showLanguageKeyboard.
		KeyboardDatabase db = KeyboardDatabase.getDatabase(this);
		languages = db.getEnabledCodes();
		db.close();
		// With nothing enabled, "en" is used, so languages.get and the modulo in handleDefaultKey
		// never see an empty list.
		if (languages.isEmpty()) {
			languages.add("en");
		}
		// If the list shrank below the old index, the index goes back to the first language, e.g.
		// index 3 with two languages becomes 0.
		if (languageIndex >= languages.size()) {
			languageIndex = 0;
		}
		float density = getResources().getDisplayMetrics().density;
		// The row height is (32 + 4 × size) dp: size 4 at density 2 gives (32 + 16) × 2 = 96 px
		// keys and a 72 px toolbar.
		int rowHeight = (int) ((32 + 4 * settings.getKbdSize()) * density);
		keyboardView.setRowHeight(rowHeight);
		// A new bubble is made on every call, or none when the setting is off.
		keyboardView.setPreview(settings.useKeyBubble() ? new KeyPreviewPopup(this, keyboardView, keyboardView) : null);
		symbolPopup.setPreviewData(getSkinInfo().getStyle().previewStyle);
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// The background chosen matches the current orientation.
		keyboardView.setBackgroundBitmap(SettingsStore.loadBackground(this, landscape));

		Keyboard toolbar = new Keyboard();
		String numbers = settings.getNumpadKeys();
		// One key per char of the stored string, each built from that one-char string; an empty
		// string gives a row with no keys.
		Key[] keys = new Key[numbers.length()];
		for (int i = 0; i < keys.length; i++) {
			String ch = numbers.substring(i, i + 1);
			keys[i] = new Key(0, ch, ch, null, 1f);
		}
		toolbar.addRow(keys);
		toolbarView.setRowHeight(rowHeight * 3 / 4);
		// The ad bar gets the full screen width and the toolbar's row height.
		layoutMetrics.barSize.set(getResources().getDisplayMetrics().widthPixels, rowHeight * 3 / 4);
		// The toolbar has no machine: onKey commits its keys' text directly.
		toolbarView.setKeyboard(toolbar, null);
	}

	private void showLanguageKeyboard() {
		// Relies on applySettings having made the list non-empty and the index valid.
		String lang = languages.get(languageIndex);
		KeyboardDatabase db = KeyboardDatabase.getDatabase(this);
		String code = db.getKeyboard(lang);
		db.close();
		Keyboard kbd = KeyLayoutTable.getInstance(this).getKeyboard(code);
		if (kbd == null) {
			// Falls back by name when the stored code finds no keyboard, e.g. "kbd_fr_qwerty" for
			// "fr".
			kbd = KeyLayoutTable.getInstance(this).getKeyboard("kbd_" + lang + "_qwerty");
		}
		// Cleared first, because the language keyboard is never auxiliary.
		auxiliary = false;
		showKeyboard(kbd);
	}

	/** Ends the current machine's input, then shows the keyboard with its own machine. */
	private void showKeyboard(Keyboard kbd) {
		if (automata != null) {
			automata.setActive(true);
		}
		// What the last machine was composing stays in the text.
		InputConnection ic = getCurrentInputConnection();
		if (ic != null) {
			ic.finishComposingText();
		}
		keyboard = kbd;
		// Every keyboard change makes a new machine and drops the old one; a null machine sends
		// every key to handleDefaultKey.
		automata = TSAutomata.createAutomata(this, kbd.automata, kbd, keyboardView);
		// Only a keyboard with a query string configures its machine.
		if (automata != null && kbd.query != null) {
			automata.parseQuery(kbd.query);
			// Some machines apply their mode only when activated, so activate again.
			automata.setActive(true);
		}
		// The candidates belong to the previous machine, so the bar is cleared.
		showCandidates(null, -1);
		keyboardView.setKeyboard(kbd, automata);
	}

	private void showAuxiliaryKeyboard(String code) {
		showKeyboard(KeyLayoutTable.getInstance(this).getKeyboard(code));
		// Set after showKeyboard because showLanguageKeyboard clears it; a keyboard switch asked
		// for by a machine's state also goes through showKeyboard and leaves the flag as it was.
		auxiliary = true;
	}

	public Keyboard getKeyboard() {
		return keyboard;
	}

	public void returnToMainKeyboard(boolean force) {
		// force rebuilds the language keyboard, and its machine, even when that keyboard already
		// shows.
		if (auxiliary || force) {
			showLanguageKeyboard();
		}
	}

	public void refreshKeyboard() {
		if (keyboardView != null) {
			keyboardView.invalidate();
		}
	}

	public SkinInfo getSkinInfo() {
		SkinDefaults skins = SkinDefaults.getInstance(this);
		// An unknown skin name falls back to the default skin.
		SkinInfo skin = skins.getSkin(settings.getCurrentSkin());
		return skin != null ? skin : SkinDefaults.getDefaultSkin(this);
	}

	// ----- keys

	@Override
	public void onKey(KeyboardView view, Key key, boolean longPress) {
		// Toolbar keys commit their text and return before the one-shot check, so they never use
		// up a one-shot Shift.
		if (view == toolbarView) {
			commitText(key.outputText);
			return;
		}
		// A long press on a key with no long-press action types the key as a tap does.
		if (longPress && automata != null && automata.acceptsLongPress(key)) {
			applyState(automata.handlePress(key, true));
		} else if (automata != null && automata.accepts(key, false)) {
			applyState(automata.handlePress(key, false));
		} else {
			handleDefaultKey(key);
		}
		// A one-shot Shift is used up by the next key.
		if (key.keyCode != KeyEvent.KEYCODE_SHIFT_LEFT && KeyboardEnvironment.getInstance(this).consumeOneShot()) {
			ModifierState.setLatched(KeyEvent.KEYCODE_SHIFT_LEFT, false);
			refreshKeyboard();
		}
	}

	private void handleDefaultKey(Key key) {
		// The keyboard-switching keys below return before the null check, so they work even
		// without an editor connection.
		InputConnection ic = getCurrentInputConnection();
		switch (key.keyCode) {
		case KeyEvent.KEYCODE_SHIFT_LEFT:
			// Mode 1 is a one-shot Shift: the machines read it as their sub-mode, the letters as
			// the latched Shift.
			KeyboardEnvironment env = KeyboardEnvironment.getInstance(this);
			// Toggles: the first press gives mode 1 with Shift latched, the next gives mode 0 with
			// Shift released.
			boolean shift = !env.hasSubMode();
			env.setMode(shift ? 1 : 0, shift);
			ModifierState.setLatched(KeyEvent.KEYCODE_SHIFT_LEFT, shift);
			refreshKeyboard();
			return;
		case TSKeyCode.LANGUAGE:
			// Cycles through the enabled languages, e.g. from index 2 of three back to 0.
			languageIndex = (languageIndex + 1) % languages.size();
			showLanguageKeyboard();
			return;
		case TSKeyCode.SYMBOL:
			showAuxiliaryKeyboard("kbd_symbol");
			return;
		case TSKeyCode.EMOTICON:
			showAuxiliaryKeyboard("kbd_emoticon");
			return;
		case TSKeyCode.PHRASE:
			showAuxiliaryKeyboard("kbd_phrase");
			return;
		case TSKeyCode.PHONE:
			showAuxiliaryKeyboard("kbd_phone");
			return;
		case TSKeyCode.MAIN:
			returnToMainKeyboard(false);
			return;
		}
		if (ic == null) {
			return;
		}
		// The machine did not take the key, so its composition ends here and stays in the text.
		if (automata != null) {
			automata.setActive(true);
		}
		ic.finishComposingText();
		switch (key.keyCode) {
		case KeyEvent.KEYCODE_DEL:
			// A selection is removed by committing empty text over it; otherwise the one char
			// before the cursor is deleted.
			CharSequence selected = ic.getSelectedText(0);
			if (selected != null && selected.length() > 0) {
				ic.commitText("", 1);
			} else {
				ic.deleteSurroundingText(1, 0);
			}
			return;
		case KeyEvent.KEYCODE_ENTER:
			EditorInfo info = getCurrentInputEditorInfo();
			// A single-line field whose action is above IME_ACTION_NONE (Go, Search, Send, Next,
			// Done, Previous) runs that action; multi-line fields and fields with an unspecified
			// or no action get a newline.
			if (info != null && (info.inputType & EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE) == 0
					&& (info.imeOptions & EditorInfo.IME_MASK_ACTION) > EditorInfo.IME_ACTION_NONE) {
				sendDefaultEditorAction(true);
			} else {
				ic.commitText("\n", 1);
			}
			return;
		case KeyEvent.KEYCODE_SPACE:
			ic.commitText(" ", 1);
			return;
		}
		// The label stands in when the key has no output text.
		String text = key.outputText != null ? key.outputText : key.label;
		// A letter key types its own char through the modifier state, so Shift applies.
		if (text != null && text.length() == 1 && TSKeyCode.toCharCode(key.keyCode) == text.charAt(0)) {
			text = ModifierState.toChar(key.keyCode);
		}
		// commitText ignores null, so a key with neither text nor label types nothing.
		commitText(text);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Hardware modifiers are latched while held, released in onKeyUp, and still passed to
		// super.
		if (ModifierState.isModifierKey(keyCode)) {
			ModifierState.setLatched(keyCode, true);
			return super.onKeyDown(keyCode, event);
		}
		if (automata != null && getCurrentInputConnection() != null) {
			// Arrows go to the candidate bar first; with no candidates handleDirectKey returns
			// false and the machine gets them.
			if (ModifierState.isArrowKey(keyCode) && handleDirectKey(keyCode)) {
				return true;
			}
			AutomataState st = automata.handleKey(keyCode, event);
			// A null state means the machine did not take the key, so the key falls through to
			// super.
			if (st != null) {
				applyState(st);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (ModifierState.isModifierKey(keyCode)) {
			ModifierState.setLatched(keyCode, false);
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd) {
		super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
		if (automata != null) {
			automata.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
		}
	}

	@Override
	public void onFinishInput() {
		if (automata != null) {
			automata.setActive(true);
		}
		super.onFinishInput();
	}

	/** Applies a machine's state as a key's would (null applies nothing); redraw redraws the keys. */
	public void setInputState(AutomataState st, boolean redraw) {
		applyState(st);
		if (redraw) {
			refreshKeyboard();
		}
	}

	/**
	 * Deletes the state's count of chars before the cursor, inserts its text and keeps its last
	 * index chars composing. An empty state was consumed with nothing to apply.
	 */
	public void applyState(AutomataState st) {
		if (st == null) {
			return;
		}
		if (st.keyboard != null) {
			showKeyboard(st.keyboard);
		}
		if (st.dirty) {
			refreshKeyboard();
		}
		InputConnection ic = getCurrentInputConnection();
		// A state with no text, no deletion and no composing tail edits nothing, though its
		// keyboard switch and redraw above have already run.
		if (ic == null || (st.length() == 0 && st.type == 0 && st.index == 0)) {
			return;
		}
		String text = st.getText().toString();
		// E.g. text "abc", index 1, type 2: two chars are deleted, "ab" is committed and "c" is
		// left composing; an index of 5 is clamped to 3, so all of "abc" composes.
		int keep = Math.min(st.index, text.length());
		// One batch, so the editor sees the deletion, commit and composing text as a single
		// change.
		ic.beginBatchEdit();
		// The old composing text becomes ordinary text first, so st.type counts back over it like
		// any other text.
		ic.finishComposingText();
		if (st.type > 0) {
			ic.deleteSurroundingText(st.type, 0);
		}
		ic.commitText(text.substring(0, text.length() - keep), 1);
		if (keep > 0) {
			ic.setComposingText(text.substring(text.length() - keep), 1);
		}
		ic.endBatchEdit();
	}

	// ----- the editor

	public void commitText(CharSequence text, int deleteBefore, int deleteAfter) {
		InputConnection ic = getCurrentInputConnection();
		if (ic != null && text != null) {
			// Deletion happens only when a count is positive; nothing at all happens without a
			// connection or with null text.
			if (deleteBefore > 0 || deleteAfter > 0) {
				ic.deleteSurroundingText(deleteBefore, deleteAfter);
			}
			ic.commitText(text, 1);
		}
	}

	public void commitText(String text) {
		commitText(text, 0, 0);
	}

	public CharSequence getTextBeforeCursor(int n) {
		InputConnection ic = getCurrentInputConnection();
		return ic == null ? null : ic.getTextBeforeCursor(n, 0);
	}

	/** Deletes n chars before the cursor and inserts a copy of text. */
	public void replaceBeforeCursor(int n, CharSequence text) {
		InputConnection ic = getCurrentInputConnection();
		if (ic != null) {
			ic.beginBatchEdit();
			// Ending the composition first makes n count committed chars, including what was
			// composing.
			ic.finishComposingText();
			ic.deleteSurroundingText(n, 0);
			ic.commitText(text.toString(), 1);
			ic.endBatchEdit();
		}
	}

	// ----- candidates

	/** Shows the candidates (none hides the bar), with the one at sel highlighted. */
	public void showCandidates(Dictionary d, int sel) {
		// Dictionary is a collection of strings and is copied, so later changes to it do not reach
		// the bar.
		candidates = d == null ? new ArrayList<String>() : new ArrayList<String>(d);
		// A negative sel such as -1 highlights the first candidate; an empty list always gives -1.
		selectedCandidate = candidates.isEmpty() ? -1 : Math.max(sel, 0);
		// Before the input view exists only the list and the selection are kept, so picking and
		// the arrows already work.
		if (candidateBar == null) {
			return;
		}
		candidateBar.removeAllViews();
		float density = getResources().getDisplayMetrics().density;
		for (int i = 0; i < candidates.size(); i++) {
			final int index = i;
			TextView tv = new TextView(this);
			tv.setText(candidates.get(i));
			tv.setTextSize(20);
			tv.setPadding((int) (12 * density), (int) (6 * density), (int) (12 * density), (int) (6 * density));
			// index is captured per view, so each tap picks its own candidate.
			tv.setOnClickListener(v -> pickCandidate(index));
			candidateBar.addView(tv);
		}
		candidateScroll.setVisibility(candidates.isEmpty() ? View.GONE : View.VISIBLE);
		// The arrow shown over the candidates goes with them.
		if (candidates.isEmpty()) {
			symbolPopup.showAt(0, 0, false);
		}
		highlightCandidate();
	}

	private void highlightCandidate() {
		// The strip takes the skin's background; the highlighted candidate is yellow and the rest
		// are white.
		int base = getSkinInfo().getStyle().backgroundColor;
		candidateScroll.setBackgroundColor(base);
		for (int i = 0; i < candidateBar.getChildCount(); i++) {
			TextView tv = (TextView) candidateBar.getChildAt(i);
			tv.setTextColor(i == selectedCandidate ? Color.YELLOW : Color.WHITE);
		}
	}

	public void pickCandidate(int index) {
		// The range check turns -1 or a stale index into a no-op.
		if (automata != null && index >= 0 && index < candidates.size()) {
			AutomataState st = automata.handleText(index, candidates.get(index), true);
			applyState(st);
			// Applied: a key that picked hands the machine's shared result back empty.
			if (st != null) {
				st.reset();
			}
		}
	}

	public int getSelectedCandidate() {
		return selectedCandidate;
	}

	/**
	 * An arrow or Enter for the candidate bar: the arrows move the highlight and show their
	 * symbol, Enter picks. False when no candidates show.
	 */
	public boolean handleDirectKey(int keyCode) {
		if (candidates.isEmpty()) {
			return false;
		}
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			int step = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1;
			// Wraps at both ends: with four candidates, left from 0 gives (0 - 1 + 4) % 4 = 3, and
			// right from 3 gives 0.
			selectedCandidate = (selectedCandidate + step + candidates.size()) % candidates.size();
			highlightCandidate();
			symbolPopup.showArrowForKeyCode(keyCode);
			// The arrow symbol shows at the keyboard's horizontal middle, on its top edge.
			symbolPopup.showAt(keyboardView.getWidth() / 2, 0, keyboardView.getWindowToken() != null);
			return true;
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			// Enter and the centre key pick the highlighted candidate and are consumed.
			pickCandidate(selectedCandidate);
			return true;
		}
		return false;
	}

	// ----- editors

	public void openEmoticonEditor(int emoid) {
		TSEmoticonEditActivity.start(this, emoid);
	}

	public void openPhraseEditor(int labelId) {
		// A service has no activity task, so NEW_TASK is needed to start the editor; the label id
		// travels as the "labelid" extra.
		startActivity(new Intent(this, TSFQUSEditActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("labelid", labelId));
	}
}
