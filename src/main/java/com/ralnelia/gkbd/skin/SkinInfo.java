/*
 * Describes one skin by id, name and five colours, and builds its SkinStyle and Theme from them on
 * first use. getStyle and getTheme both call load. release drops both, so the next call builds
 * them again.
 */
package com.ralnelia.gkbd.skin;

import com.ralnelia.gkbd.theme.Theme;

/**
 * One skin: its id and the colours its keyboard is drawn in. A skin of the online list that is
 * not installed has no colours (installed false); item is its entry in that list.
 */
public class SkinInfo {
	public boolean installed;
	public String packageName;
	public SkinItem item;
	protected String skinId;
	protected String name;
	private int[] colors;
	private SkinStyle style;
	private Theme theme;

	/** colors: keyboard background, key, function key, pressed key, key text. */
	public SkinInfo(String skinId, String name, int... colors) {
		this.skinId = skinId;
		this.name = name;
		// load reads colors[0] to colors[4] in the order listed above; a placeholder made with no
		// colours holds an empty array.
		this.colors = colors;
		installed = true;
	}

	public String getSkinId() {
		return skinId;
	}

	public String getName() {
		return name;
	}

	/** Builds the styles once; a loaded skin stays loaded until release. */
	public void load() {
		if (style != null) {
			return;
		}
		SkinStyle s = new SkinStyle();
		s.backgroundColor = colors[0];
		s.keyStyle = new KeyStyle(colors[1], colors[4], 4);
		s.functionKeyStyle = new KeyStyle(colors[2], colors[4], 4);
		s.pressedKeyStyle = new KeyStyle(colors[3], colors[4], 4);
		// The preview bubble shares the pressed key's style object.
		s.previewStyle = new PreviewStyle(s.pressedKeyStyle);
		s.previewHeight = 120;
		s.previewMinWidth = 80;
		s.previewOffsetY = -8;
		Theme t = new Theme();
		t.textColor = t.baseAccent = colors[4];
		// XOR with 0xffffff flips the red, green and blue bits and keeps alpha: a pressed colour
		// of 0xff90caf9 gives 0xff6f3506.
		t.pressedTextColor = t.activeAccent = colors[3] ^ 0xffffff;
		theme = t;
		// style is set last, because it is the field load checks to know whether it has run.
		style = s;
	}

	public void release() {
		style = null;
		theme = null;
	}

	public SkinStyle getStyle() {
		load();
		return style;
	}

	public Theme getTheme() {
		load();
		return theme;
	}
}
