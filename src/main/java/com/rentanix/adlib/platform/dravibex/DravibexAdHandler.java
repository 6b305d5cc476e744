/*
 * Turns one Dravibex ad request into listener events. The constructor picks the request mode and
 * installs a callback. On loaded data, that callback checks the installed engine, swaps the ad's
 * frame and translates the frame's string result into either onReceiveAd or a numeric error code.
 * Every failure path ends in reportError, which clears loading and maps the number to an AdError.
 */
package com.rentanix.adlib.platform.dravibex;

import android.content.Context;
import android.widget.FrameLayout;

import com.rentanix.adlib.AdError;
import com.rentanix.adlib.AdlibDravibexAd;
import com.rentanix.adlib.AdlibDravibexAdListener;
import com.rentanix.adlib.dravibex.DravibexAdCallback;
import com.rentanix.adlib.dravibex.DravibexAdRequest;
import com.rentanix.adlib.platform.PlatformConfig;
import com.rentanix.adlib.platform.PlatformManager;
import com.rentanix.adlib.util.LogUtil;

import org.json.JSONObject;

/**
 * Wraps one DravibexAdRequest whose callback checks the engine and pak, builds an
 * AdlibAdDravibexFrame and reports the outcome to listener through reportError.
 */
public final class DravibexAdHandler {
	

		/**
		 * Cleared by reportError and just before a new frame is built.
		 */
		public boolean loading = false;
		public Context context;
		public DravibexAdRequest dravibexRequest;
		public AdlibDravibexAd dravibexAd = null;
		/**
		 * May be null; then the outcome is still worked out, but no callback is made.
		 */
		public AdlibDravibexAdListener listener = null;
		/**
		 * Read when onAdsLoaded builds the frame, so it must be set before the request delivers
		 * data.
		 */
		public String adlibKey;
		FrameLayout container = null;	
		boolean fullScreen = false;
		
		public DravibexAdHandler(Context aContext, AdlibDravibexAd ad,
				FrameLayout box, boolean fullscreen) {
			this.context = aContext;
			this.dravibexAd = ad;
			this.container = box;
			this.fullScreen = fullscreen;
			dravibexRequest = new DravibexAdRequest(context);
			
			// Test mode forces request mode 1; a null dravibexAd falls back to the configured mode.
			if(this.dravibexAd!=null && this.dravibexAd.adlibManager.testMode){
				// test mode
				dravibexRequest.adMode = 1;
			}
			else{
				dravibexRequest.adMode = PlatformConfig.SDK_DRAVIBEX_AD_MODE;
			}

			dravibexRequest.callback = new DravibexAdCallback() {
				@Override
				public final void onAdsLoaded(JSONObject data) {
					
					boolean success = true;
					try {
						LogUtil.getInstance().info(this.getClass(), "GI-onAdsLoaded:" + data.toString());
						
						int ver = PlatformManager.getInstance().dravibexEngine.getEngineVersion();
						String path = PlatformManager.getInstance().dravibexEngine.getEnginePath();
						
						LogUtil.getInstance().debug(this.getClass(), "i ver >>> "+ver);
						LogUtil.getInstance().debug(this.getClass(), "i path >>> "+path);
						LogUtil.getInstance().debug(this.getClass(), "i pakpath >>> "+data.getString("pak_path"));

						// A missing engine version or path ends in reportError(500), which reaches
						// the listener as DRAVIBEX_NO_ENGINE.
						if(ver<=0 || path==null || data.getString("pak_path")==null){
							success = false;
						}

					} catch (Exception e) {
						// A JSON failure, such as a missing "pak_path" key making getString throw,
						// is reported as 900 (INTERNAL_ERROR) and ends the callback.
						LogUtil.getInstance().logException(this.getClass(), e);
						success = false;
						reportError(900);
						return;
					}
					
					
					if(success) {
						loading = false;
						try {
							// Releases the previous frame first, so dravibexAd holds one live frame
							// at a time.
							if(dravibexAd.dravibexFrame!=null)
								dravibexAd.dravibexFrame.release();

							AdlibAdDravibexFrame frame = new AdlibAdDravibexFrame(context, adlibKey, DravibexAdHandler.this, container, fullScreen, listener);

							String res = frame.loadAd(data);										
							// The frame is stored before its result is checked, so a frame whose
							// load failed still becomes the current frame and is released on the
							// next load.
							dravibexAd.dravibexFrame = frame;

							// loadAd codes: "1" maps to 501 (no pak), "2" to 0 (SDK loading), "3"
							// to 500 (no engine) and "4" to 502 (3D unsupported). Anything else
							// becomes 900, and a null result makes equals throw, which also ends
							// in 900.
							if(res.equals("0")){
								if(listener!=null)
									listener.onReceiveAd();
							}
							else if(res.equals("1")){
								reportError(501);
							}
							else if(res.equals("2")){
								reportError(0);
							}
							else if(res.equals("3")){
								reportError(500);
							}
							else if(res.equals("4")){
								reportError(502);
							}
							else{
								reportError(900);
							}

						} catch (Exception ie) {
					    	LogUtil.getInstance().logException(DravibexAdHandler.this.getClass(), ie);						
							reportError(900);
						}
					}
					else {	
						reportError(500);
					}
				}

				@Override
				public final void onError(int error) {
					// The request's own code is passed through unchanged, so it follows the same
					// table in reportError.
					LogUtil.getInstance().info(this.getClass(), "DI-onError:" + error);
					reportError(error);
				}
			};
		}
		
	    /**
	     * Always clears loading, even with no listener. Codes 100, 400 and 900 all give
	     * INTERNAL_ERROR, and a code outside the listed values, such as 600, sends no callback at
	     * all.
	     */
	    public final void reportError(int error){
	    	loading = false;
	    	if(listener!=null){
	    		if(error==0)
	    			listener.onFailedToReceiveAd(AdError.AD_SDK_LOADING);
	    		else if(error==100)
	    			listener.onFailedToReceiveAd(AdError.INTERNAL_ERROR);
	    		else if(error==200)
	    			listener.onFailedToReceiveAd(AdError.NO_AD);
	    		else if(error==300)
	    			listener.onFailedToReceiveAd(AdError.NETWORK_ERROR);
	    		else if(error==400)
	    			listener.onFailedToReceiveAd(AdError.INTERNAL_ERROR);
	    		
	    		else if(error==500)
	    			listener.onFailedToReceiveAd(AdError.DRAVIBEX_NO_ENGINE);
	    		else if(error==501)
	    			listener.onFailedToReceiveAd(AdError.DRAVIBEX_NO_PAK);
	    		else if(error==502)
	    			listener.onFailedToReceiveAd(AdError.DRAVIBEX_UNSUPPORTED_3D);
	    		
	    		else if(error==900)
	    			listener.onFailedToReceiveAd(AdError.INTERNAL_ERROR);
	    	}		
	    }
		
	}
