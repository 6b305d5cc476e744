/*
 * Fetches one interstitial ad by walking an ordered list of platform codes until a platform
 * delivers usable data. query resets the position and calls loadAdAt, which dispatches to the
 * native, exchange or Dravibex request. Each request's callback either validates the data and
 * calls sendResult, or calls tryNextAd to move to the next code; running off the end calls
 * notifyFailure. The outcome reaches the caller's Handler as a Message: what 1 carries a JSON
 * object with the platform code, the data and a timestamp, and what -1 means failure. The querying
 * flag holds off a second query until one of these ends the first.
 */
package com.rentanix.adlib.platform.interstitial;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.exad.ExchangeAdCallback;
import com.rentanix.adlib.exad.ExchangeAdRequest;
import com.rentanix.adlib.dravibex.DravibexAdCallback;
import com.rentanix.adlib.dravibex.DravibexAdRequest;
import com.rentanix.adlib.nativead.NativeAdCallback;
import com.rentanix.adlib.nativead.NativeAdRequest;
import com.rentanix.adlib.nativead.NativeAdUtils;
import com.rentanix.adlib.nativead.aditem.NativeAdImageItem;
import com.rentanix.adlib.nativead.aditem.NativeAdItem;
import com.rentanix.adlib.nativead.aditem.NativeAdVideoItem;
import com.rentanix.adlib.platform.PlatformConfig;
import com.rentanix.adlib.platform.PlatformManager;
import com.rentanix.adlib.util.LogUtil;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public final class InterstitialAdLoader extends BaseInterstitialLoader{
	private Context context = null;
	private NativeAdRequest nativeLoader;
	private ExchangeAdRequest exchangeLoader;
	private DravibexAdRequest dravibexLoader;

	/**
	 * Position in adList of the platform being tried; tryNextAd advances it and query resets it to
	 * 0.
	 */
	private int adIndex = 0;
	private ArrayList<String> adList = new ArrayList<String>();
	private String adlibKey;
	private AdlibManagerCore adlibManager;
	
	/**
	 * Set by query and cleared only by sendResult or notifyFailure, so a query made while another
	 * runs is dropped with no reply to its handler.
	 */
	private boolean querying = false;
	private Handler handler = null;
	/**
	 * preRequest selects the list rule in buildAdList; directRequest is copied onto each of the
	 * three requests.
	 */
	private boolean preRequest = false;
	private boolean directRequest = false;
	
	/**
	 * Code of the platform last dispatched by loadAdAt, echoed as "adMode" in the result.
	 */
	private int adMode = 0;
	
	/**
	 * Both flags are set to true, so this loader uses the pre-request list rule and makes direct
	 * requests.
	 */
	public InterstitialAdLoader(Context aContext, AdlibManagerCore adlibCore){
		context = aContext;
		adlibManager = adlibCore;
		preRequest = true;
		directRequest = true;
		initLoaders();
	}
	
	/**
	 * Non-direct variant; the caller decides whether the pre-request list rule applies.
	 */
	public InterstitialAdLoader(Context aContext, AdlibManagerCore adlibCore, boolean preRequest){
		context = aContext;
		adlibManager = adlibCore;
		this.preRequest = preRequest;
		directRequest = false;
		initLoaders();
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////
	// Initialize
	//////////////////////////////////////////////////////////////////////////////////////////
	
	private void initLoaders(){
		
		adIndex = 0;
		// buildAdList reads preRequest and testMode, so both constructors set the flags before
		// calling initLoaders.
		buildAdList();
		
		//// initialize native loader
		
		nativeLoader = new NativeAdRequest(context);
		
		if(directRequest)
			nativeLoader.directRequest = true;
		else
			nativeLoader.directRequest = false;
		
		// mode 1 is used in test mode
		if(adlibManager.testMode)
			nativeLoader.mode = 1;
		else
			nativeLoader.mode = PlatformConfig.SDK_NATIVE_AD_MODE;
		
		nativeLoader.callback = new NativeAdCallback() {
			
			@Override
			public void onSubError(int error) {
				
			}
			
			@Override
			public void onError(int error) {
				// failure
				LogUtil.getInstance().info(this.getClass(), "NI-onError:" + error);
				tryNextAd();
			}
			
			@Override
			public void onFinished() {
				
			}
			
			@Override
			public void onStarted() {
				
			}
			
			@Override
			public void onSubAdsLoaded(JSONObject data) {
				
			}
			
			@Override
			public void onAdsLoaded(JSONObject data) {
				
				// success
				
				boolean success = false;
				
				try {
					LogUtil.getInstance().info(this.getClass(), "NI-onAdsLoaded:" + data.toString());
					
					NativeAdUtils.getInstance();
					NativeAdItem item = NativeAdUtils.parseItem(data);
					
					// A video ad counts only if its file can be opened and set as a MediaPlayer
					// data source. The player serves only as this probe.
					if(item instanceof NativeAdVideoItem) {
						// Check the video file here
						String video_key = ((NativeAdVideoItem) item).videoKey;
						MediaPlayer videoPlayer = null;
						
						// A video item without a key leaves success false, so the next platform is
						// tried.
						if(video_key != null) {
							NativeAdUtils.getInstance();
							String videoPath = NativeAdUtils.getVideoPath(video_key);
							if(videoPath != null) {
								
								try {
									videoPlayer = new MediaPlayer();
									NativeAdUtils.getInstance().setUpPlayer(videoPlayer);

									try {
										
										NativeAdUtils.getInstance();
										String video_file_path = NativeAdUtils.getVideoPath(video_key);
										
										FileInputStream videoStream = new FileInputStream(video_file_path);
										try {
											videoPlayer.setDataSource(videoStream.getFD());
											success = true;
										}catch (Exception e) {
									    	LogUtil.getInstance().logException(this.getClass(), e);
										} finally {
											try {
												videoStream.close();
											} catch (Exception closeError) {
											}
										}
									} catch (Exception e) {
								    	LogUtil.getInstance().logException(this.getClass(), e);
									}
									
									// Released whether or not setDataSource succeeded.
									NativeAdUtils.getInstance().releasePlayer(videoPlayer);
									
								} catch (Exception e) {
							    	LogUtil.getInstance().logException(this.getClass(), e);
								}
							}
							else
								success = false;
						}
					}
					else {
						// Any item that is not a video is cast to an image item; a null item or
						// another type throws, and the catch below counts it as failure.
						String image_key = ((NativeAdImageItem) item).imageKey;
						if(PlatformManager.getInstance().isImageSaved(image_key)) {
							success = true;
						} else {
							LogUtil.getInstance().debug(getClass(), "NI : The image file is not saved. -> " + image_key);
							success = false;
						}
					}
					
				} catch (Exception e) {
					LogUtil.getInstance().logException(this.getClass(), e);
					success = false;
				}

				if(success) {
					sendResult(data);
				} else {
					tryNextAd();
				}
			}
		};
		
		//// initialize exchange loader
		
		exchangeLoader = new ExchangeAdRequest(context);
		
		if(directRequest)
			exchangeLoader.directRequest = true;
		else
			exchangeLoader.directRequest = false;
		
		// Unlike the other two requests, the exchange mode does not switch in test mode.
		exchangeLoader.mode = PlatformConfig.SDK_EXCHANGE_AD_MODE;
		
		exchangeLoader.callback = new ExchangeAdCallback() {
			
			@Override
			public void onError(int error) {
				// failure
				LogUtil.getInstance().info(this.getClass(), "EI-onError:" + error);
				tryNextAd();
			}
			
			@Override
			public void onAdsLoaded(String data, String now) {
				
				// success
				
				try {
					LogUtil.getInstance().info(this.getClass(), "EI-onAdsLoaded:" + data);
					
					// Exchange data is passed on as the raw string, with no local check.
					sendResult(data);
					
				} catch (Exception e) {
					LogUtil.getInstance().logException(this.getClass(), e);
					tryNextAd();
				}
			}
		};
		
		//// initialize dravibex loader
		
		dravibexLoader = new DravibexAdRequest(context);
		
		if(directRequest)
			dravibexLoader.directRequest = true;
		else
			dravibexLoader.directRequest = false;
		
		// mode 1 is used in test mode
		if(adlibManager.testMode)
			dravibexLoader.adMode = 1;
		else
			dravibexLoader.adMode = PlatformConfig.SDK_DRAVIBEX_AD_MODE;

		dravibexLoader.callback = new DravibexAdCallback() {
			
			@Override
			public void onError(int error) {
				// failure
				LogUtil.getInstance().info(this.getClass(), "GI-onError:" + error);
				tryNextAd();
			}
			
			
			@Override
			public void onAdsLoaded(final JSONObject data) {
				// success
				
				boolean success = false;
				
				try {
					LogUtil.getInstance().info(this.getClass(), "GI-onAdsLoaded:" + data);
					
					int ver = PlatformManager.getInstance().dravibexEngine.getEngineVersion();
					String path = PlatformManager.getInstance().dravibexEngine.getEnginePath();
					
					LogUtil.getInstance().debug(this.getClass(), "i ver >>> "+ver);
					LogUtil.getInstance().debug(this.getClass(), "i path >>> "+path);
					LogUtil.getInstance().debug(this.getClass(), "i pakpath >>> "+data.getString("pak_path"));

					// Same engine and pak check as DravibexAdHandler. A missing "pak_path" throws
					// and is treated as failure.
					if(ver>0 && path!=null && data.getString("pak_path")!=null)
						success = true;

				} catch (Exception e) {
					LogUtil.getInstance().logException(this.getClass(), e);
					success = false;
				}
				
				if(success) {
					sendResult(data);
				} else {
					tryNextAd();
				}
			}
		};
	}
	
	// ad list entries: "11" native, "21" exchange, "31" dravibex
	private void buildAdList(){
		
		// Starts from a new list, since the one PlatformManager gave may be null. The non-test
		// branches then replace adList with the list from PlatformManager.
		adList = new ArrayList<String>();
		
		if(preRequest){

			// In test mode a pre-request tries native only; otherwise dravibex is tried before
			// native.
			if(adlibManager.testMode){
				adList.add("11");
			}else{
				adList = PlatformManager.getInstance().getAdList();
				// Pre-requests never use dravibex.
				if(adList!=null)
					adList.remove("31");
			}
			
		}
		else{
			
			if(adlibManager.testMode){
				adList.add("31");
				adList.add("11");
			}else{
				adList = PlatformManager.getInstance().getAdList();
			}
		}
		
		// A null or empty list is left as is; query checks again and reports failure.
		if(adList==null || adList.size()==0){
			return;
		}
		
		LogUtil.getInstance().debug(this.getClass(), "InterstitialPreRequest adlibAdList:" + adList.size());
		for (int x = 0; x < adList.size(); x++)
			LogUtil.getInstance().debug(this.getClass(), 
					"InterstitialPreRequest adlibAdList[" + x + "]:" + adList.get(x));
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////
	// Query
	//////////////////////////////////////////////////////////////////////////////////////////

	public final void query(Handler handler){
		
		if(querying)
			return;
		
		querying = true;
		this.handler = handler;
		
		LogUtil.getInstance().debug(this.getClass(), "------------query (Interstitial View) -----------");

		if (adlibManager != null) {
			adlibKey = adlibManager.getAdlibKey();
		}

		// The handler is stored before this check, so the failure reaches the caller.
		if (adlibKey == null) {
			notifyFailure();
			return;
		}
		
		nativeLoader.adlibKey = adlibKey;
		exchangeLoader.adlibKey = adlibKey;
		dravibexLoader.adlibKey = adlibKey;
		
		// Rebuilt only when empty, e.g. when PlatformManager had no list at construction time; a
		// non-empty list from construction is reused.
		if(adList==null || adList.size()==0){
			buildAdList();
		}
		
		if(adList==null || adList.size()==0){
			notifyFailure();
			return;
		}
		
		adIndex = 0;
		loadAdAt(adIndex);
	}
	
	private void loadAdAt(int index){
		
		try{
			// A non-numeric entry or a bad index throws and ends the query. An unknown code also
			// fails the whole query instead of moving on.
			adMode = Integer.parseInt(adList.get(index));

			switch(adMode){
				
				case 11:
					nativeLoader.load();
					break;
					
				case 21:
					exchangeLoader.load(2);
					break;
					
				case 31:
					dravibexLoader.load(2);
					break;
					
				default:
					notifyFailure();
					break;
			}
		}
		catch(Exception e){
	    	LogUtil.getInstance().logException(this.getClass(), e);
			notifyFailure();
		}
	}
	
	public final void tryNextAd(){
		
		// With the test list ["31","11"], a Dravibex failure at index 0 moves to index 1 and loads
		// native. If native also fails, 1 equals size-1 and the query ends with notifyFailure.
		if(adIndex < adList.size()-1){
			adIndex++;
			loadAdAt(adIndex);
		}
		else{
			notifyFailure();
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// Notify handler
	/////////////////////////////////////////////////////////////////////////////

	public final void sendResult(Object data){
		
		// Cleared before the handler check, so a new query can start even when no handler was
		// given.
		querying = false;
		
		try{
			
			if(handler!=null){
				
				JSONObject result = new JSONObject();
				result.put("adMode", adMode);
				result.put("adData", data);
				// Current time in milliseconds since the epoch, taken when the result is sent.
				result.put("adDate", (new Date()).getTime());
				
				Message m = Message.obtain(handler, 1, result);
				handler.sendMessage(m);
				
			}
			
		}catch(Exception ie){
		}
	}
	
	private void notifyFailure(){
		
		querying = false;
		if(handler!=null){
			// Failure is signalled by what -1 with a fixed string as the object.
			Message m = Message.obtain(handler, -1, "ADLIBr");
			handler.sendMessage(m);
		}
	}
}
