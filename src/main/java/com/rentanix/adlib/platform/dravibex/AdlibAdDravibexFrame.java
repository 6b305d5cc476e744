/*
 * Loads one 3D ad package into a ViewDravibex, attaches it to a container, and turns the view's
 * triggers into report requests and user actions. loadAd copies the ad JSON into fields (report
 * URLs, rule table, display time, interaction threshold, repeat count) that onTrigger,
 * performAction and the report methods read later. An impression trigger sends the impression
 * request and starts a one-second tick timer whose count drives the view report, while rule
 * actions count interactions for the interaction reports. In icon mode the replay trigger replays
 * up to the repeat limit and then schedules a close that asks the controller for a new ad. release
 * tears down the view on the main thread, cancels the owner's request and stops the timer.
 */
package com.rentanix.adlib.platform.dravibex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.AdlibDravibexAdListener;
import com.rentanix.adlib.dravibex.view.ViewDravibex;
import com.rentanix.adlib.dravibex.view.ViewOnDravibexListener;
import com.rentanix.adlib.platform.PlatformManager;
import com.rentanix.adlib.util.HttpTask;
import com.rentanix.adlib.util.LogUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Hosts one ViewDravibex and turns its triggers into report requests. It runs in two modes. Icon
 * mode (first constructor) has a controller, an iconAlign and an Activity, and can replay and
 * close itself. The second constructor has none of these and is driven by dravibexHandler instead.
 */
public class AdlibAdDravibexFrame implements ViewOnDravibexListener {

	/**
	 * View parent the ad is added to; when null, loadAd takes the activity's content frame
	 * instead, which needs the Activity that only the icon-mode constructor sets.
	 */
	FrameLayout container = null;
	private Activity activity = null;
	
	/**
	 * handler holds the delayed close, so a repeated replay-end trigger can cancel the pending
	 * close before posting a new one; closeRunnable is built in loadAd only in icon mode.
	 */
	private Handler handler;
	private Runnable closeRunnable;
	
	private Context context = null;
	private AdlibConfig.IconAlign iconAlign = null;
	private DravibexAdController controller = null;
	
	private DravibexAdHandler dravibexHandler = null;
	private String placementId = null;
	ViewDravibex dravibexView;

	/**
	 * The report URLs below are read from the ad JSON by loadAd; when one is null, the matching
	 * report is skipped.
	 */
	private String impressionUrl = null; // JSON

	private String viewUrl = null; // JSON
	private String interactionUrl = null; // JSON
	private String expandUrl = null; // JSON
	private String packageType = null; // JSON

	/**
	 * tickCount counts one-second ticks after the first impression; when it reaches displayTime
	 * (cg_time, 3 by default) the view report is sent with that count as {DURATION}.
	 */
	private int tickCount = 0;
	private int displayTime = 3;

	private TimerTask tickTask = null;
	private Timer tickTimer = null;
	/**
	 * 0 means replay without limit, a positive value caps the shown count before an icon closes,
	 * and the expand trigger sets it to -1.
	 */
	private int repeatCount = 0; // pkg_repeat;

	/**
	 * Raised by the impression trigger when repeatCount is positive and by trigger "5" when
	 * repeatCount is non-zero; the replay trigger compares it with repeatCount.
	 */
	private int shownCount = 0;
	/**
	 * Set by the expand trigger; it blocks further replays, including one already queued on the UI
	 * thread.
	 */
	private boolean finished = false;
	private boolean stopped = false;

	/**
	 * interactionThreshold is the interaction total at which the view report is sent;
	 * interactionCounts holds one counter per rule index 1 to 10, at slot index minus one.
	 */
	private int interactionThreshold = 1;
	private int[] interactionCounts = new int[10];
	private boolean hasInteraction = false;

	private JSONObject ruleJson = null;

	/**
	 * Timestamps in yyyyMMddHHmmss that replace {START} and {END} in the view report; a non-null
	 * startTime also marks that the tick timer was already started.
	 */
	private String startTime = null;
	private String endTime = null;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * Set only when the impression request's handler receives message 2; until then sendReport
	 * drops every view report.
	 */
	boolean impressionReady = false;
	
	/**
	 * SharedPreferences file that holds the engine-directory cleanup flag.
	 */
	private String prefName = "dravibexPref";
	
	/**
	 * Copied to the view's closeHidden when loadAd creates the view.
	 */
	private boolean fullScreen = false;
	
	private AdlibDravibexAdListener adListener;
	
	/**
	 * The context must be an Activity: it is cast here, and later used for runOnUiThread and the
	 * content-view lookup.
	 */
	public AdlibAdDravibexFrame(Context context, String placement_id, AdlibConfig.IconAlign iconAlign, DravibexAdController controller, FrameLayout container) {
		this.context = context;
		this.activity = (Activity) context;
		this.placementId = placement_id;
		this.iconAlign = iconAlign;
		this.controller = controller;
		this.dravibexHandler = null;
		this.container = container;
		this.fullScreen = false;
	}

	/**
	 * With no Activity, controller or alignment, loadAd starts the view in full content mode and
	 * the replay trigger does nothing.
	 */
	public AdlibAdDravibexFrame(Context context, String placement_id, DravibexAdHandler dravibexHandler, FrameLayout container, boolean fullScreen, AdlibDravibexAdListener adListener) {
		this.context = context;
		this.activity = null;
		this.placementId = placement_id;
		this.iconAlign = null;
		this.controller = null;
		this.dravibexHandler = dravibexHandler;
		this.container = container;
		this.fullScreen = fullScreen;
		this.adListener = adListener;
	}

	/**
	 * Can be called any number of times. tickCount is not reset, and no later "3" trigger
	 * schedules a fresh timer.
	 */
	final void stopTimer() {
		try {
			if (tickTimer != null) {
				tickTimer.cancel();
				tickTimer.purge();
				tickTimer = null;
			}
			if (tickTask != null) {
				tickTask = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Looks up rule entry "idx" + indexNo and acts on its action_no; a missing rule table or entry
	 * is logged and leaves the code null, so nothing happens. Codes 01, 02, 04 and 06 have no
	 * effect, and an empty action_value skips codes 03 and 05.
	 */
	private void performAction(String indexNo) {
		String advrts_actn_cd = null;
		String advrts_actn_val = null;
		try {
			advrts_actn_cd = ruleJson.getJSONObject("idx" + indexNo).getString("action_no");
			advrts_actn_val = ruleJson.getJSONObject("idx" + indexNo).getString("action_value");
		} catch (Exception e) {
			LogUtil.getInstance().logException(getClass(), e);
		}

		LogUtil.getInstance().debug(getClass(), "[GI] performAction indexNo : " + indexNo + ", advrts_actn_cd : " + advrts_actn_cd + ", actn_val : " + advrts_actn_val);

		if (advrts_actn_cd == null)
			return;

		if (advrts_actn_cd.equals("01") || advrts_actn_cd.equals("02")) {

		} else if (advrts_actn_cd.equals("03")) {
			// 전화걸기
			if (!advrts_actn_val.equals("")) {
				// Opens the dialer with the number filled in instead of placing the call; NEW_TASK
				// is set because context need not be an Activity.
				Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + advrts_actn_val));
				callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(callIntent);
			}
		} else if (advrts_actn_cd.equals("04")) {

		} else if (advrts_actn_cd.equals("05")) {
			if (!advrts_actn_val.equals("")) {
				// Hands the action value to the platform's click handling, then tells the listener
				// about the click.
				PlatformManager.getInstance().handleClick(context, advrts_actn_val, placementId, 4, 100, 3);
				if(adListener!=null){
	        		adListener.onClicked();
	        	}
			}
		} else if (advrts_actn_cd.equals("06")) {

		} else if (advrts_actn_cd.equals("07")) {
			// 사용자 인터렉션
			try {
				// The rule index picks the counter, so index 3 adds one to interactionCounts[2]; a
				// non-numeric index or one outside 1 to 10 throws and is only logged.
				int chkInteractionNum = Integer.parseInt(indexNo);
				interactionCounts[chkInteractionNum - 1] = interactionCounts[chkInteractionNum - 1] + 1;
				int interactionCnt = 0;
				for (int i = 0; i < interactionCounts.length; i++) {
					interactionCnt += interactionCounts[i];
				}
				if (interactionCnt > 0)
					hasInteraction = true;

				LogUtil.getInstance().debug(getClass(), "interactionCnt >> " + interactionCnt + ", chkInteractionCnt >>" + interactionThreshold);

				// Equality means the report goes out once: with the default threshold 1, the first
				// interaction sends {IRCNT}=1, and later ones push the total past the threshold.
				if (interactionCnt == interactionThreshold) {
					sendReport(0, interactionCnt);
				}
			} catch (Exception e) {
				LogUtil.getInstance().logException(getClass(), e);
			}
		}
	}

	@Override
	public void onTrigger(int eventType, String message) {
		LogUtil.getInstance().debug(getClass(), "[GI] onTrigger message : " + message + ", result : " + eventType);

		// Triggers that arrive after release has cleared the view are ignored.
		if (dravibexView == null)
			return;

		switch (eventType) {
			case ViewDravibex.TYPE_SETTING:
				if (message.equals("1")) {

					View v = new View(context);
					v.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
					v.setVisibility(View.INVISIBLE);

					return;
				} else if (message.equals("2")) {
				} else if (message.equals("3")) {
					// impression

					try {
						// The impression request itself has no gate; its handler sets
						// impressionReady, which every later view report needs.
						if (impressionUrl != null) {
							Handler impressionHandler = new Handler() {
								public final void handleMessage(Message msg) {

									switch (msg.what) {
										case 2:
											impressionReady = true;
											break;
										default:
											break;
									}
								}
							};
							HttpTask task = new HttpTask(impressionHandler);
							task.request(impressionUrl, null, HttpTask.HttpMethod.GET);
						}

					} catch (Exception e) {
					}

					// An impression counts toward the repeat limit only when a limit is set.
					if (repeatCount > 0) {
						shownCount++;
					}

					// Only the first impression starts the tick timer and sets startTime. Later
					// "3" triggers leave both alone, also once the view report has stopped the timer.
					if (tickTask == null && startTime == null) {
						// The TimerTask runs on the Timer's own thread, so each tick is posted to
						// the main looper and the tick state is only changed there.
						tickTask = new TimerTask() { // java.util.Timer
							public final void run() {
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									public final void run() {
										if (stopped)
											return;

										tickCount++;
										if (tickCount == displayTime) {
											sendReport(1, tickCount);
											stopTimer();
										}
									}
								});
							}
						};

						tickTimer = new Timer();
						// The first tick comes after one second and then one every second: with
						// displayTime 3, the third tick sends {DURATION}=3 and stops the timer.
						tickTimer.schedule(tickTask, 1000, 1000);

						// startTime is set here and never cleared, which keeps a second impression
						// from creating another timer.
						startTime = dateFormat.format(new Date());
					}
					return;

				} else if (message.equals("4")) {
					// replay

					if(iconAlign!=null){
						if (finished)
							return;

						// Example with pkg_repeat 2: after the first impression shownCount is 1,
						// so the view replays; after the second it is 2, so the close is
						// scheduled; a count above 2 does nothing.
						if (repeatCount == 0) {
							// finished and the view are checked again on the UI thread, since
							// expand or release can happen before this runnable runs.
							activity.runOnUiThread(new Runnable() {
								public void run() {
									if (!finished && dravibexView != null)
										dravibexView.replay();
								}
							});
							return;
						} else if (shownCount < repeatCount) {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									if (!finished && dravibexView != null)
										dravibexView.replay();
								}
							});
							return;
						} else if (shownCount > repeatCount) {
							return;
						}
						
						// The pending close is removed first, so only one close stays queued when
						// this trigger repeats.
						if(handler != null) {
							handler.removeCallbacks(closeRunnable);
						}
		
						handler = new Handler(Looper.getMainLooper());
						handler.postDelayed(closeRunnable, 1000); // 1초 
					}
					
					return;

				} else if (message.equals("5")) {

					// Without a repeat limit, trigger 5 is not counted; otherwise it raises
					// shownCount like an impression, also after expand has set the limit to -1.
					if (repeatCount == 0)
						return;

					shownCount++;

				} else if (message.equals("6") || message.equals("7") || message.equals("9")) {

					// Triggers 6, 7 and 9 only pause the view.
					if (dravibexView != null) {
						dravibexView.onPause();
					}

					return;
				} else if (message.equals("8")) {
					// The per-index counts are sent only when at least one interaction was
					// recorded.
					if (hasInteraction) {
						sendTransInteractionReport();
					}
					return;
				} else if (message.equals("10")) {
					// expand

					finished = true;
					// Setting finished and a limit of -1 stops the replay branch; the expand URL
					// is then requested without waiting for the impression.
					repeatCount = -1;

					try {
						if (expandUrl == null)
							return;

						LogUtil.getInstance().debug(getClass(), "[GI] sendReport [expandURL] : " + expandUrl);
						
						new HttpTask().request(expandUrl, null, HttpTask.HttpMethod.GET);

					} catch (Exception e) {
						LogUtil.getInstance().logException(getClass(), e);
					}

					return;

				} else if (message.equals("11")) {
				}
				break;
			case ViewDravibex.TYPE_FOCUS:
				// A close from the view notifies the listener and releases the frame; any other
				// focus message is used as a rule index for performAction.
				if (message.equals("close")) {
					if(adListener!=null){
		        		adListener.onClosed();
		        	}
					release();
					return;
				} else {
					performAction(message);
				}
				break;
			case ViewDravibex.TYPE_CLOSE:
				// Only message 0 closes; other close messages are ignored.
				if (message.equals("0")) {
					if(adListener!=null){
		        		adListener.onClosed();
		        	}
					release();
				}
			default:
				break;
		}

	}

	/**
	 * Builds the view report from viewUrl: type 0 fills {IRCNT} with the interaction total and
	 * type 1 fills {DURATION} with the tick count, leaving the other placeholder as it is. For
	 * example, "d={DURATION}" with type 1 and val 3 becomes "d=3".
	 */
	private void sendReport(int type, int val) {

		try {
			// A report sent before the impression request succeeded is dropped, not queued; the
			// tick timer stops even when its report is dropped.
			if (!impressionReady) {
				LogUtil.getInstance().e(getClass(), "Failed to send 3D Ad impression.");
				return;
			}

			if (viewUrl == null)
				return;

			// endTime is taken when the report is sent, so {START} to {END} runs from the first
			// impression to this report.
			endTime = dateFormat.format(new Date());

			String url = viewUrl;

			if (startTime != null)
				url = url.replace("{START}", startTime);

			if (endTime != null)
				url = url.replace("{END}", endTime);

			switch (type) {
			case 0:
				url = url.replace("{IRCNT}", val + "");
				break;
			case 1:
				url = url.replace("{DURATION}", val + "");
				break;
			}

			if (url == null)
				return;

			LogUtil.getInstance().debug(getClass(), "[GI] sendReport [" + type + "] : " + url);

			new HttpTask().request(url, null, HttpTask.HttpMethod.GET);

		} catch (Exception e) {
			LogUtil.getInstance().logException(getClass(), e);
		}
	}

	/**
	 * Fills {IDX01} to {IDX10} with the counter for each rule index: interactionCounts[0] replaces
	 * {IDX01}, and interactionCounts[9] replaces {IDX10}.
	 */
	private void sendTransInteractionReport() {

		try {
			if (interactionUrl == null)
				return;

			String url = interactionUrl;

			for (int i = 0; i < interactionCounts.length; i++) {
				if (i < 9) {
					url = url.replace("{IDX0" + (i + 1) + "}", interactionCounts[i] + "");
				} else {
					url = url.replace("{IDX" + (i + 1) + "}", interactionCounts[i] + "");
				}
			}

			LogUtil.getInstance().debug(getClass(), "[GI] sendReport [transInteractionURL] : " + url);

			new HttpTask().request(url, null, HttpTask.HttpMethod.GET);

		} catch (Exception e) {
			LogUtil.getInstance().logException(getClass(), e);
		}
	}

	/**
	 * Returns "0" on success, "1" when the engine or package is missing, and "5" on an exception
	 * or a missing content view. Other results from ViewDravibex.start are passed through. Every
	 * result except "0" releases the frame first.
	 */
	public final String loadAd(Object data) {

		String rlt = "";

		try {

			JSONObject adlxOriginal = (JSONObject) data;
			// A missing "ad" or "imp" key throws into the outer catch, which returns "5".
			JSONObject ad = adlxOriginal.getJSONObject("ad");

			// The optional fields below keep their defaults (3 ticks, threshold 1, null URLs) when
			// they are absent or of the wrong type.
			try {
				displayTime = ad.getInt("cg_time");
			} catch (Exception e) {
			}

			try {
				interactionThreshold = ad.getInt("cg_ircnt");
			} catch (Exception e) {
			}

			impressionUrl = ad.getString("imp");
			
			try {
				ruleJson = ad.getJSONObject("rule");
			} catch (Exception e) {
			}

			try {
				viewUrl = ad.getString("view");
			} catch (Exception e) {
			}

			try {
				interactionUrl = ad.getString("interaction");
			} catch (Exception e) {
			}

			// isNull is true for both absent keys and JSON null, so these fields stay null or 0
			// unless a value is present.
			if (!ad.isNull("expand")) {
				expandUrl = ad.getString("expand");
			}

			if (!ad.isNull("pkg_type")) {
				packageType = ad.getString("pkg_type");
			}

			if (!ad.isNull("pkg_repeat")) {
				repeatCount = ad.getInt("pkg_repeat");
			}
			
			int ver = PlatformManager.getInstance().dravibexEngine.getEngineVersion();
			String path = PlatformManager.getInstance().dravibexEngine.getEnginePath(); 

			LogUtil.getInstance().debug(getClass(), "i ver >>> " + ver);
			LogUtil.getInstance().debug(getClass(), "i path >>> " + path);
			LogUtil.getInstance().debug(getClass(), "i pakpath >>> " + adlxOriginal.optString("pak_path", null));
			
			// An engine version of 0, no engine path, or no pak_path leaves nothing to start, and
			// this is reported as "1".
			if(ver==0 || path==null || adlxOriginal.optString("pak_path", null)==null){
				release();
				return "1";
			}
			
			// Deletes the current engine version's directory once; the result is stored under "4.300".
			if (!readPrefBoolean("4.300")) {
				// A failed deletion stores false, so the cleanup is tried again on the next load;
				// if the directory does not exist the flag is never written, and the check repeats
				// on every load.
				try {
					if (context != null) { 
						// 현재 버전만 따로 빼서 체크함.. 
						String version = PlatformManager.getInstance().dravibexEngine.getEngineVersion()+"";
						File dir = new File(this.context.getFilesDir().getAbsolutePath()+"/"+"tridadrra" + version);
	 
						if (dir.exists() && dir.isDirectory()) {
							boolean result = deleteRecursively(dir);
							try {
								if (context != null &&  placementId != null) {
									SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = pref.edit();
									editor.putBoolean("4.300", result);
									editor.commit(); 
								}
							} catch (Exception e) {
								LogUtil.getInstance().logException(getClass(), e);
							}
						}
						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			

			// Options for the view: engine version and path from the platform engine, and the ad's
			// package path.
			Map<String, String> opt = new HashMap<String, String>();
			
			opt.put("ENGINE_VERSION", PlatformManager.getInstance().dravibexEngine.getEngineVersion()+"");
			opt.put("ENGINE_PATH", PlatformManager.getInstance().dravibexEngine.getEnginePath());
			opt.put("CONTENTS_PATH", adlxOriginal.getString("pak_path"));
			
			if(iconAlign!=null){
				// Built before the view starts so the replay-end trigger can post it: it stops the
				// timer and asks the controller for the next ad, and that load releases the frame
				// the controller holds.
				closeRunnable = new Runnable() {
					
					@Override
					public void run() {
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Removes the current view and stops the timer, then requests a new ad
								try {
									if (dravibexView != null) {
										// The teardown is posted once more to the main looper, so
										// stopTimer and controller.loadAd run before the view is
										// removed.
										new Handler(Looper.getMainLooper()).post(new Runnable() {

											@Override
											public void run() {
												if (container != null) {
													container.removeView(dravibexView);
												}
												dravibexView.onPause();
												dravibexView.onDestroy();
												dravibexView.releaseViews();

												dravibexView = null;
											}
										});
									}
								} catch (Exception e) {
								}
								stopTimer();
								
								controller.loadAd();
								
							}
						});
					}
				};
			}
			
			// A view left from an earlier load is reused; a new view takes fullScreen as its
			// closeHidden.
			if(dravibexView==null){
				dravibexView = new ViewDravibex(context);
				dravibexView.closeHidden = fullScreen;
			}
			// Any alignment other than the two bottom ones leaves rlt empty, which counts as
			// failure and is returned as "".
			if(iconAlign==null){
				
				dravibexView.contentType = "FULL";
				rlt = dravibexView.start(context, this, opt);
				
			}else if (iconAlign == AdlibConfig.IconAlign.BOTTOM_LEFT) {
				
				rlt = dravibexView.startIcon(context, this, opt, "LEFT");

			} else if (iconAlign == AdlibConfig.IconAlign.BOTTOM_RIGHT) {

				rlt = dravibexView.startIcon(context, this, opt, "RIGHT");

			}

			LogUtil.getInstance().debug(getClass(), "[GI] rlt : " + rlt);
			
			boolean fail = false;
			if(rlt!=null && rlt.equals("0")) {
				
				if(container==null){
					
					// Falls back to the activity's content view: the loop stops at the first child
					// that casts to ViewGroup, and that child's parent, the content view itself,
					// becomes the container; with no such child the result is "5".
					ViewGroup vg = (ViewGroup)activity.findViewById(android.R.id.content);
					
					ViewGroup rv = null;
					for (int i = 0; i < vg.getChildCount(); i++) {
						
						try {
							rv = (ViewGroup) vg.getChildAt(i);
							break;
						} catch (Exception e) {
						}
					}
					if(rv==null)
					{
						release();
						return "5";
					}
					container = (FrameLayout) rv.getParent();
				}
				// The ad view fills the whole container.
				ViewGroup.LayoutParams lpView = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				container.addView(dravibexView, lpView);
				
			} else {
				fail = true;
			}
			if(fail)
			{
				release();
			}
			
		} catch (Exception e) {
			LogUtil.getInstance().logException(getClass(), e);
			return "5"; 
		}

		return rlt;
	}

	public final void pauseView() {
		if (dravibexView != null) {
			dravibexView.onPause();
		}
	}

	/**
	 * The view teardown is only posted to the main looper, but the owner link, the request cancel
	 * and the timer stop happen right away on the calling thread.
	 */
	public final void release() {
		try {
			
			if (dravibexView != null) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						// A teardown posted by an earlier call may have run already.
						if (dravibexView == null)
							return;
						if (container != null) {
							container.removeView(dravibexView);
						}
						dravibexView.onPause();
						dravibexView.onDestroy();
						dravibexView.releaseViews();
						
						dravibexView = null;
					}
				});
				
			}
			
			if(controller!=null){
				// In both modes the owner's link to this frame is cleared and the owner's request
				// is cancelled.
				controller.iconAd.dravibexFrame = null;
				controller.engine.cancel();
			}
			
			if(dravibexHandler!=null){
				dravibexHandler.dravibexAd.dravibexFrame = null;
				dravibexHandler.dravibexRequest.cancel();
			}

		} catch (Exception e) {
		}

		stopTimer();

	}

	public final void refreshContentType()
	{
		if(dravibexView!=null){
			// Applies the view's current content type and id again.
			dravibexView.setContentType(dravibexView.contentType, dravibexView.contentId);
		}
	}
	
	// Deletes all files and subdirectories under dir.
	// Returns true if all deletions were successful.
	// If a deletion fails, the method stops attempting to delete and returns false.
	private boolean deleteRecursively(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteRecursively(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}

		// The directory is now empty so delete it
		return dir.delete();
	}

	/**
	 * A missing context or any failure reads as false, so the cleanup in loadAd runs again.
	 */
	private boolean readPrefBoolean(String key) {
		try {
			synchronized (this) {
				if (context == null) {
					return false;
				}
				SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
				return pref.getBoolean(key, false);
			}
		} catch (Exception e) {
			LogUtil.getInstance().logException(getClass(), e);
			return false;
		}
	}
	
}
