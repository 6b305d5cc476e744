/*
 * Handles Japanese input for the keyboard. Key presses, flicks and 12-key kana output become text
 * segments in a layered composing buffer, and a letter converter turns them into kana there. The
 * conversion engine then predicts candidates from that buffer or converts it into clauses, and the
 * global IME shows them. ModeState holds the conversion state, the symbol-list toggle and the
 * keyboard layout, and applyModeState is where changes to it become dictionary and engine
 * switches. Each commit goes through InputBridge and is also appended to committedText, which
 * verifyCommitted and onUpdateSelection compare with the editor to spot outside cursor moves and
 * reset the composition. setContext must run before any key arrives, because it creates the
 * composing buffer and the engines.
 */
package com.ralnelia.gkbd.automata;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;

import com.ralnelia.gkbd.KeyboardEnvironment;
import com.ralnelia.gkbd.automata.kana.KanaAutomaton;
import com.ralnelia.gkbd.automata.kana.KanaOutput;
import com.ralnelia.gkbd.dic.Dictionary;
import com.ralnelia.gkbd.theme.Theme;
import com.ralnelia.gkbd.util.DrawUtil;
import com.ralnelia.gkbd.util.InputBridge;
import com.ralnelia.gkbd.key.Key;
import com.ralnelia.gkbd.view.keyboard.KeyRect;
import com.ralnelia.globalkeyboard.TSGlobalIME;

import java.util.ArrayList;
import java.util.regex.Pattern;

import jp.co.omronsoft.openwnn.ComposingText;
import jp.co.omronsoft.openwnn.JAJP.OpenWnnEngineJAJP;
import jp.co.omronsoft.openwnn.JAJP.Romkan;
import jp.co.omronsoft.openwnn.JAJP.RomkanFullKatakana;
import jp.co.omronsoft.openwnn.JAJP.RomkanHalfKatakana;
import jp.co.omronsoft.openwnn.LetterConverter;
import jp.co.omronsoft.openwnn.StrSegment;
import jp.co.omronsoft.openwnn.StrSegmentClause;
import jp.co.omronsoft.openwnn.SymbolList;
import jp.co.omronsoft.openwnn.WnnEngine;
import jp.co.omronsoft.openwnn.WnnWord;

public class TSJapaneseAutomata extends TSAutomata {

    /**
     * Span objects shared by every call to renderComposing. darkSpan, blueSpan and lightSpan mark
     * the text before the cursor, depending on the conversion state. highlightSpan and blackText
     * mark the rest, and underlineSpan always covers the whole composing text.
     */
    private static final CharacterStyle blueSpan = new BackgroundColorSpan(0xff8888ff);
    private static final CharacterStyle darkSpan = new BackgroundColorSpan(0xff66cdaa);
    private static final CharacterStyle lightSpan = new BackgroundColorSpan(0xff9fb6cd);
    private static final CharacterStyle highlightSpan = new BackgroundColorSpan(0xfff0ffff);
    private static final CharacterStyle blackText = new ForegroundColorSpan(0xff000000);
    private static final CharacterStyle underlineSpan = new UnderlineSpan();

    /**
     * Matches text whose last character is an ASCII letter, so "カk" matches and "カ" does not;
     * tryCommitSegment uses it to hold back a trailing letter the converter has not turned into
     * kana yet.
     */
    private static final Pattern alphaEndPattern = Pattern.compile(".*[a-zA-Z]$");

    /**
     * Symbol dictionaries cycled through by caseFlag 1 in applyModeState; dictIndex walks 0, 1, 2
     * and wraps back to 0.
     */
    private static final String[] shiftDictNames = { "j_face", "j", "e" };

    /**
     * Active engine: jajpEngine by default, symbolList in symbol mode, or null after mode keys 101
     * and 102; null makes isDictReady false, so typed text is committed straight from the
     * converter.
     */
    protected WnnEngine wnnEngine = null;
    protected LetterConverter letterConverter = null;
    protected ComposingText composing = null;
    protected SpannableStringBuilder composingSpannable;
    /**
     * Count of commits whose selection update has not arrived yet; onUpdateSelection spends one
     * per update instead of treating the move as external, and verifyCommitted and setActive zero
     * it.
     */
    private int committedCount = 0;
    protected boolean ready = true;
    /**
     * While true, mode key 104 is ignored by applyModeKey.
     */
    protected boolean keyboardLocked = true;
    /**
     * Set by updatePrediction when candidates are shown with an empty layer 1 outside symbol mode;
     * the next onUpdateSelection then returns at once after spending one committedCount.
     */
    private boolean skipNext = false;
    /**
     * 0 after a full reset, 3 after cursor or delete edits, otherwise the value returned by
     * commitWordText (0 when layer 0 is empty, 3 when text remains).
     */
    protected int lastResult = 0;
    /**
     * True while the cursor has been moved back inside the reading; it makes updatePrediction pass
     * the cursor to the engine and makes renderComposing use darkSpan.
     */
    protected boolean midConversion = false;
    private int dictIndex = 0;
    private ModeState modeState = new ModeState();
    private boolean learnEnabled = true;
    private boolean predictEnabled = true;
    private boolean dictEnabled = true;
    private boolean toggleEnabled = true;
    private boolean useDictNames = true;
    /**
     * Bit 0x10 is set while the symbol list is the engine; commitIfMatches only runs while flags
     * is 0.
     */
    private int flags = 0;
    /**
     * True after an automatic commit; commitIfMatches may then drop a space that sits in front of
     * punctuation. clearCandidateState clears it.
     */
    private boolean spacePending = false;
    /**
     * Clause number passed to makeCandidateListOf; 0 makes flushPrediction run a fresh conversion
     * first, cursor moves reset it, and commitWordText advances it after each committed clause.
     */
    private int candidateIndex = 0;
    /**
     * Composing layer that is drawn and committed: 1 for the reading, 2 for converted clauses.
     */
    private int activeIndex = 1;
    /**
     * Last base type, 0 or 1, given to setDictionaryType; restored when the state code returns to
     * 0 or the symbol case ends.
     */
    private int defaultDict = 0;
    /**
     * Built in setContext; matches text ending in any of . , ; : ! ?
     */
    private Pattern punctPattern = null;
    /**
     * Editor offset from the latest onUpdateSelection: the composing start, or the cursor when
     * there is no composing region.
     */
    private int selectionStart = 0;
    /**
     * Editor offset where committedText starts; -1 means commit tracking is off (see
     * consumeSelection).
     */
    private int pendingTail = 0;
    /**
     * Text committed since the last snapshotSelection; verifyCommitted compares it with the editor
     * text in front of the composition.
     */
    private StringBuffer committedText = null;
    /**
     * True while the editor reports a non-empty selection; while false, renderComposing pushes
     * even an empty composing text.
     */
    private boolean selectionFlag = true;
    private boolean initDone = false;
    private OpenWnnEngineJAJP jajpEngine;
    private SymbolList symbolList;
    private Romkan romkan;
    private RomkanFullKatakana fullKatakana;
    private RomkanHalfKatakana halfKatakana;

    /**
     * Recreated on each setContext; message 0 runs a deferred prediction and message 2 closes the
     * engines.
     */
    MessageHandler handler;

    /**
     * In 12-key mode the kana helper supplies the unshifted label; null leaves the caller's
     * default label in place.
     */
    @Override
    public CharSequence getKeyLabel(Key key, boolean shifted) {
        if (!shifted && modeIndex == 1 && kanaHelper != null) {
            return kanaHelper.preview(key);
        } else {
            return null;
        }
    }

    /**
     * Clears the IME input state and candidate bar, creates the kana helper once, and picks
     * modeIndex by a case-insensitive match of the "mode" parameter against modeNames.
     */
    @Override
    public void parseQuery(String query) {
        super.parseQuery(query);
        TSGlobalIME globalIME = TSGlobalIME.getInstance();
        globalIME.setInputState(null, true);
        globalIME.showCandidates(null, -1);

        if (kanaHelper == null) {
            kanaHelper = new KanaAutomaton();
        }

        String mode = getParam("mode", MODE_ROMAJI);

        // Set before the search so that an unknown mode value leaves romaji (index 0) selected.
        modeIndex = 0;

        for (int i = 0, c = modeNames.length; i < c; i++) {
            if (modeNames[i].equalsIgnoreCase(mode)) {
                modeIndex = i;
                break;
            }
        }

    }

    /**
     * Created lazily by parseQuery; it only drives input while modeIndex is 1, and is otherwise
     * only reset.
     */
    private KanaAutomaton kanaHelper;
    private final static String MODE_ROMAJI = "romaji";
    private final static String MODE_12KEY = "12key";
    /**
     * Order fixes modeIndex: 0 is romaji, 1 is the 12-key kana layout.
     */
    final static String[] modeNames = { MODE_ROMAJI, MODE_12KEY };
    int modeIndex = 0;

    @Override
    protected void setContext(Context context) {
        // The handler is replaced on every call, but the initDone guard builds the buffer, engines
        // and converters only once, so a later context change keeps the composition and the
        // writable dictionary.
        super.setContext(context);
        handler = new MessageHandler(this);
        if (!initDone) {
            composing = new ComposingText();
            // The writable user dictionary lives in the app's private data directory, named after
            // the package.
            jajpEngine = new OpenWnnEngineJAJP(this.context,
                    "/data/data/" + this.context.getPackageName() + "/writableJAJP.dic");
            wnnEngine = jajpEngine;
            romkan = new Romkan();
            letterConverter = romkan;
            fullKatakana = new RomkanFullKatakana();
            halfKatakana = new RomkanHalfKatakana();
            composingSpannable = new SpannableStringBuilder();
            ready = false;
            committedText = new StringBuffer();
            // Pattern.quote keeps the punctuation literal inside the character class.
            punctPattern = Pattern.compile(".*["
                    + Pattern.quote(".,;:!?") + "]$");
            if (symbolList == null) {
                symbolList = new SymbolList(this.context, 1);
            }
            initDone = true;
        }
    }

    /**
     * Returns null for null or empty text, which makes processText stop.
     */
    private StrSegment makeSegment(String chars) {
        return chars != null && chars.length() > 0 ? new StrSegment(chars) : null;
    }

    /**
     * Space with an empty buffer commits a plain space. In conversion mode with text it commits
     * the composition and learns it, then adds a space if the editor text does not already start
     * with one. Otherwise an active state passes a right arrow to the global IME, and an idle
     * state starts conversion through switchToMode(1).
     */
    private void handleSpace() {
        if (isInConversion()) {
            if (composing.size(0) == 0) {
                commitText(" ");
                hideCandidates();
                clearCandidateState();
            } else {
                snapshotSelection();
                commitComposing(true);
                addSpaceIfNeeded();
                verifyCommitted();
            }
            // Clearing it keeps commitIfMatches from dropping the space just typed in front of
            // later punctuation.
            spacePending = false;
        } else if (composing.size(0) == 0) {
            commitText(" ");
            hideCandidates();
            clearCandidateState();
        } else if (hasCandidates()) {
            TSGlobalIME.getInstance().handleDirectKey(KeyEvent.KEYCODE_DPAD_RIGHT);
        } else {
            switchToMode(1);
        }
    }

    /**
     * True whenever the state code is not 0, whether or not a list is on screen; the initial code
     * -1 also counts.
     */
    private boolean hasCandidates() {
        return modeState != null ? modeState.isActive() : false;
    }

    private boolean hasComposing() {
        return composing != null && composing.size(0) != 0;
    }

    /**
     * With a dictionary, a segment is appended to the buffer and converted. The state then returns
     * to 0 and the buffer is redrawn with prediction. Without a letter converter, a
     * punctuation-ending segment commits the buffer before and after it is added. Without a
     * dictionary, text is committed as soon as the converter reports success. Outside mode 1, a
     * trailing unconverted letter is held back, and a false result from the converter only redraws
     * layer 1.
     */
    private void insertSegment(StrSegment segment) {
        boolean dictReady = isDictReady();
        if (dictReady) {
            boolean addSpaceBefore = false;
            if (letterConverter == null) {
                if (punctPattern.matcher(segment.string).matches()) {
                    addSpaceBefore = true;
                    commitComposing(true);
                }
                appendSegment(segment);
            } else {
                appendSegment(segment);
                letterConverter.convert(composing);
            }

            if (addSpaceBefore) {
                commitComposing(true);
            } else {
                // Marks the buffer as edited before the redraw that schedules a prediction.
                lastResult = 1;
                resetComposing(true, true);
            }
        } else {
            appendSegment(segment);
            boolean converted = letterConverter != null ? letterConverter.convert(composing) : true;
            if (converted) {
                if (!modeState.isModeOn()) {
                    tryCommitSegment();
                } else {
                    commitComposing(false);
                }
            } else {
                renderComposing(1, false, true);
            }
        }
    }

    /**
     * Asks the engine for predictions from the reading, but only when a dictionary is ready or
     * symbol mode is on. While midConversion, the layer-1 cursor goes in place of -1, tying the
     * prediction to the text before the cursor. A count above 0 fills the candidate bar; otherwise
     * it is hidden.
     */
    private void updatePrediction() {
        int cursor = composing.getCursor(1);
        boolean useDict = isDictReady() || modeState.isCaseOne();
        int count = useDict ? (midConversion ? wnnEngine.predict(composing, 0, cursor)
                : wnnEngine.predict(composing, 0, -1)) : 0;
        if (count > 0) {
            skipNext = composing.size(1) != 0 || modeState.isCaseOne() ? false : true;
            showCandidates(wnnEngine);
        } else {
            hideCandidates();
        }
    }

    /**
     * While converting, the cursor never moves below position 1, so the first clause keeps at
     * least one character. When idle outside conversion mode, the first press only sets
     * midConversion. candidateIndex is reset so the next layer-2 draw converts again.
     */
    private void moveCursorLeft() {
        if (modeState.isActive()) {
            if (modeState.isStateTwo()) {
                midConversion = true;
            }
            if (1 < composing.getCursor(1)) {
                composing.moveCursor(1, -1);
            }
        } else if (midConversion) {
            composing.moveCursor(1, -1);
        } else if (isInConversion()) {
            composing.moveCursor(1, -1);
        } else {
            midConversion = true;
        }
        candidateIndex = 0;
        lastResult = 3;
        renderComposing(activeIndex, true, true);
    }

    /**
     * Outside conversion, the cursor steps right until the end of the reading. Inside, a cursor
     * already at the end (e.g. reading length 3, cursor 3) ends conversion: state 0, midConversion
     * off and layer 1 drawn; otherwise the cursor steps one to the right.
     */
    private void moveCursorRight() {
        int target = activeIndex;
        if (midConversion || modeState.isActive()) {
            int size = composing.size(1);
            if (composing.getCursor(1) == size) {
                midConversion = false;
                ModeState state = new ModeState();
                state.stateCode = 0;
                applyModeState(state);
                target = 1;
            } else {
                if (modeState.isStateTwo()) {
                    midConversion = true;
                }
                composing.moveCursor(1, 1);
            }
        } else if (composing.getCursor(1) < composing.size(1)) {
            composing.moveCursor(1, 1);
        }
        candidateIndex = 0;
        lastResult = 3;
        renderComposing(target, true, true);
    }

    /**
     * Returns true for unlisted keys without touching the composition, and false for call and
     * volume keys. The remaining keys reinitialise the engine and reset the composition; of these,
     * only DPAD_CENTER and DEL then report true.
     */
    boolean handleControlKey(int keyCode) {
        boolean hasContent = false;
        switch (keyCode) {
            default:
                return true;
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return false;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MENU:
                hasContent = false;
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_DEL:
                hasContent = true;
                break;
        }

        // The engine is reinitialised before the reset so that the prediction triggered by
        // resetComposing starts from a fresh engine state.
        if (wnnEngine != null) {
            wnnEngine.init();
        }
        resetComposing(true, true);

        return hasContent;
    }

    /**
     * Forces state code 0, which brings back defaultDict if the code changed, and redraws layer 1.
     * The flags decide whether prediction is refreshed and whether an empty text is still sent.
     */
    private void resetComposing(boolean commitComposings, boolean forceEmptyUnderline) {
        ModeState state = new ModeState();
        state.stateCode = 0;
        applyModeState(state);
        renderComposing(1, commitComposings, forceEmptyUnderline);
    }

    /**
     * Redraws layer `layer` as a styled composing text and makes it the active layer. For a
     * reading with no conversion going on, cursorPos drops to 0, so only the underline is added.
     * On layer 2 in state 1, blueSpan covers the first clause and highlightSpan the remaining
     * clauses. midConversion, or a cursor before the end in conversion mode, gives darkSpan up to
     * the cursor. State 2 gives lightSpan.
     */
    private void renderComposing(int layer, boolean commitComposings, boolean forceEmptyUnderline) {
        activeIndex = layer;
        InputBridge bridge = InputBridge.getInstance();
        if (commitComposings) {
            // Runs before the text is read because on layer 2 flushPrediction converts the buffer
            // and fills the clauses that are drawn next.
            flushPrediction();
        }

        composingSpannable.clear();
        composingSpannable.insert(0, composing.toString(layer));

        int cursor = composing.getCursor(layer);
        if (bridge != null && (composingSpannable.length() != 0 || forceEmptyUnderline)) {
            boolean underlineBlockVisible = true;
            if (cursor != 0) {
                int cursorPos = cursor;
                if ((midConversion && !modeState.isStateTwo())
                        || (isInConversion() && cursor < composing.size(1))) {
                    composingSpannable.setSpan(darkSpan, 0, cursor, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (!modeState.isStateTwo()) {
                    if (layer == 2) {
                        // cursorPos becomes the length of the first clause; with clauses "今日" and
                        // "は" the blue span covers 0 to 2 and the highlight 2 to 3.
                        cursorPos = composing.toString(layer, 0, 0).length();
                        composingSpannable.setSpan(blueSpan, 0, cursorPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        cursorPos = 0;
                    }
                } else {
                    composingSpannable.setSpan(lightSpan, 0, cursor, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                if (cursorPos != 0) {
                    composingSpannable.setSpan(highlightSpan, cursorPos, composing.toString(layer).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    composingSpannable.setSpan(blackText, 0, composing.toString(layer).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            composingSpannable.setSpan(underlineSpan, 0, composingSpannable.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            int count = composing.toString(layer, 0, cursor - 1).length();
            // A cursor of 0 sends the composing text with 0 instead of 1 as the second argument.
            if (cursor == 0) {
                underlineBlockVisible = false;
            }
            // Empty text reaches the editor only when no selection is active.
            if ((composingSpannable.length() != 0) || (!selectionFlag)) {
                bridge.setComposing(composingSpannable, underlineBlockVisible ? 1 : 0);
            }
        }
    }

    /**
     * On layers 0 and 1, a reading outside conversion schedules a prediction 200 ms later,
     * replacing any pending one, so fast typing triggers one lookup after a pause. Otherwise the
     * prediction runs now, or the bar is hidden when prediction is off. On layer 2, clause
     * candidateIndex is listed, converting first when that index is 0. An empty list returns the
     * cursor to the end of the reading.
     */
    private void flushPrediction() {
        switch (activeIndex) {
            case 1:
            case 0:
                if (predictEnabled || modeState.isCaseOne() || modeState.isStateTwo()) {
                    if (composing.size(1) != 0 && !modeState.isActive()) {
                        handler.removeMessages(0);
                        handler.sendMessageDelayed(handler.obtainMessage(0), 200L);
                    } else {
                        handler.removeMessages(0);
                        updatePrediction();
                    }
                } else {
                    handler.removeMessages(0);
                    hideCandidates();
                }
                break;
            case 2:
                if (candidateIndex == 0) {
                    handler.removeMessages(0);
                    wnnEngine.convert(composing);
                }
                int count = wnnEngine.makeCandidateListOf(candidateIndex);
                if (count != 0) {
                    composing.setCursor(2, 1);
                    showCandidates(wnnEngine);
                } else {
                    composing.setCursor(1, composing.toString(1).length());
                    hideCandidates();
                }
                break;
        }
    }

    /**
     * Learns the chosen word only when an engine exists, then commits its candidate text.
     */
    private int commitWord(WnnWord word) {
        if (wnnEngine != null) {
            learnWord(word);
        }
        return commitWordText(word.candidate);
    }

    /**
     * Commits the active layer up to its cursor and returns commitWordText's result, or the
     * previous lastResult when the cursor is 0. Conversion mode first moves the cursor to the end,
     * so the whole reading goes. With record, state 1 learns the first clause and other states
     * learn the output paired with its layer-1 reading. Without record, the engine's learning
     * sequence is broken instead.
     */
    private int commitComposing(boolean record) {
        if (isInConversion()) {
            composing.setCursor(1, composing.size(1));
        }
        int index = activeIndex;
        int cursor = composing.getCursor(index);
        if (cursor == 0) {
            return lastResult;
        }
        String output = composing.toString(index, 0, cursor - 1);
        if (wnnEngine != null) {
            if (record) {
                if (modeState.isStateOne()) {
                    learnSegment(0);
                } else if (composing.size(1) != 0) {
                    String reading = composing.toString(1, 0, composing.getCursor(index) - 1);
                    learnWord(new WnnWord(output, reading));
                }
            } else {
                clearCandidateState();
            }
        }
        return commitWordText(output);
    }

    /**
     * When the last segment ends in a letter, everything before it is committed and the cursor is
     * moved back, so "カk" commits "カ" and keeps "k" composing.
     */
    private void tryCommitSegment() {
        int index = activeIndex;
        StrSegment seg = composing.getStrSegment(index, -1);
        if (isAlphaEnd(seg.string)) {
            composing.moveCursor(1, -1);
            commitComposing(false);
            composing.moveCursor(1, 1);
        } else {
            commitComposing(false);
        }
    }

    /**
     * Commits the whole composition before a deactivation. Active conversion commits every clause
     * with learning, an idle reading is committed from the end of its cursor, and the editor is
     * checked afterwards.
     */
    private void commitAll() {
        snapshotSelection();
        if (modeState.isActive()) {
            learnAndCommit();
        } else {
            composing.setCursor(1, composing.size(1));
            lastResult = commitComposing(true);
        }
        verifyCommitted();
    }

    /**
     * Commits literal text, counts it for onUpdateSelection and marks spacePending. It then resets
     * the state without refreshing prediction.
     */
    private void commitText(String text) {
        InputBridge bridge = InputBridge.getInstance();
        bridge.commit(text, 1);
        committedText.append(text);
        committedCount++;
        spacePending = true;
        resetComposing(false, false);
    }

    /**
     * Commits the word, removes the committed part of the active layer and puts the cursor at the
     * end of what remains. When layer-2 clauses are left, state 1 is kept and the next clause is
     * drawn. Otherwise the state resets to the reading. If commitIfMatches handled punctuation,
     * prediction is not refreshed.
     */
    private int commitWordText(String word) {
        int index = activeIndex;
        InputBridge bridge = InputBridge.getInstance();
        bridge.commit(word, 1);
        committedText.append(word);
        committedCount++;
        if (composing.getCursor(index) > 0) {
            composing.deleteStrSegment(index, 0, composing.getCursor(index) - 1);
            composing.setCursor(index, composing.size(index));
        }
        midConversion = false;
        candidateIndex++;
        if (index == 2 && composing.size(index) == 0) {
            index = 1;
        }
        boolean committed = commitIfMatches();
        spacePending = true;
        if (index == 2) {
            ModeState state = new ModeState();
            state.stateCode = 1;
            applyModeState(state);
            renderComposing(index, !committed, false);
        } else {
            resetComposing(!committed, false);
        }
        if (composing.size(0) == 0) {
            return 0;
        } else {
            return 3;
        }
    }

    /**
     * True only with mode flag 1 and a ready dictionary, which in that mode also needs
     * predictEnabled.
     */
    private boolean isInConversion() {
        return modeState.isModeOn() && isDictReady();
    }

    // Internal mode commands: 103-106 change conversion state or keyboard layout,
    // 101/102 switch to katakana input without an engine, others restore the default engine.
    private void applyModeKey(int key) {
        // Every field of a new ModeState is -1, which applyModeState reads as "leave unchanged",
        // so only the fields set below take effect.
        ModeState state = new ModeState();
        switch (key) {
            // Leaves state 2 by ending any symbol case and resetting to state 0; from any other
            // state it enters state 2.
            case 103:
                if (modeState.isStateTwo()) {
                    state.caseFlag = 0;
                    applyModeState(state);
                    resetComposing(true, true);
                } else {
                    switchToMode(2);
                }
                break;
            case 104:
                if (toggleEnabled && !keyboardLocked) {
                    state.caseFlag = 1;
                    applyModeState(state);
                    resetComposing(true, true);
                }
                break;
            // 105 and 106 choose the layout; setActive sends 105 for romaji and 106 for the 12-key
            // mode.
            case 105:
                state.layerFlag = 1;
                applyModeState(state);
                consumeSelection();
                break;
            case 106:
                state.layerFlag = 2;
                applyModeState(state);
                consumeSelection();
                break;
            // Ends the symbol case first; a fresh ModeState follows so that caseFlag is not
            // applied a second time below.
            default:
                state.caseFlag = 0;
                applyModeState(state);

                state = new ModeState();

                switch (key) {
                    case 101:
                        wnnEngine = null;
                        letterConverter = fullKatakana;
                        break;
                    case 102:
                        wnnEngine = null;
                        letterConverter = halfKatakana;
                        break;
                    default:
                        state.modeFlag = 0;
                        applyModeState(state);

                        wnnEngine = jajpEngine;
                        letterConverter = romkan;
                        break;

                }

                break;
        }

    }

    /**
     * Merges a delta into modeState in a fixed order: mode flag, state code, case flag, dictionary
     * flag, layout. Each section may call setDictionaryType, so a later section's choice replaces
     * an earlier one. Each field is only touched when the delta sets it, and most only when it
     * differs from the current value.
     */
    private void applyModeState(ModeState delta) {

        ModeState base = modeState;

        // A mode change picks base type 1 for mode 1 and 0 otherwise, breaks the engine sequence,
        // and copies the current layer flag into the delta so the keyboard type is sent again
        // below.
        if (delta.modeFlag != -1 && base.modeFlag != delta.modeFlag) {
            if (delta.modeFlag != 1) {
                setDictionaryType(0);
            } else {
                setDictionaryType(1);
            }
            base.modeFlag = delta.modeFlag;
            clearCandidateState();
            if (delta.layerFlag == -1) {
                delta.layerFlag = base.layerFlag;
            }
        }
        // State 0 restores defaultDict, state 2 uses type 4 and any other state uses type 0, which
        // also resets defaultDict to 0.
        if (delta.stateCode != -1 && base.stateCode != delta.stateCode) {
            switch (delta.stateCode) {
                case 0:
                    setDictionaryType(defaultDict);
                    break;
                case 2:
                    setDictionaryType(4);
                    break;
                default:
                    setDictionaryType(0);
                    break;
            }
            base.stateCode = delta.stateCode;
        }
        if (delta.caseFlag != -1) {
            switch (delta.caseFlag) {
                // Each application advances to the next symbol dictionary, j_face then j then e
                // then back, or always "e" when useDictNames is false, and makes the symbol list
                // the engine.
                case 1:
                    dictIndex++;
                    if (dictIndex >= shiftDictNames.length) {
                        dictIndex = 0;
                    }
                    if (useDictNames) {
                        symbolList.setDictionary(shiftDictNames[dictIndex]);
                    } else {
                        symbolList.setDictionary("e");
                    }
                    wnnEngine = symbolList;
                    flags |= 0x10;
                    clearCandidateState();
                    break;
                case 0:
                    if (base.caseFlag != 0) {
                        setDictionaryType(defaultDict);
                        dictIndex = 0;
                        // Clears only the symbol bit.
                        flags &= ~0x10;
                    }
                    break;
            }
            base.caseFlag = delta.caseFlag;
        }
        // The new dictionary flag is stored before setDictionaryType runs, so defaultDict is
        // resolved against it.
        if (delta.dictFlag != -1 && base.dictFlag != delta.dictFlag) {
            base.dictFlag = delta.dictFlag;
            setDictionaryType(defaultDict);
        }
        // Applied whenever set, even if unchanged: layer 2 selects keyboard type 1, any other
        // value type 2.
        if (delta.layerFlag != -1) {
            if (delta.layerFlag != 2) {
                jajpEngine.setKeyboardType(2);
            } else {
                jajpEngine.setKeyboardType(1);
            }
            base.layerFlag = delta.layerFlag;
        }

    }

    /**
     * Maps a requested type through the current dictionary flag: type 0 becomes 2 under flag 1 and
     * 6 under flag 2, and type 1 becomes 5 under flag 3. For example, flag 2 and type 0 sends 6 to
     * the engine. Only types 0 and 1 are remembered as defaultDict.
     */
    private void setDictionaryType(int type) {
        int resolved = type;
        switch (type) {
            case 0:
                switch (modeState.dictFlag) {
                    case 1:
                        resolved = 2;
                        break;
                    case 2:
                        resolved = 6;
                        break;
                }
                break;
            case 1:
                if (modeState.dictFlag == 3) {
                    resolved = 5;
                }
                break;
            default:
                break;
        }
        switch (type) {
            case 0:
            case 1:
                defaultDict = type;
                break;
        }
        jajpEngine.setDictionary(resolved);
    }

    /**
     * Does nothing without a dictionary or when the state code already matches. When the cursor is
     * not mid-reading, state 1 starts converting from position 0. Leaving state 1 sets
     * midConversion, and other switches put the cursor at the end. State 2 is then drawn on layer
     * 1 and every other state on layer 2.
     */
    private void switchToMode(int newMode) {
        if (!isDictReady()) {
            return;
        }
        if (modeState.stateCode != newMode) {
            if (!midConversion) {
                if (newMode == 1) {
                    composing.setCursor(1, 0);
                } else if (modeState.isStateOne()) {
                    midConversion = true;
                } else {
                    composing.setCursor(1, composing.size(1));
                }
            }
            if (newMode == 1) {
                midConversion = false;
            }
            candidateIndex = 0;
            ModeState state = new ModeState();
            int target = (newMode == 2) ? 1 : 2;
            state.stateCode = newMode;
            applyModeState(state);
            renderComposing(target, true, true);
        }
    }

    /**
     * Only in conversion mode with no flags set. If the text returned by getText(2) matches
     * punctPattern and starts with a space while spacePending is set, both characters are deleted
     * and the second is committed again, so " ." becomes ".". Any punctuation match cancels
     * pending prediction and hides candidates. The method then returns true so the caller skips
     * its prediction refresh.
     */
    private boolean commitIfMatches() {
        InputBridge bridge = InputBridge.getInstance();
        if (isInConversion() && flags == 0) {
            CharSequence text = bridge.getText(2);
            if (text != null) {
                if (punctPattern.matcher(text).matches()) {
                    if (text.charAt(0) == ' ' && spacePending) {
                        bridge.deleteText(2, 0);
                        CharSequence skipped = text.subSequence(1, 2);
                        bridge.commit(skipped, 1);
                        committedText.append(skipped);
                        committedCount++;
                    }
                    handler.removeMessages(0);
                    hideCandidates();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Commits a space unless the text from getText(1) already starts with one; without a bridge
     * nothing happens.
     */
    private void addSpaceIfNeeded() {
        InputBridge bridge = InputBridge.getInstance();
        if (bridge != null) {
            CharSequence text = bridge.getText(1);
            if (text != null && text.charAt(0) != ' ') {
                commitText(" ");
            }
        }
    }

    /**
     * 1 while the environment reports a sub mode, which makes handlePress use the key's alternate
     * output.
     */
    private int currentDictIndex() {
        return KeyboardEnvironment.getInstance(context).hasSubMode() ? 1 : 0;
    }

    /**
     * Learning is skipped when disabled or for a null word; callers check wnnEngine first.
     */
    private void learnWord(WnnWord word) {
        if (learnEnabled && word != null) {
            wnnEngine.learn(word);
        }
    }

    /**
     * A clause segment is learned as its own clause word, and any other segment as its text paired
     * with the layer-1 reading over its from and to range. Any exception is swallowed, so learning
     * never stops a commit.
     */
    private void learnSegment(int index) {
        try {
            if (learnEnabled && composing.size(2) > index) {
                StrSegment seg = composing.getStrSegment(2, index);
                if (seg instanceof StrSegmentClause) {
                    StrSegmentClause clause = (StrSegmentClause) seg;
                    wnnEngine.learn(clause.clause);
                } else {
                    String reading = composing.toString(1, seg.from, seg.to);
                    wnnEngine.learn(new WnnWord(seg.string, reading));
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Input is capped at 30 layer-1 segments; further segments are dropped without notice.
     */
    private void appendSegment(StrSegment segment) {
        if (composing.size(1) >= 30) {
            return;
        }
        composing.insertStrSegment(0, 1, segment);
    }

    /**
     * In an active state, learns every layer-2 clause, commits all clauses as one text and resets
     * everything; processText calls it first so that new typing accepts a pending conversion.
     */
    private void learnAndCommit() {
        InputBridge bridge = InputBridge.getInstance();
        if (modeState.isActive()) {
            int count = composing.size(2);
            for (int i = 0; i < count; i++) {
                learnSegment(i);
            }
            String text = composing.toString(2);
            if (bridge != null) {
                bridge.commit(text, 1);
            }
            committedText.append(text);
            committedCount++;
            resetAll();
        }
    }

    /**
     * Without a bridge nothing is reset. Otherwise the editor's composing text is cleared when
     * layer 0 holds text, the buffer and counters are emptied, pending prediction is cancelled and
     * the symbol case ends.
     */
    private void resetAll() {
        InputBridge bridge = InputBridge.getInstance();
        if (bridge != null) {
            if (composing.size(0) != 0) {
                bridge.setComposing("", 0);
            }
            composing.clear();
            midConversion = false;
            lastResult = 0;
            handler.removeMessages(0);
            hideCandidates();
            ModeState state = new ModeState();
            state.caseFlag = 0;
            applyModeState(state);
        }
    }

    private boolean isAlphaEnd(String text) {
        return alphaEndPattern.matcher(text).matches();
    }

    /**
     * False without an engine or with dictionaries disabled; in mode 1 it also needs
     * predictEnabled.
     */
    private boolean isDictReady() {
        if (wnnEngine == null || !dictEnabled) {
            return false;
        }
        return !modeState.isModeOn() || predictEnabled;
    }

    /**
     * Starts commit tracking at the editor offset last reported and empties committedText; without
     * a dictionary the previous snapshot stays.
     */
    private void snapshotSelection() {
        if (!isDictReady()) {
            return;
        }
        pendingTail = selectionStart;
        committedText.delete(0, committedText.length());
    }

    /**
     * Turns tracking off and reports whether it was on.
     */
    private boolean consumeSelection() {
        if (pendingTail < 0) {
            return false;
        }
        pendingTail = -1;
        return true;
    }

    /**
     * Reads committedText's length plus the composing length from the editor and drops the
     * composing part. What is left is compared with committedText. With committedText "今日は" and
     * composing "あ", getText(4) is read and its first three characters compared. A mismatch zeroes
     * committedCount and stops tracking.
     */
    private void verifyCommitted() {
        CharSequence tail = null;
        if (pendingTail < 0) {
            return;
        }
        InputBridge bridge = InputBridge.getInstance();
        int length = composing.toString(activeIndex).length();
        if (bridge != null) {
            tail = bridge.getText(committedText.length() + length);
        }
        if (tail != null) {
            tail = tail.subSequence(0, tail.length() - length);
            if (!tail.equals(committedText.toString())) {
                committedCount = 0;
                consumeSelection();
            }
        }
    }

    /**
     * Breaks the main engine's sequence even when another engine is active.
     */
    private void clearCandidateState() {
        spacePending = false;
        jajpEngine.breakSequence();
    }

    private void hideCandidates() {
        candidates = null;
        TSGlobalIME.getInstance().showCandidates(null, -1);
    }

    /**
     * Words of the current list, in the same order as the entries given to Dictionary, so an index
     * chosen in the IME selects the matching word; null when nothing is listed.
     */
    ArrayList<WnnWord> candidates;

    /**
     * Drains the engine's candidates into the shared Dictionary and into candidates. An empty
     * result sends null instead of an empty dictionary.
     */
    private void showCandidates(WnnEngine engine) {
        Dictionary dictionary = Dictionary.getInstance();
        dictionary.clear();
        candidates = null;
        if (engine != null) {
            while (true) {
                WnnWord word = engine.getNextCandidate();
                if (word == null) {
                    break;
                }
                if (candidates == null) {
                    candidates = new ArrayList<WnnWord>();
                }
                dictionary.add(word.candidate);
                candidates.add(word);
            }
        }
        if (dictionary.size() < 1) {
            dictionary = null;
        }
        TSGlobalIME.getInstance().showCandidates(dictionary, 0);
    }

    /**
     * The kana helper may claim the key first. Space, delete and Enter are declined on key down.
     * Navigation and editing keys are accepted only while something is composing; other keys only
     * when they carry output text.
     */
    @Override
    public boolean accepts(Key key, boolean isKeyDown) {
        if (modeIndex == 1 && kanaHelper != null && kanaHelper.handleKey(key, isKeyDown)) {
            return true;
        }

        // these codes are never taken by this automata
        switch (key.keyCode) {
            case 122:
            case 59:
            case 60:
            case 124:
            case 130:
            case 136:
            case 125:
            case 126:
            case 127:
            case 128:
                return false;
            default:
                break;
        }

        if (isKeyDown) {
            switch (key.keyCode) {
                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_DEL:
                case KeyEvent.KEYCODE_ENTER:
                    return false;
                default:
                    break;
            }
        }

        // The default label sits in the middle of the switch; the cases listed after it still
        // match and break to hasInput.
        switch (key.keyCode) {
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return false;
            default:
                return key.outputText != null && key.outputText.length() > 0;
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DEL:
                break;
        }

        return hasInput();
    }

    /**
     * False before setContext has created the buffer.
     */
    protected boolean hasInput() {
        return composing == null ? false : !composing.isEmpty();
    }

    /**
     * Control keys and space are never text; any other non-null key counts as text only when it
     * has non-empty outputText.
     */
    private boolean isTextKey(Key key) {
        if (key == null) {
            return false;
        }
        switch (key.keyCode) {
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DEL:
                return false;
            default:
                return key.outputText != null && key.outputText.length() > 0;
        }
    }

    /**
     * Always returns null. Any pending conversion is committed first, and null or empty text then
     * stops. Text starting with a tab commits the composition and then the text itself, then
     * resets everything. Any other text goes through insertSegment.
     */
    private AutomataState processText(String text) {
        learnAndCommit();
        if (text == null) {
            return null;
        }
        StrSegment segment = makeSegment(text);
        if (segment == null) {
            return null;
        }
        if (segment.string.charAt(0) != '\t') {
            insertSegment(segment);
            return null;
        }
        commitComposing(true);
        commitText(segment.string);
        resetAll();
        return null;
    }

    /**
     * A negative index returns false, and so does any exception from a missing list or an index
     * out of range.
     */
    private boolean selectCandidate(int index) {
        if (index < 0) {
            return false;
        }
        boolean handled;
        try {
            String word = candidates.get(index).candidate;
            handleText(index, word, true);
            handled = true;
        } catch (Exception e) {
            handled = false;
        }
        return handled;
    }

    /**
     * A selected index above 0 commits that candidate; index 0 falls through to committing the
     * composition when in conversion mode or the cursor is past the start, and conversion mode
     * resets everything afterwards.
     */
    private void convertOrCommit() {
        int selected = TSGlobalIME.getInstance().getSelectedCandidate();
        if (selected > 0) {
            selectCandidate(selected);
            return;
        }
        if (isInConversion() || composing.getCursor(1) >= 1) {
            snapshotSelection();
            lastResult = commitComposing(true);
            verifyCommitted();
            if (isInConversion()) {
                resetAll();
            }
        }
    }

    /**
     * Hardware key path. A key that ModifierState maps to text is processed as text, after a
     * 12-key kana reset. Space goes to handleSpace. With nothing composing and an idle state, only
     * a leftover candidate list can take arrows or Enter; otherwise null reports the key as not
     * handled. Every other key is handled as a composing key.
     */
    @Override
    public AutomataState handleKey(int originalKey, KeyEvent event) {
        boolean hasCandidates = hasCandidates();
        boolean isComposing = hasComposing();

        String keyText = ModifierState.toChar(originalKey);
        if (keyText != null) {
            if (modeIndex == 1 && kanaHelper != null) {
                kanaHelper.reset();
            }
            processText(keyText);
        } else if (originalKey == KeyEvent.KEYCODE_SPACE) {
            handleSpace();
        } else {
            if (!hasCandidates && !isComposing) {
                if (candidates != null && candidates.size() > 0) {
                    TSGlobalIME globalIME = TSGlobalIME.getInstance();
                    if (ModifierState.isArrowKey(originalKey)) {
                        if (globalIME.handleDirectKey(originalKey)) {
                            return result;
                        }
                    } else if (originalKey == KeyEvent.KEYCODE_ENTER) {
                        int selected = globalIME.getSelectedCandidate();
                        if (selectCandidate(selected)) {
                            return result;
                        }
                    }
                }
                return null;
            }
            handleComposingKey(originalKey);
        }

        return result;
    }

    /**
     * With a reading, left and right move the cursor when a dictionary is ready. Without one, left
     * commits, and right commits only in layout 2. Enter and centre convert or commit. Delete in
     * an active state cancels conversion back to the end of the reading. With several segments, or
     * a cursor at 0, it deletes from layer 1. A single segment under the cursor clears everything.
     * With no reading, left and right reinitialise the engine and reset, and other keys go to
     * handleControlKey.
     */
    private AutomataState handleComposingKey(int keyCode) {
        if (composing.size(1) > 0) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (!isDictReady()) {
                        commitComposing(false);
                    } else {
                        moveCursorLeft();
                    }
                    return null;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (!isDictReady()) {
                        if (modeState.layerFlag == 2) {
                            commitComposing(false);
                        }
                    } else {
                        moveCursorRight();
                    }
                    return null;
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    convertOrCommit();
                    return null;
                case KeyEvent.KEYCODE_DEL:
                    lastResult = 3;
                    if (modeState.isActive()) {
                        composing.setCursor(1, composing.toString(1).length());
                        midConversion = false;
                    } else if (composing.size(1) != 1 || composing.getCursor(1) == 0) {
                        composing.delete(1, false);
                    } else {
                        resetAll();
                        return null;
                    }
                    resetComposing(true, true);
                    return null;
                default:
                    return null;
            }
        } else {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (isDictReady()) {
                        wnnEngine.init();
                    }
                    lastResult = 3;
                    resetComposing(true, true);
                    return null;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (isDictReady()) {
                        wnnEngine.init();
                    }
                    lastResult = 3;
                    resetComposing(true, true);
                    return null;
            }
        }
        handleControlKey(keyCode);
        return null;
    }

    /**
     * Last key given to handlePress; getName reads it.
     */
    Key currentKey;

    /**
     * In 12-key mode the kana helper may claim the key. When its output reports changed, the last
     * segment is deleted first, so the new kana replaces it instead of adding to it. Other keys
     * reset the helper and choose the normal or alternate output by sub mode. Text keys then go to
     * processText, space to handleSpace and the rest to handleComposingKey.
     */
    @Override
    public AutomataState handlePress(Key key, boolean longPress) {
        currentKey = key;
        String output;
        int keyCode = key.keyCode;

        if (modeIndex == 1 && kanaHelper != null && kanaHelper.handleKey(key, longPress)) {
            KanaOutput result = kanaHelper.process(key);
            if (result != null && !result.isEmpty()) {
                if (result.changed) {
                    composing.delete(1, false);
                }
                processText(result.text);
            }
            return null;
        }

        if (kanaHelper != null) {
            kanaHelper.reset();
        }
        int set = currentDictIndex();
        if (set == 0) {
            output = key.outputText;
        } else {
            output = key.altOutputText;
        }

        if (isTextKey(key)) {
            return processText(output);
        } else if (keyCode == KeyEvent.KEYCODE_SPACE) {
            handleSpace();
            return null;
        }
        return handleComposingKey(keyCode);
    }

    /**
     * Commits any composition, then restores state 0, mode 0, layout 1 and no symbol case. The
     * layout for modeIndex is applied next, then the romaji converter, engine init and a zeroed
     * commit count.
     */
    @Override
    public void setActive(boolean isComposing) {
        if (kanaHelper != null) {
            kanaHelper.reset();
        }
        if (isComposing) {
            commitAll();
        }
        resetAll();
        composing.clear();
        consumeSelection();
        ModeState state = new ModeState();
        state.caseFlag = 0;
        state.layerFlag = 1;
        state.modeFlag = 0;
        state.stateCode = 0;
        applyModeState(state);

        if (modeIndex == 0) {
            applyModeKey(105);
        } else if (modeIndex == 1) {
            applyModeKey(106);
        }
        letterConverter = romkan;
        consumeSelection();
        hideCandidates();
        lastResult = 0;
        midConversion = false;
        if (isDictReady()) {
            clearCandidateState();
        }
        if (wnnEngine != null) {
            wnnEngine.init();
        }
        committedCount = 0;
    }

    /**
     * Returns the reading character before the layer-1 cursor for a text key. A small ゃ, ゅ or ょ
     * after one of the listed kana is returned with it, so "しゅ" stays whole. A single small kana
     * maps to the full-size one at the same index, e.g. "っ" to "つ". Any failure, such as a cursor
     * at 0, returns null.
     */
    @Override
    public String getName() {
        if (!isTextKey(currentKey)) {
            return null;
        }
        try {
            int index = composing.getCursor(1);
            String text = composing.toString(1);
            String word = text.substring(index - 1, index);
            char letter = word.charAt(0);
            String twoLetter = "ゃゅょ";
            String smallLetter = "ぁぃぅぇぉゃゅょっ";
            String normalLetter = "あいうえおやゆよつ";
            if (index > 1 && twoLetter.indexOf(letter) >= 0) {
                char previous = text.charAt(index - 2);
                if ("きぎしじちぢにひびぴみり".indexOf(previous) >= 0) {
                    word = String.valueOf(previous) + String.valueOf(letter);
                }
            }
            if (word.length() == 1) {
                int offset = smallLetter.indexOf(letter);
                if (offset >= 0) {
                    word = normalLetter.substring(offset, offset + 1);
                }
            }

            return word;
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public AutomataState handleText(int position, CharSequence text, boolean isCandidate) {
        boolean invalid;
        int count = candidates == null ? 0 : candidates.size();
        invalid = position < 0 || position >= count;

        // An index outside the list commits the composition and resets through setActive.
        if (invalid) {
            setActive(true);
            return null;
        }

        snapshotSelection();
        if (isInConversion()) {
            composing.clear();
        }
        WnnWord word = candidates.get(position);
        snapshotSelection();
        if (isInConversion()) {
            composing.clear();
        }
        // In conversion mode the buffer is cleared before the commit, so only the candidate is
        // written; a space follows unless the symbol case is on.
        lastResult = commitWord(word);
        if (isInConversion() && !modeState.isCaseOne()) {
            addSpaceIfNeeded();
        }
        verifyCommitted();
        // In symbol mode spacePending is cleared so commitIfMatches keeps any space before later
        // punctuation.
        if (modeState.isCaseOne()) {
            spacePending = false;
        }
        return result;
    }

    /**
     * Tracks editor cursor updates. A non-empty selection ends commit tracking. Updates expected
     * after commits, or after skipNext, are spent without further checks. With a reading and a
     * composing region, the text is only redrawn. Otherwise a cursor that moves back or past the
     * committed span ends tracking. For example, pendingTail 10 with two committed characters
     * gives 12, and 15 counts as outside. A missing composing region also applies. A reset follows
     * when no selection remains or the selection state changed.
     */
    @Override
    public boolean onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd,
            int candidateStart, int candidateEnd) {
        selectionStart = candidateStart < 0 ? newSelEnd : candidateStart;
        boolean wasSelecting = selectionFlag;
        boolean requiresReset = false;
        if (newSelStart != newSelEnd) {
            consumeSelection();
            selectionFlag = true;
        } else {
            selectionFlag = false;
        }
        if (skipNext) {
            skipNext = false;
            if (committedCount > 0) {
                committedCount--;
            }
            return true;
        }

        InputBridge bridge = InputBridge.getInstance();

        // candidateStart and candidateEnd are both negative when the editor has no composing
        // region.
        boolean isSelecting = candidateStart < 0 && candidateEnd < 0;
        if (!(composing.size(1) == 0 || isSelecting)) {
            renderComposing(activeIndex, false, true);
        } else if (committedCount > 0) {
            committedCount--;
        } else {
            int composeEnd = pendingTail + committedText.length();

            // consumeSelection is evaluated only when the move test holds; a missing composing
            // region enters the block regardless.
            if ((newSelEnd < oldSelEnd || composeEnd < newSelEnd) && consumeSelection() || isSelecting) {

                if (isDictReady()) {
                    clearCandidateState();
                }

                if (bridge != null && isSelecting && composing.size(1) != 0) {
                    bridge.resetSelection();
                }

                if (wasSelecting != selectionFlag || !selectionFlag) {
                    requiresReset = true;
                }
            }
        }
        if (requiresReset) {
            resetAll();
        }

        return true;
    }

    /**
     * Rects reused on every drawKey: keyBounds splits the key into left and right halves, and
     * labelBounds is its lower half.
     */
    private Rect[] keyBounds;
    private Rect labelBounds;

    /**
     * Fitted once from the first key drawn and then reused for all keys.
     */
    private float hiraganaSize = 0f;
    private float punctSize = 0f;
    private float caseSize = 0f;

    /**
     * Holds a plain reference to its automata; what 0 runs the deferred prediction, what 2 closes
     * both engines.
     */
    static class MessageHandler extends Handler {

        private TSJapaneseAutomata owner;

        public MessageHandler(TSJapaneseAutomata host) {
            owner = host;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    owner.updatePrediction();
                    break;
                case 2:
                    if (owner.jajpEngine != null) {
                        owner.jajpEngine.close();
                    }
                    if (owner.symbolList != null) {
                        owner.symbolList.close();
                    }
                    break;
            }

        }

    }

    /**
     * In a delta, -1 means "no change". The live modeState also starts at -1 everywhere, so the
     * first value applied to each field counts as a change, and isActive is true until state 0 is
     * applied.
     */
    private class ModeState {

        public int modeFlag = -1;
        public int stateCode = -1;
        public int caseFlag = -1;
        public int dictFlag = -1;
        public int layerFlag = -1;

        public boolean isStateOne() {
            return stateCode == 1;
        }

        public boolean isStateTwo() {
            return stateCode == 2;
        }

        public boolean isActive() {
            return stateCode != 0;
        }

        public boolean isCaseOne() {
            return caseFlag == 1;
        }

        public boolean isModeOn() {
            return modeFlag == 1;
        }
    }

    /**
     * Draws only in 12-key mode, and only on keys 0 to 9, star (index 10) and pound (index 11).
     * Digit keys show the first character of their output text. Star shows the two voicing marks
     * in the halves and the large/small label in the lower half. Pound shows the comma and period
     * marks. Key 0 also shows the long vowel mark in the accent colour.
     */
    @Override
    public void drawKey(Canvas canvas, Paint paint, Key key, Theme theme, boolean activated,
            int defaultColor) {
        if (modeIndex != 1) {
            return;
        }
        int index;
        if (key.keyCode >= KeyEvent.KEYCODE_0 && key.keyCode <= KeyEvent.KEYCODE_9) {
            index = key.keyCode - KeyEvent.KEYCODE_0;
        } else if (key.keyCode == KeyEvent.KEYCODE_STAR) {
            index = 10;
        } else if (key.keyCode == KeyEvent.KEYCODE_POUND) {
            index = 11;
        } else {
            return;
        }

        Rect bounds = key.getBounds();
        
        if (labelBounds == null) {
            labelBounds = new Rect(bounds);
        } else {
            labelBounds.set(bounds);
        }

        if (keyBounds == null) {
            keyBounds = new Rect[2];
        }
        for (int i = 0; i < 2; i++) {
            if (keyBounds[i] == null) {
                keyBounds[i] = new Rect(bounds);
            } else {
                keyBounds[i].set(bounds);
            }
            if (i == 0) {
                keyBounds[i].right = (bounds.left + bounds.right) / 2;
            } else {
                keyBounds[i].left = keyBounds[i - 1].right;
            }
        }
        
        // Moves the label area's top to the key's middle, leaving its lower half.
        labelBounds.top = (bounds.bottom + bounds.top) / 2;

        if (hiraganaSize == 0f) {
            hiraganaSize = DrawUtil.fitTextSize(paint, "あ", bounds.width() * 0.6f, bounds.height() * 0.6f);
        }

        if (punctSize == 0f) {
            punctSize = DrawUtil.fitTextSize(paint, "、", keyBounds[0].width() * 0.6f, keyBounds[0].height() * 0.6f);
        }

        paint.setTextSize(hiraganaSize);

        int defaultTextColor = activated ? theme.pressedTextColor : theme.textColor;

        // A non-zero defaultColor overrides the theme's text colour.
        if (defaultColor != 0) {
            paint.setColor(defaultColor);
        } else {
            paint.setColor(defaultTextColor);
        }

        if (index < 10) {
            DrawUtil.drawText(canvas, paint, bounds, String.valueOf(key.outputText.charAt(0)), 34);
        } else if (index == 10) {
            paint.setTextSize(punctSize);
            for (int i = 0; i < 2; i++) {
                DrawUtil.drawText(canvas, paint, keyBounds[i], "゛゜".substring(i, i + 1), 36);
            }
            String label = "大 / 小";
            if (caseSize == 0f) {
                caseSize = DrawUtil.fitTextSize(paint, label, labelBounds.width() * 0.8f, labelBounds.height() * 0.8f);
            }
            paint.setTextSize(caseSize);
            DrawUtil.drawText(canvas, paint, labelBounds, label, 34);
        } else if (index == 11) {
            paint.setTextSize(punctSize);
            for (int i = 0; i < 2; i++) {
                DrawUtil.drawText(canvas, paint, keyBounds[i], "、。".substring(i, i + 1), 36);
            }
        }

        if (index == 0) {
            paint.setColor(activated ? theme.activeAccent : theme.baseAccent);
            paint.setTextSize(punctSize);
            DrawUtil.drawText(canvas, paint, labelBounds, "ー", 36);
        }
    }

    /**
     * Slot 0 is always null; slot 1 holds one SwipeKeyView reused for whichever key is touched.
     */
    SwipeKeyView[] candidateViews;

    /**
     * Popups exist only in 12-key mode; other modes return null.
     */
    @Override
    public KeyRect[] getPopupKeys(Key key) {
        if (modeIndex == 1 && kanaHelper != null) {
            if (candidateViews == null) {
                candidateViews = new SwipeKeyView[2];
            }
            candidateViews[0] = null;
            if (candidateViews[1] == null) {
                candidateViews[1] = new SwipeKeyView(context, key, true);
            } else {
                candidateViews[1].setKey(key);
            }
            return candidateViews;
        } else {
            return null;
        }
    }

    /**
     * Passes the touch to the swipe view as phase 0; outside 12-key mode the null popup array
     * throws, which returns false.
     */
    @Override
    public boolean onTouch(Key basekey, float xval, float yval) {
        try {
            KeyRect[] popupKeys = getPopupKeys(basekey);
            SwipeKeyView swipeKeyView = (SwipeKeyView) popupKeys[1];
            swipeKeyView.onTouch(basekey, xval, yval, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same as onTouch, but with phase 1.
     */
    @Override
    public boolean onLongTouch(Key basekey, float xval, float yval) {
        try {
            KeyRect[] popupKeys = getPopupKeys(basekey);
            SwipeKeyView swipeKeyView = (SwipeKeyView) popupKeys[1];
            swipeKeyView.onTouch(basekey, xval, yval, 1);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Moves the swipe view to phase 1, reads the flicked character, then ends with phase 2. A
     * non-zero character is typed and reported to the kana helper. With no character, the flick
     * counts as a plain press of the key. Any failure returns null.
     */
    @Override
    public AutomataState onFlick(Key basekey, float xval, float yval) {
        try {
            KeyRect[] popupKeys = getPopupKeys(basekey);
            SwipeKeyView swipeKeyView = (SwipeKeyView) popupKeys[1];
            swipeKeyView.onTouch(basekey, xval, yval, 1);
            char c = swipeKeyView.getSwipeChar();
            swipeKeyView.onTouch(basekey, xval, yval, 2);
            if (c != 0) {
                if (modeIndex == 1 && kanaHelper != null) {
                    kanaHelper.reset();
                }
                processText(String.valueOf(c));
                if (kanaHelper != null) {
                    kanaHelper.select(basekey, c);
                }

                return result;
            }

            if (kanaHelper != null) {
                handlePress(basekey, false);
                return result;
            }
        } catch (Exception e) {
        }
        return null;
    }

}
