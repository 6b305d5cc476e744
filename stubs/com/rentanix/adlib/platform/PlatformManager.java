package com.rentanix.adlib.platform;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

/**
 * Stands in for the Adlib SDK's platform manager, the state the SDK core fills in: the installed
 * 3-D engine (dravibexEngine), the ad types to try in order (adList: "11" native, "21" exchange,
 * "31" dravibex) and the folder of saved native-ad images and videos (mediaDir). A click opens
 * its landing URL.
 */
public final class PlatformManager {

	private static PlatformManager instance;

	public final DravibexEngine dravibexEngine = new DravibexEngine();
	public final ArrayList<String> adList = new ArrayList<String>();
	public File mediaDir;

	public static synchronized PlatformManager getInstance() {
		if (instance == null) {
			instance = new PlatformManager();
		}
		return instance;
	}

	/** A copy, so a caller that drops an entry leaves the platform's list as it is. */
	public ArrayList<String> getAdList() {
		return new ArrayList<String>(adList);
	}

	public boolean isImageSaved(String key) {
		return mediaDir != null && key != null && new File(mediaDir, key).isFile();
	}

	/** Opens url; the placement id and the three report codes are not used by this stand-in. */
	public void handleClick(Context context, String url, String placementId, int adType, int event, int channel) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * The 3-D engine: its version (0 when none) and the path of its compressed form, which
	 * TriDLoader unpacks into <filesDir>/tridadrra<version>.
	 */
	public static final class DravibexEngine {
		public int version;
		public String path;

		public int getEngineVersion() {
			return version;
		}

		public String getEnginePath() {
			return path;
		}
	}
}
