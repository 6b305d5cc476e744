package com.admixer;

import java.util.HashMap;

/**
 * Stands in for the AdMixer SDK's manager, a vendor SDK that no registry serves: keeps the app
 * code of each ad network adapter.
 */
public class AdMixerManager {
	private static AdMixerManager instance;
	final HashMap<String, String> appCodes = new HashMap<String, String>();

	public static synchronized AdMixerManager getInstance() {
		if (instance == null) {
			instance = new AdMixerManager();
		}
		return instance;
	}

	public void setAdapterDefaultAppCode(String adapter, String appCode) {
		appCodes.put(adapter, appCode);
	}
}
