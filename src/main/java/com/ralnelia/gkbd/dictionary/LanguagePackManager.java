/*
 * Tracks two kinds of language data: installed pack apps found through a broadcast intent, and a
 * downloadable dictionary list fetched by DictionaryManager. Installed packs live in the
 * instance's packs list, which scanPacks rebuilds and package-change callbacks trim. The download
 * list lives in static infos keyed by language code and is replaced whole whenever a fetch returns
 * items. getInstance creates the instance on first use with a non-null context, scans packs and
 * starts a fetch.
 */
package com.ralnelia.gkbd.dictionary;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.ralnelia.gkbd.FeatureToggle;
import com.ralnelia.gkbd.receiver.TSPackageReceiver;
import com.ralnelia.gkbd.update.DictionaryManager;
import com.ralnelia.gkbd.util.Clock;
import com.ralnelia.gkbd.util.JsonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LanguagePackManager implements TSPackageReceiver.PackageListener
{
	public static interface LoadListener {
		void onLoaded();
	}
	
	public static LanguagePackManager getInstance(final Context context){
		// With no instance yet, a null context returns null and creates nothing.
		if(instance == null && context != null){
			instance = new LanguagePackManager(context);
			instance.scanPacks();
			refresh(context, null);
		}
		return instance;
	}
	
	public static boolean hasInfo(String code){
		try {
			// Before any fetch completes, infos is null; the resulting exception is caught and
			// reported as false.
			return infos.containsKey(code);
		}catch (Exception e) {
			return false;
		}
	}
	
	private static LoadListener listener;
	
	private static DictionaryManager loader;
	public static void refresh(Context context, LoadListener newListener){
		// A call with a new listener cancels any fetch in progress and starts over. A call without
		// a listener while a fetch runs is ignored.
		if(loader != null && newListener != null){
			loader.cancel();
			loader = null;
		}
		if(loader != null) return;
		final boolean fromTest = FeatureToggle.getInstance(context).isEnabled();
		listener = newListener;
		loader = new DictionaryManager(context);
		loader.fetchList(fromTest, new DictionaryManager.DictionaryListener(){
			@Override
			public void onDictionaryList(ArrayList<DictionaryItem> items) {
				// Clearing loader first lets the next refresh start a new fetch.
				loader = null;
				if(items != null){
					lastRefresh = Clock.now();
					// infos is rebuilt from scratch, and an empty list leaves it null, so hasInfo
					// and loadPack then find nothing. On a null item list the old infos is kept,
					// but the listener still runs.
					infos = null;
					final int count = items.size();
					for(int k=0; k<count; k++){
						if(infos == null){
							infos = new Hashtable<String, DictionaryItem>();
						}
						DictionaryItem curItem = items.get(k);
						infos.put(curItem.langCode, curItem);
					}
				}
				// This reads the static listener, which a later refresh may have replaced.
				if(listener != null){
					listener.onLoaded();
				}
			}
		});
	}
	
	public static void loadPack(Context ctx, String code){
		DictionaryItem item = null;
		try{
			if(infos.containsKey(code)){
				item = infos.get(code);
			} 
		}catch (Exception e) {
		}
		// An unknown code or a missing list does nothing.
		if(item == null) return;
		boolean fromTest = FeatureToggle.getInstance(ctx).isEnabled();
		DictionaryManager.openDownload(ctx, item, fromTest);
	}
	
	protected static long lastRefresh;
	protected static Hashtable<String, DictionaryItem> infos;
	
	public static boolean isFresh(){
		// Zero means no fetch has returned items yet.
		if(lastRefresh == 0){
			return false;
		}
		long elapsed = Clock.now() - lastRefresh;
		// FRESH_INTERVAL is 1000*60*5 = 300000 in Clock.now units.
		return elapsed < FRESH_INTERVAL;
	}
	
	protected static LanguagePackManager instance = null;
	protected final static long FRESH_INTERVAL = 1000 * 60 * 5;
	
	protected ArrayList<LanguagePack> packs;
	protected Context context;
	
	protected LanguagePackManager(Context context) {
		this.context = context;
		this.packs = null;
	}
	
	public int getPackCount(){
		// packs is null until scanPacks runs, and that exception is reported as a count of 0.
		try{
			return packs.size();
		}catch(Exception e){
			return 0;
		}
	}
	
	public LanguagePack findPack(String lang){
		try{
			final int count = getPackCount();
			for(int k=0; k<count; k++){
				LanguagePack curPack = packs.get(k);
				if(curPack.langCode != null && curPack.langCode.equals(lang)){
					return curPack;
				}
			}
		}catch(Exception e){}
		return null;
	}

	public synchronized void uninstallPack(String packageName) {
		Uri uri = Uri.fromParts("package", packageName, null);
		Intent intent = new Intent(Intent.ACTION_DELETE, uri);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	public synchronized void removePack(String packageName){
		boolean removed;
		// Each pass removes the first match, releasing it, then restarts the scan, so every pack
		// from the package goes.
		do {
			removed = false;
			final int count = getPackCount();
			for (int k = 0; k < count; k++) {
				LanguagePack curPack = packs.get(k);
				if (curPack.packageName.equals(packageName)) {
					curPack.release();
					packs.remove(k);
					removed = true;
					break;
				}
			}
		} while (removed);
	}
	
	public void clearPacks(){
		final int count = getPackCount();
		if(count > 0){
			// All packs are released first, then the list is emptied while the same list object is
			// kept.
			for(int k=0; k<count; k++){
				packs.get(k).release();
			}
			while(packs.size() > 0){
				packs.remove(0);
			}
		}
	}
	
	public void scanPacks(){
		clearPacks();
		if(packs == null){
			packs = new ArrayList<LanguagePack>();
		}
		
		Intent intent = new Intent("com.ralnelia.gkbd.languagepack.TS_LANG_PACK_DETECT");
		PackageManager pm = context.getPackageManager();
		// Each app with a receiver for the detect action is read, and its languagepack_define JSON
		// lists its packs.
		List<ResolveInfo> resolves = pm.queryBroadcastReceivers(intent, PackageManager.GET_RECEIVERS);
		for(ResolveInfo resolve : resolves){
			ActivityInfo info = resolve.activityInfo;
			ApplicationInfo appInfo = info.applicationInfo;
			String pkgName = appInfo.packageName;
			try{
				Resources rs = pm.getResourcesForApplication(appInfo);
				try{
					JSONObject json = JsonUtil.readPackageJson(rs, pkgName, "languagepack_define");
					JSONArray list = json.getJSONArray("languagepack");
					final int size = list.length();
					for(int k=0; k<size; k++){
						LanguagePack newPack = null;
						try{
							JSONObject item = list.getJSONObject(k);
							String langCode = JsonUtil.getString(item, "langcode", null);
							String dicName = JsonUtil.getString(item, "dic", null);
							String caseName = JsonUtil.getString(item, "casedic", null);
							// Entries without langcode are skipped. A missing or unknown dic or
							// casedic name gives resource id 0.
							if(langCode != null){
								int dicId = 0, caseId = 0;
								if(dicName != null){
									dicId = rs.getIdentifier(dicName, "raw", pkgName);
								}
								if(caseName != null){
									caseId = rs.getIdentifier(caseName, "raw", pkgName);
								}
								newPack = new LanguagePack(context, appInfo, langCode, dicId, caseId);
							}
						} catch (Exception e){}
						if(newPack != null){
							packs.add(newPack);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
					Log.e("TSS","ERROR read language pack");
				}
			}catch(PackageManager.NameNotFoundException e){
				e.printStackTrace();
				Log.e("TSS","NameNotFoundException :" + e);
			}
		}
	}
	
	@Override
	public void onPackageChanged(String packageName, int changeType, String options) {
		// Holding the instance lock keeps this update from running alongside removePack or
		// uninstallPack.
		synchronized(this) {
			// PACKAGE_REMOVED removes only that package's packs. Any other type rescans everything.
			if(changeType != TSPackageReceiver.PACKAGE_REMOVED){
				scanPacks();
			}else{
				removePack(packageName);
			}
		}
	}
}
