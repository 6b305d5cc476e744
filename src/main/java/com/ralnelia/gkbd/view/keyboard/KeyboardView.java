/*
 * Lays out a keyboard's keys row by row, centring each row and sizing keys in units of the widest
 * row. Each key is drawn through one shared KeyRect together with the input machine. Touches
 * become key reports: a down picks the key under the finger and either hands it to the machine as
 * a flick or starts the long-press timer, moves feed the flick, and an up either applies the
 * machine's flick result to the service or reports a tap, unless the long press has already fired.
 * The preview popup follows the pressed key and asks this view for labels and flick drawings.
 */
package com.ralnelia.gkbd.view.keyboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.ralnelia.gkbd.automata.TSAutomata;
import com.ralnelia.gkbd.key.Key;
import com.ralnelia.gkbd.key.Keyboard;
import com.ralnelia.gkbd.skin.SkinInfo;
import com.ralnelia.gkbd.view.popup.KeyPreviewPopup;
import com.ralnelia.globalkeyboard.TSGlobalIME;

/**
 * Draws a keyboard's keys in rows and reports taps and long presses to its listener. A key that
 * the input machine takes as a flick key reports its touch, moves and release to the machine.
 */
public class KeyboardView extends View implements KeyPreviewPopup.KeyLabelProvider {
	public interface KeyListener {
		void onKey(KeyboardView view, Key key, boolean longPress);
	}

	/**
	 * Delay in milliseconds between a down on a non-flick key and its long-press report.
	 */
	private static final int LONG_PRESS_MS = 500;
	private Keyboard keyboard;
	private TSAutomata automata;
	private KeyListener listener;
	private KeyPreviewPopup preview;
	private Bitmap background;
	private int rowHeight;
	/**
	 * The key under the finger since the last down, and null when no key is pressed; onDraw draws
	 * this key as pressed.
	 */
	private Key pressedKey;
	/**
	 * Set when the long press fires, so the up that follows does not also report a tap.
	 */
	private boolean longPressed;
	/**
	 * True when the machine took the pressed key as a flick; it is decided again on each down.
	 */
	private boolean flicking;
	/**
	 * One KeyRect serves every key: setKey is called before each key is drawn.
	 */
	private KeyRect keyRect;
	/**
	 * Bound to the main looper, so the long-press runnable runs on the UI thread, as the touch
	 * handling does.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private Runnable longPress = new Runnable() {
		public void run() {
			// An up or cancel removes the runnable, and the check also covers a press that was
			// cleared in another way.
			if (pressedKey != null) {
				longPressed = true;
				// The preview is hidden before the long press is reported.
				showPreview(null);
				listener.onKey(KeyboardView.this, pressedKey, true);
			}
		}
	};

	public KeyboardView(Context c, KeyListener listener) {
		super(c);
		this.listener = listener;
		keyRect = new KeyRect(c, null, false);
	}

	public void setKeyboard(Keyboard keyboard, TSAutomata automata) {
		this.keyboard = keyboard;
		this.automata = automata;
		// Drops any press in progress, since its key may not belong to the new keyboard.
		pressedKey = null;
		// Before the first layout the width is 0; onLayout lays the keys out again with the real
		// width.
		layoutKeys(getWidth());
		requestLayout();
		invalidate();
	}

	public Keyboard getKeyboard() {
		return keyboard;
	}

	public void setRowHeight(int h) {
		rowHeight = h;
		layoutKeys(getWidth());
		requestLayout();
	}

	public void setBackgroundBitmap(Bitmap bitmap) {
		background = bitmap;
		invalidate();
	}

	/** Shows a bubble over each pressed key when set. */
	public void setPreview(KeyPreviewPopup preview) {
		this.preview = preview;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int rows = keyboard == null ? 0 : keyboard.getRowCount();
		// The height is the row count times rowHeight, so the view measures 0 high until a
		// keyboard and a row height are set. The width is taken from the spec as it is.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), rows * rowHeight);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		layoutKeys(right - left);
	}

	/** Each row is centred; a key unit is the width over the widest row's units. */
	public void layoutKeys(int width) {
		if (keyboard == null) {
			return;
		}
		// A 1000px view whose widest row is 10 units gives a unit of 100px.
		float unit = width / keyboard.getMaxRowWidth();
		for (int row = 0; row < keyboard.getRowCount(); row++) {
			float rowWidth = 0;
			for (int col = 0; col < keyboard.getKeyCount(row); col++) {
				rowWidth += keyboard.getKey(row, col).width;
			}
			// A row of 8 units is then 800px wide and starts at (1000 - 800) / 2 = 100.
			float x = (width - rowWidth * unit) / 2;
			for (int col = 0; col < keyboard.getKeyCount(row); col++) {
				Key key = keyboard.getKey(row, col);
				// Only the edges are cut to ints; x keeps adding in float, so rounding does not
				// build up along the row.
				key.getBounds().set((int) x, row * rowHeight, (int) (x + key.width * unit), (row + 1) * rowHeight);
				x += key.width * unit;
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The skin's background colour is drawn first, and the background bitmap, when set, is
		// stretched over the whole view on top of it.
		SkinInfo skin = TSGlobalIME.getInstance().getSkinInfo();
		canvas.drawColor(skin.getStyle().backgroundColor);
		if (background != null) {
			canvas.drawBitmap(background, null, new Rect(0, 0, getWidth(), getHeight()), null);
		}
		if (keyboard == null) {
			return;
		}
		// One paint per frame, handed to the input machine for each key.
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		for (int row = 0; row < keyboard.getRowCount(); row++) {
			for (int col = 0; col < keyboard.getKeyCount(row); col++) {
				Key key = keyboard.getKey(row, col);
				boolean pressed = key == pressedKey;
				keyRect.setKey(key);
				keyRect.drawBackground(canvas, key.getBounds(), pressed);
				// Cleared before the machine draws, so a label left from the previous frame cannot
				// suppress the default label.
				key.drawnLabel = null;
				if (automata != null) {
					automata.drawKey(canvas, paint, key, skin.getTheme(), pressed, 0);
				}
				// An input machine that drew the face itself leaves the label it drew.
				if (key.drawnLabel == null) {
					keyRect.drawLabel(canvas, key.getBounds(), pressed, key.label);
				}
			}
		}
	}

	/** The key under a point of this view, or null. */
	public Key findKeyAt(int x, int y) {
		if (keyboard != null) {
			for (int row = 0; row < keyboard.getRowCount(); row++) {
				for (int col = 0; col < keyboard.getKeyCount(row); col++) {
					Key key = keyboard.getKey(row, col);
					// The first key in row order wins. Right and bottom edges are outside, so a
					// point on a shared edge goes to the next key.
					if (key.getBounds().contains(x, y)) {
						return key;
					}
				}
			}
		}
		return null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			pressedKey = findKeyAt((int) event.getX(), (int) event.getY());
			longPressed = false;
			// onTouch is only asked about keys the machine accepts, and the touch counts as a
			// flick only when it returns true.
			flicking = pressedKey != null && automata != null && automata.accepts(pressedKey, false)
					&& automata.onTouch(pressedKey, event.getX(), event.getY());
			if (pressedKey != null) {
				showPreview(pressedKey);
				if (!flicking) {
					// Only non-flick keys start the long-press timer.
					handler.postDelayed(longPress, LONG_PRESS_MS);
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (flicking) {
				// The machine is told each move of the flick, and the preview is shown again so it
				// can pick up the changed flick drawing.
				automata.onLongTouch(pressedKey, event.getX(), event.getY());
				showPreview(pressedKey);
			}
			break;
		case MotionEvent.ACTION_UP:
			// Removing the timer here means a short press never also fires a long press.
			handler.removeCallbacks(longPress);
			Key key = pressedKey;
			// The press is cleared before anything is reported, so the redraw below shows the key
			// released.
			pressedKey = null;
			showPreview(null);
			if (key != null && flicking) {
				// The machine's flick result decides what happens; the listener gets no report.
				TSGlobalIME.getInstance().applyState(automata.onFlick(key, event.getX(), event.getY()));
			} else if (key != null && !longPressed) {
				// A tap is reported only when the long press has not fired.
				listener.onKey(this, key, false);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancel reports nothing.
			handler.removeCallbacks(longPress);
			pressedKey = null;
			showPreview(null);
			break;
		}
		// Every event redraws, so pressed and released key faces are always up to date.
		invalidate();
		return true;
	}

	private void showPreview(Key key) {
		if (preview != null) {
			if (key == null) {
				preview.hide();
			} else {
				preview.showForKey(key);
			}
		}
	}

	/** While a key is flicked, the machine's flick view of it, for the keys the machine labels. */
	@Override
	public Drawable getKeyDrawable(Key key) {
		// Null unless this very key is being flicked and the machine has a label for it.
		if (!flicking || key != pressedKey || automata.getKeyLabel(key, false) == null) {
			return null;
		}
		KeyRect[] popup = automata.getPopupKeys(key);
		// The entry at index 1 of the machine's popup keys is returned.
		return popup == null ? null : popup[1];
	}

	/** The input machine's label for the key's preview, or the key's own. */
	@Override
	public CharSequence getKeyLabel(Key key) {
		CharSequence label = automata == null ? null : automata.getKeyLabel(key, false);
		// The machine's label is preferred, so the preview shows what the machine shows on the
		// key.
		return label != null ? label.toString() : key.label;
	}

	@Override
	public float getKeyTextSize(Key key) {
		// Half the key's current height, so the preview text follows the row height.
		return key.getBounds().height() * 0.5f;
	}
}
