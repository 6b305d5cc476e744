package com.ralnelia.gkbd.skin;

import android.content.Context;

import java.util.ArrayList;

/**
 * The skins that come with the keyboard.
 */
public class SkinDefaults {
	private static SkinDefaults instance;
	private ArrayList<SkinInfo> skins = new ArrayList<SkinInfo>();

	public static SkinDefaults getInstance(Context c) {
		if (instance == null) {
			instance = new SkinDefaults();
			instance.skins.add(new SkinInfo(getDefaultSkin(), "Default", 0xff263238, 0xff455a64, 0xff37474f, 0xff90caf9, 0xffffffff));
		}
		return instance;
	}

	/** The id of the skin used when none is chosen. */
	public static String getDefaultSkin() {
		return "default";
	}

	public static SkinInfo getDefaultSkin(Context c) {
		return getInstance(c).getSkin(getDefaultSkin());
	}

	/** The skin of this id, or null. */
	public SkinInfo getSkin(String id) {
		for (SkinInfo skin : skins) {
			if (skin.getSkinId().equals(id)) {
				return skin;
			}
		}
		return null;
	}

	public int getCount() {
		return skins.size();
	}

	public SkinInfo getItem(int i) {
		return skins.get(i);
	}
}
