/*
 * Keeps one ordered SkinInfo list for the whole app, rebuilt by reload. The list holds two
 * built-in skins, then each installed skin package, then entries for online skins not found
 * locally. register links online SkinItems to that list. The package receiver set up by
 * getInstance calls reload on every package change, so the list follows installs and removals. All
 * list access is synchronized on the one instance.
 */
package com.ralnelia.gkbd.skin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;

import com.ralnelia.cjk.tsbigkeyboard.R;
import com.ralnelia.gkbd.receiver.TSPackageReceiver;
import com.ralnelia.gkbd.settings.SettingsStore;

import java.util.ArrayList;

/**
 * The skins: first the local ones (those that come with the keyboard, then those installed as
 * skin packages), then the skins of the online list that are not installed. A skin package has a
 * receiver for ACTION_SKIN whose meta-data "skinid" names the skin and "skincolors" gives its five
 * colours (as SkinInfo takes them) as "#aarrggbb" separated by commas.
 */
public class SkinDefaults implements TSPackageReceiver.PackageListener {
	public static final String ACTION_SKIN = "com.ralnelia.gkbd.skin.SKIN";

	private static SkinDefaults instance;
	private ArrayList<SkinInfo> skins = new ArrayList<SkinInfo>();
	private ArrayList<SkinItem> online = new ArrayList<SkinItem>();
	private Context context;

	/**
	 * With a null context: the instance made before, or null.
	 */
	public static synchronized SkinDefaults getInstance(Context c) {
		// The first call with a context builds the list and registers for package changes; the
		// receiver is registered only this once.
		if (instance == null && c != null) {
			instance = new SkinDefaults();
			instance.context = c.getApplicationContext();
			instance.reload();
			new TSPackageReceiver(instance).register(instance.context);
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

	/**
	 * Lists the local skins again, and after them the online skins that are still not installed.
	 */
	public synchronized void reload() {
		skins.clear();
		skins.add(new SkinInfo(getDefaultSkin(), context.getString(R.string.skin_name_default),
				0xff263238, 0xff455a64, 0xff37474f, 0xff90caf9, 0xffffffff));
		skins.add(new SkinInfo("white", context.getString(R.string.skin_name_white),
				0xffeceff1, 0xffffffff, 0xffcfd8dc, 0xff90caf9, 0xff212121));
		PackageManager pm = context.getPackageManager();
		// Every receiver answering ACTION_SKIN is a candidate; its meta-data must give a skinid
		// and at least five colours.
		for (ResolveInfo ri : pm.queryBroadcastReceivers(new Intent(ACTION_SKIN), PackageManager.GET_META_DATA)) {
			Bundle meta = ri.activityInfo.metaData;
			try {
				String[] texts = meta.getString("skincolors").split(",");
				int[] colors = new int[5];
				for (int i = 0; i < colors.length; i++) {
					colors[i] = Color.parseColor(texts[i].trim());
				}
				// A package with no meta-data, fewer than five colours, or a colour
				// Color.parseColor rejects throws before this line, so it is skipped.
				SkinInfo skin = new SkinInfo(meta.getString("skinid"), ri.loadLabel(pm).toString(), colors);
				skin.packageName = ri.activityInfo.packageName;
				skins.add(skin);
			} catch (Exception e) {
				// not a skin the keyboard can draw
			}
		}
		// register changes online, so the loop walks a copy. Running every online item again links
		// a newly installed skin to its local entry, and turns a removed one back into a
		// placeholder.
		for (SkinItem item : new ArrayList<SkinItem>(online)) {
			register(item);
		}
	}

	/** A skin package was added or removed. */
	@Override
	public void onPackageChanged(String packageName, int changeType, String options) {
		// Any change to any package rebuilds the list, whether or not it is a skin package.
		reload();
	}

	/** The local skin of this id, or null. */
	public synchronized SkinInfo getSkin(String id) {
		for (SkinInfo skin : skins) {
			// Placeholders for online skins are skipped, so only a local skin with colours is
			// returned.
			if (skin.installed && skin.getSkinId().equals(id)) {
				return skin;
			}
		}
		return null;
	}

	/**
	 * Takes a skin of the online list: marked installed when it is a local one (and selected when
	 * that is the current skin), else listed after the local skins. An earlier entry of the same id
	 * is replaced.
	 */
	public synchronized void register(SkinItem item) {
		// Earlier placeholders of this id are removed first, so registering an item twice leaves
		// one placeholder.
		for (int i = skins.size() - 1; i >= 0; i--) {
			if (!skins.get(i).installed && skins.get(i).getSkinId().equals(item.skinId)) {
				skins.remove(i);
			}
		}
		for (int i = online.size() - 1; i >= 0; i--) {
			if (online.get(i).skinId.equals(item.skinId)) {
				online.remove(i);
			}
		}
		// The item ends up last in online, whatever its earlier position.
		online.add(item);
		SkinInfo skin = getSkin(item.skinId);
		item.installed = skin != null;
		// selected also needs the id to match SettingsStore's current skin, so an uninstalled skin
		// is never selected.
		item.selected = item.installed && item.skinId.equals(SettingsStore.getInstance(context).getCurrentSkin());
		if (skin == null) {
			skin = new SkinInfo(item.skinId, item.name);
			skin.installed = false;
			skin.packageName = item.packageName;
			skins.add(skin);
		}
		// For an item "white", getSkin finds the built-in entry: item.installed becomes true and
		// that entry's item points to it. For an id not found locally, a placeholder with no
		// colours is appended instead.
		skin.item = item;
	}

	public synchronized int getCount() {
		return skins.size();
	}

	public synchronized SkinInfo getItem(int i) {
		return skins.get(i);
	}
}
