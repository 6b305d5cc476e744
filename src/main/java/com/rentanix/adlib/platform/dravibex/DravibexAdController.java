/*
 * Runs icon ad requests through a DravibexAdRequest and turns each result into a shown frame or a
 * listener callback. Both constructors call initEngine, which sets the request mode and a
 * callback; loadAd starts a request, and the callback checks the engine and package, releases the
 * previous frame stored on iconAd, and loads a new AdlibAdDravibexFrame that has this controller
 * as owner. Frame result strings and request error codes both end in notifyFailure, which maps
 * them to AdError.
 */
package com.rentanix.adlib.platform.dravibex;

import android.content.Context;
import android.widget.FrameLayout;

import com.rentanix.adlib.AdError;
import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.AdlibIconAd;
import com.rentanix.adlib.AdlibIconAdListener;
import com.rentanix.adlib.dravibex.DravibexAdCallback;
import com.rentanix.adlib.dravibex.DravibexAdRequest;
import com.rentanix.adlib.platform.PlatformConfig;
import com.rentanix.adlib.platform.PlatformManager;
import com.rentanix.adlib.util.LogUtil;

import org.json.JSONObject;

/**
 * Requests icon ads and builds a new AdlibAdDravibexFrame for each one loaded. Numeric results are
 * mapped to AdError for the listener. iconAlign and listener are read when an ad loads, so set
 * them before loadAd.
 */
public final class DravibexAdController {

	public DravibexAdRequest engine;
	public String adId;

	public Context context;
	public boolean loading = false;

	public AdlibIconAd iconAd = null;
	public AdlibIconAdListener listener = null;

	/**
	 * Passed to each frame; null lets the frame attach to the activity's content view.
	 */
	FrameLayout container = null;
	public AdlibConfig.IconAlign iconAlign;

	public DravibexAdController(Context context, AdlibIconAd iconAd) {
		this.context = context;
		this.iconAd = iconAd;
		this.container = null;

		initEngine();
	}

	public DravibexAdController(Context context, AdlibIconAd iconAd, FrameLayout container) {
		this.context = context;
		this.iconAd = iconAd;
		this.container = container;

		initEngine();
	}

	private void initEngine() {

		engine = new DravibexAdRequest(context);

		// Alternate mode in the icon settings forces request mode 1; otherwise the platform
		// default mode is used.
		if (iconAd != null && iconAd.settings.altMode) {
			engine.adMode = 1;
		} else {
			engine.adMode = PlatformConfig.SDK_DRAVIBEX_AD_MODE;
		}

		engine.callback = new DravibexAdCallback() {

			@Override
			public final void onAdsLoaded(JSONObject params) {
				
				boolean pakExists = false;
				
				// getString throws when pak_path is missing, so that case ends in the catch with
				// 900, not 500.
				try {
					LogUtil.getInstance().info(getClass(), "GI-onAdsLoaded:" + params.toString());

					int ver = PlatformManager.getInstance().dravibexEngine.getEngineVersion();
					String path = PlatformManager.getInstance().dravibexEngine.getEnginePath(); 

					LogUtil.getInstance().debug(getClass(), "i ver >>> " + ver);
					LogUtil.getInstance().debug(getClass(), "i path >>> " + path);
					LogUtil.getInstance().debug(getClass(), "i pakpath >>> " + params.getString("pak_path"));
					
					if(ver>0 && path!=null && params.getString("pak_path")!=null){
						pakExists = true;
					}else{
						pakExists = false;
					}
					
				} catch (Exception e) {
					LogUtil.getInstance().logException(getClass(), e);
					notifyFailure(900);
					return;
				}
				
				if(pakExists){
					
					loading = false;
					try {
						// The old frame is released before the new one is built; iconAd must be
						// non-null here.
						if (iconAd.dravibexFrame != null) {
							iconAd.dravibexFrame.release();
						}
						AdlibAdDravibexFrame view = new AdlibAdDravibexFrame(context, adId, iconAlign, DravibexAdController.this, container);

						String res = view.loadAd(params);
						iconAd.dravibexFrame = view;

						// The frame's result maps to codes: "1" to 501, "2" to 0, "3" to 500, "4"
						// to 502, and anything else, such as "5" or "", to 900.
						if (res.equals("0")) {
							if(listener!=null){
								listener.onReceiveAd();
							}
						} else if (res.equals("1")) {
							notifyFailure(501);
						} else if (res.equals("2")) {
							notifyFailure(0);
						} else if (res.equals("3")) {
							notifyFailure(500);
						} else if (res.equals("4")) {
							notifyFailure(502);
						} else {
							notifyFailure(900);
						}

					} catch (Exception e) {
						LogUtil.getInstance().logException(DravibexAdController.this.getClass(), e);
						notifyFailure(900);
					}

				}else{
					notifyFailure(500);
				}
			}

			@Override
			public void onError(int errCode) {
				LogUtil.getInstance().info(getClass(), "DI-onError:" + errCode);
				notifyFailure(errCode);
			}

		};
	}

	public final void loadAd() {

		try {
			
			// Results arrive through the callback set in initEngine; only an exception thrown here
			// is reported directly, as 900.
			engine.load(100);
			
		} catch (Exception e) {
			LogUtil.getInstance().logException(getClass(), e);
			notifyFailure(900);
		}

	}

	/**
	 * Codes 100, 400 and 900 all map to INTERNAL_ERROR; an unlisted code still clears loading but
	 * calls no listener method.
	 */
	public final void notifyFailure(int adErr) {
		loading = false;
		if (listener != null) {
			if (adErr == 0) {
				listener.onFailedToReceiveAd(AdError.AD_SDK_LOADING);
			} else if (adErr == 100) {
				listener.onFailedToReceiveAd(AdError.INTERNAL_ERROR);
			} else if (adErr == 200) {
				listener.onFailedToReceiveAd(AdError.NO_AD);
			} else if (adErr == 300) {
				listener.onFailedToReceiveAd(AdError.NETWORK_ERROR);
			} else if (adErr == 400) {
				listener.onFailedToReceiveAd(AdError.INTERNAL_ERROR);
			} else if (adErr == 900) {
				listener.onFailedToReceiveAd(AdError.INTERNAL_ERROR);
			} else if (adErr == 500) {
				listener.onFailedToReceiveAd(AdError.DRAVIBEX_NO_ENGINE);
			} else if (adErr == 501) {
				listener.onFailedToReceiveAd(AdError.DRAVIBEX_NO_PAK);
			} else if (adErr == 502) {
				listener.onFailedToReceiveAd(AdError.DRAVIBEX_UNSUPPORTED_3D);
			}

		}
	}
}
