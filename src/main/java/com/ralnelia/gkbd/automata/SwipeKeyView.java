/*
 * Draws a swipe key. At rest it shows the label's first char in the center and up to four
 * direction chars in cells around it; during a swipe it shows the chosen char large, with a red
 * bar on that side. onTouch stores the key and the start and current touch points. getSwipeChar
 * turns their difference into a direction from 1 to 4 and a char through getCornerChar, and
 * drawInRect calls it on each draw. setKey takes label text from KanaAutomaton.kanaFor, and text
 * sizes and paddings are measured once and then reused for later keys.
 */
package com.ralnelia.gkbd.automata;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.KeyEvent;

import com.ralnelia.gkbd.automata.kana.KanaAutomaton;
import com.ralnelia.gkbd.skin.KeyStyle;
import com.ralnelia.gkbd.skin.SkinInfo;
import com.ralnelia.gkbd.util.DrawUtil;
import com.ralnelia.gkbd.key.Key;
import com.ralnelia.gkbd.view.keyboard.KeyRect;
import com.ralnelia.globalkeyboard.TSGlobalIME;

class SwipeKeyView extends KeyRect {
	public SwipeKeyView(Context context, Key inKey, boolean forPreview) {
		super(context, inKey, forPreview);
		// Four reusable cells for the left, up, right and down chars, indexed by direction minus
		// 1, so drawing allocates no rects.
		cornerRects = new Rect[4];
		for (int i = 0; i < 4; i++) {
			cornerRects[i] = new Rect();
		}
		swipeRect = new Rect();
	}

	@Override
	public void setKey(Key inKey) {
		super.setKey(inKey);
		
		label = null;
		if (inKey != null) {
			
			// Lifts the label by half the key height; getLabelOffsetY returns this value.
			labelOffsetY = 0 - (inKey.getBounds().height()/2);
							
			// Label char 0 is the center, and the following chars are read by getCornerChar for
			// each direction.
			label = KanaAutomaton.kanaFor(inKey);
			// The 0 key gets a fixed four-char label, which matches its kind of 4 in getKeyKind.
			if (inKey.keyCode == KeyEvent.KEYCODE_0) label = "わをんー";
			
			// Padding and inset are set only while they are still 0, so they follow the first
			// key's height: a height of 80 gives padding 4 and inset 8. Padding is at least 1.
			// Inset stays 0 on keys under 10 pixels high and is then computed again on the next
			// setKey.
			if (swipePadding == 0) {
				swipePadding = (int)(inKey.getBounds().height() * 0.05f);
				if (swipePadding < 1) swipePadding = 1;
			}

			if (swipeInset == 0) {
				swipeInset = (int)(inKey.getBounds().height() * 0.1f);
			}
		} else {
			label = null;
		}
	}
	
	/**
	 * Updates the key and the touch position for the given touch action.
	 */
	public void onTouch(Key inKey, float startX, float startY, int mouseAction) {
		// setKey runs on every touch event, so the label is rebuilt from the key passed in each
		// time.
		setKey(inKey);
		
		currentX = (int)startX;
		currentY = (int)startY;
		// Action 0 always restarts the swipe at this point. Action 1 starts it only when no touch
		// is active, so later moves keep the first start point. Action 2 ends the swipe. Every
		// action updates the current point.
		if (mouseAction == 0) {
			this.startX = currentX;
			this.startY = currentY;
			touching = true;
		} else if (mouseAction == 1 && !touching) {
			this.startX = currentX;
			this.startY = currentY;
			touching = true;
		} else if (mouseAction == 2) {
			touching = false;
		}
	}

	/**
	 * Returns 0 when not touching, for the star key, when the move is too small, when the swipe
	 * direction has no char, or on any failure.
	 */
	public char getSwipeChar() {
		
		// Any exception, such as a null key or a label shorter than its kind expects, yields 0.
		try {
			if (!touching) return 0;
			if (key.keyCode == KeyEvent.KEYCODE_STAR) return 0;
			
			Rect rect = key.getBounds();
			
			int w = rect.width();		
			int h = rect.height();		
			int halfw = w / 2;
			int halfh = h / 2;
			
			int dx = currentX - startX;
			int dy = currentY - startY;
			
			int absdx = Math.abs(dx);
			int absdy = Math.abs(dy);
			
			int type = getKeyKind();
			
			// 1 = left
			// 2 = up
			// 3 = right
			// 4 = down
			direction = 0; // no swipe
			// A move counts only once it passes half the key's size on an axis. When both axes
			// pass, the axis with the larger ratio to its half size wins; a tie goes vertical, and
			// kind-3 keys always go vertical. On a 100x80 key, dx 60 and dy -50 give 60/50=1.2
			// against 50/40=1.25, so direction is 2 (up).
			if (absdx > halfw && absdy > halfh) {
				if (type == 3 || ((double) absdx / halfw <= (double) absdy / halfh)) {
					direction = (dy >= 0) ? 4 : 2;
				} else {
					direction = (dx >= 0) ? 3 : 1;
				}
			} else if (absdx > halfw) {
				// Passing only the horizontal half, for example dx -60 on a 100-wide key, gives
				// direction 1 even on a kind-3 key; getCornerChar then returns 0 for it.
				direction = (dx >= 0) ? 3 : 1;
			} else if (absdy > halfh) {
				direction = (dy >= 0) ? 4 : 2;
			}
			return getCornerChar(direction);			    
		} catch (Exception e) {
			return 0;
		}
	}
	
	// number of characters in the key's label; 3 allows only up and down swipes
	private int getKeyKind() {
		if (key == null) return 0;
		if (key.keyCode >= KeyEvent.KEYCODE_1 && key.keyCode <= KeyEvent.KEYCODE_7) return 5;
		else if (key.keyCode == KeyEvent.KEYCODE_8) return 3;
		else if (key.keyCode == KeyEvent.KEYCODE_9) return 5;
		else if (key.keyCode == KeyEvent.KEYCODE_0) return 4;
		else if (key.keyCode == KeyEvent.KEYCODE_POUND) return 4;
		// Keys not listed here are kind 0 and never yield a swipe char.
		return 0;
	}
	
	private char getCornerChar(int whichCorner) {
		if (key == null) return 0;
		
		int kind = getKeyKind();
		// For kinds 5 and 4, direction n reads label index n, so a kind-4 key has no down char.
		// Kind 3 maps up to index 1 and down to index 2.
		if (kind == 5) {
			switch (whichCorner) {
			case 1:
				return label.charAt(1);
			case 2:
				return label.charAt(2);
			case 3:
				return label.charAt(3);
			case 4:
				return label.charAt(4);
			}
		} else if (kind == 4) {
			switch (whichCorner) {
			case 1:
				return label.charAt(1);
			case 2:
				return label.charAt(2);
			case 3:
				return label.charAt(3);
			}
		} else if (kind == 3) {
			switch (whichCorner) {
			case 2:
				return label.charAt(1);
			case 4:
				return label.charAt(2);
			}			
		}	
		return 0;
	}
	
	@Override
	public int getPreviewWidth() {
		// The preview is 30% larger than the key, so a key 100 wide gives 130; a missing key gives
		// 0.
		try {
			Rect rect = key.getBounds();		
			int w = rect.width();
			return (int)(w * 1.3f);
		} catch (Exception e) {
			return 0;
		}
	}
	
	@Override
	public int getPreviewHeight() {
		try {
			Rect rect = key.getBounds();		
			int h = rect.height();
			return (int)(h * 1.3f);
		} catch (Exception e) {
			return 0;
		}
	}
	
	@Override
	public void drawInRect(Canvas canvas, Rect size, boolean isPressed) {
		SkinInfo skin = TSGlobalIME.getInstance().getSkinInfo();
		Rect rect;
		// Returns before canvas.save, so there is nothing to restore.
		if (skin == null) {
			return;					
		}
		// Each later return restores the canvas and recycles the paint, pairing this save.
		canvas.save();		
		
		canvas.clipRect(size);
		rect = size;
		
		Paint paint = DrawUtil.obtainPaint(null);
		
		int labelColor;
		// Faded center color used when the style cannot be read.
		int swipeColor = 0x7f000000;
		try {
			KeyStyle keyStyle = skin.getStyle().keyStyle;
			if (keyStyle.background != null) {
				DrawUtil.drawBackground(canvas, keyStyle.background, rect.left, rect.top, rect.right, rect.bottom);
			}
			
			labelColor = keyStyle.textColor;
			// Keeps the text color's RGB and about half its alpha: 0xFF336699 becomes 0x7F336699.
			swipeColor = (labelColor >> 25) & 0x7f;
			swipeColor = (swipeColor << 24) | (0x00ffffff & labelColor);
		} catch (Exception e) {
			labelColor = 0xff000000;
		}
		int charLabel = labelColor;
				
		// Fitted once to 30% of the first key drawn and reused; the corner and star sizes are
		// cached the same way.
		if (centerTextSize == 0) {
			centerTextSize = DrawUtil.fitTextSize(paint, "あ", rect.width() * 0.3f, rect.height() * 0.3f);
		}
		
		if (key == null) {
			canvas.restore();
			DrawUtil.recyclePaint(paint);
			return;
		}
		
		// The star key has no swipe chars and always draws the same two-line hint text.
		if (key.keyCode == KeyEvent.KEYCODE_STAR) {
			paint.setColor(charLabel);
			if (swipeTextSize == 0) {
				swipeTextSize = DrawUtil.fitTextSize(paint, "゛ ゜\n\n大 / 小", rect.width() * 0.5f, rect.height() * 0.6f);
			}
			paint.setTextSize(swipeTextSize);
			DrawUtil.drawText(canvas, paint, rect, "゛ ゜\n\n大 / 小", 34);
			canvas.restore();
			DrawUtil.recyclePaint(paint);
			return;
		}
	
		// getSwipeChar also sets direction, which the highlight branch below reads.
		char currentChar = getSwipeChar();
		// draw center character
		paint.setTextSize(centerTextSize);
		final int w;
		final int h;
		// With no swipe char, the center char is drawn faded at 70% size and the direction chars
		// go into cells one third of the key wide and high.
		if (currentChar == 0) { // draw corners
			paint.setTextSize(centerTextSize * 0.7f);
		
			paint.setColor(swipeColor);
			String mid = String.valueOf(label.charAt(0));
			DrawUtil.drawText(canvas, paint, rect, mid, 34);
			
			for (int i = 0; i < 4; i++) {
				cornerRects[i].set(rect);
			}
			// A 90x60 key gives 30x20 cells; the up cell spans x 30 to 60 and y 0 to 20 from the
			// key's corner.
			w = (int)(rect.width() / 3.0f);
			h = (int)(rect.height() / 3.0f);

			cornerRects[0].left = rect.left;
			cornerRects[0].top = rect.top + h;
			cornerRects[2].left = rect.right - w;
			cornerRects[2].top = rect.top + h;
			cornerRects[1].left = rect.left + w;
			cornerRects[1].top = rect.top;
			cornerRects[3].left = rect.left + w;
			cornerRects[3].top = rect.bottom - h;
			
			for (int i = 0; i < 4; i++) {
				cornerRects[i].right = cornerRects[i].left + w;
				cornerRects[i].bottom = cornerRects[i].top + h;
			}
			if (cornerTextSize == 0) {
				cornerTextSize = DrawUtil.fitTextSize(paint, "あ", w, h);
			}
			paint.setColor(charLabel);

			paint.setTextSize(cornerTextSize);
	
			for (int i = 0; i < 4; i++) {
				// Cell i shows direction i+1, and directions without a char are skipped.
				char corner = getCornerChar(i + 1);			
				if (corner != 0) {
					DrawUtil.drawText(canvas, paint, cornerRects[i], String.valueOf(corner), 34);
				}
			}
	
		} else {// draw highlight of swipe
			// The chosen char is drawn at 1.5 times the center size, then a bar swipePadding thick
			// is drawn along the inset edge on the swipe's side.
			paint.setTextSize(centerTextSize * 1.5f);
			paint.setColor(charLabel);
			DrawUtil.drawText(canvas, paint, rect, String.valueOf(currentChar), 34);
			swipeRect.set(rect);
			swipeRect.left += swipeInset;
			swipeRect.top += swipeInset;
			swipeRect.right -= swipeInset;
			swipeRect.bottom -= swipeInset;
			
			int edge = swipePadding;
			// With inset 8 and padding 4 on a key spanning x 0 to 100, direction 3 gives a bar
			// from x 88 to 92.
			switch (direction) {
			case 3://right
				swipeRect.left = swipeRect.right - edge;
				break;
			case 4://down
				swipeRect.top = swipeRect.bottom - edge;
				break;
			case 1://left
				swipeRect.right = swipeRect.left + edge;
				break;
			case 2://up
				swipeRect.bottom = swipeRect.top + edge;
				break;
			default:
				edge = 0;
			}
			if (edge > 0) {
				paint.setColor(0xA0FF0000);
				canvas.drawRect(swipeRect, paint);
			}
		}
		DrawUtil.recyclePaint(paint);
		canvas.restore();
		
	}
	
	public int getLabelOffsetY() {
		return labelOffsetY;
	}
	
	public float getExtraOffset(float d) {
		return  0;
	}
	public float getSpacing() {
		return  0;
	}
	public boolean isFixed() {
		return true;
	}
	
	int currentX;
	int currentY;
	int startX;
	int startY;
	boolean touching; 
	/**
	 * Last direction from 0 to 4 computed by getSwipeChar; drawInRect reads it right after that
	 * call.
	 */
	private int direction;
	int labelOffsetY = 0;
	String label = null;
	
	private Rect[] cornerRects;
	private Rect swipeRect;
	private float centerTextSize;
	private float cornerTextSize = 0;
	private float swipeTextSize = 0;

	private int swipePadding;
	private int swipeInset;
}
