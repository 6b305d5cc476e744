package com.ralnelia.gkbd.skin;

import android.content.Context;

import com.ralnelia.gkbd.settings.SettingsStore;

import java.util.ArrayList;

/**
 * The skins that come with the keyboard.
 */
public class SkinDefaults {
	private static SkinDefaults instance;
	private ArrayList<SkinInfo> skins = new ArrayList<SkinInfo>();
	private Context context;

	public static SkinDefaults getInstance(Context c) {
		if (instance == null) {
			instance = new SkinDefaults();
			instance.context = c;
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

	/** Marks an online skin installed when it is a local one, and selected when it is current. */
	public void register(SkinItem item) {
		item.installed = getSkin(item.skinId) != null;
		item.selected = item.installed && item.skinId.equals(SettingsStore.getInstance(context).getCurrentSkin());
	}

	public int getCount() {
		return skins.size();
	}

	public SkinInfo getItem(int i) {
		return skins.get(i);
	}
}
