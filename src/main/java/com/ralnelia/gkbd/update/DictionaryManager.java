/*
 * Fetches the list of downloadable dictionary packs from a remote list endpoint and opens a
 * download page for a chosen pack. fetchList cancels any earlier request, builds a query URL, and
 * parses the JSON reply inside the request's completion callback into DictionaryItem objects. It
 * then hands them to the listener. The in-flight request is held in one field that both cancel and
 * the callback clear, so at most one list request is tracked at a time. openDownload is static and
 * independent of that state, turning a single item into a VIEW intent.
 */
package com.ralnelia.gkbd.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralnelia.gkbd.MarketLinks;
import com.ralnelia.gkbd.dictionary.DictionaryItem;
import com.ralnelia.gkbd.util.JsonUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DictionaryManager {
	
	protected Context context;
	protected HttpRequest request = null;
	protected DictionaryListener listener;
	
	public static interface DictionaryListener
	{
		public void onDictionaryList(ArrayList<DictionaryItem> items);
	}

	public DictionaryManager(Context context) {
		this.context = context;
	}

	/**
	 * The debug flag only switches the "debug" query parameter between "true" and "false". Any
	 * earlier request is cancelled and the listener replaced first, so only the latest caller is
	 * answered.
	 */
	public synchronized void fetchList(boolean debugVersion,
			DictionaryListener l) {
		cancel();
		listener = l;

		StringBuffer sb = new StringBuffer();
		sb.append("http://m.vendor.example/appmng/keyboard/dic_api.php");
		sb.append("?op=list");
		sb.append("&market=").append("google");
		sb.append("&debug=").append(debugVersion ? "true" : "false");
		String url = sb.toString(); 

		request = new HttpRequest(url);
		request.setListener(new HttpRequest.HttpListener() {
			
			@Override
			public void onStart(HttpRequest request) {
			}
			
			@Override
			public void onError(HttpRequest request, int errorCode) {
			}

			@Override
			public void onComplete(HttpRequest request, int responseCode) {
				if (listener != null) {
					ArrayList<DictionaryItem> items = null;
					try {
						if (responseCode == 200) {
							String body = request.getBody();
							JSONObject root = new JSONObject(body);
							int count = JsonUtil.getInt(root, "count", 0);
							if (count > 0) {
								JSONArray dics = root.getJSONArray("langpacks");
								int i=0, n=dics.length();
								for (i=0; i<n; i++) {
									try {
										JSONObject dic = dics.getJSONObject(i);
										String langCode = JsonUtil.getString(dic, "langcode", null);
										String version = JsonUtil.getString(dic, "ver", null);
										String packageName = JsonUtil.getString(dic, "package", null);
										String downloadUrl = JsonUtil.getString(dic, "dnurl", null);
										if (langCode!=null && version!=null && packageName!=null) {
											DictionaryItem item = new DictionaryItem();
											item.langCode = langCode;
											item.version = version;
											item.packageName = packageName;
											item.downloadUrl = downloadUrl;
											if (items == null) {
												items = new ArrayList<DictionaryItem>();
											}
											items.add(item);
										} 
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					} catch (Exception e) {
					}
					listener.onDictionaryList(items);
				}
				DictionaryManager.this.request = null;
			}
		});
	}

	public synchronized void cancel() {
		if (request != null) {
			request.cancel();
			request = null;
		}
	}
	
	/**
	 * Chooses the target: with apkDownload, an APK endpoint keyed by version and package;
	 * otherwise the item's own downloadUrl when non-empty, else a market URL built from the
	 * package name. A null item returns before any activity is started.
	 */
	public static void openDownload(Context context, DictionaryItem dic, boolean apkDownload) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		StringBuffer sb = new StringBuffer();
		if (dic == null) {
			return;
		}
		if (apkDownload) {
			sb.append("http://m.vendor.example/appmng/keyboard/dic_download_apk.php");
			sb.append("?ver=").append(dic.version);
			sb.append("&type=apk");
			sb.append("&package=").append(dic.packageName);
		} else {
			if (dic.downloadUrl!=null && dic.downloadUrl.length()>0) {
				sb.append(dic.downloadUrl);
			} else {
				sb.append(MarketLinks.buildMarketUrl(dic.packageName));	
			}
		}
		Uri uri = Uri.parse(sb.toString());
		// NEW_TASK lets startActivity run from a Context that is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(uri);
		context.startActivity(intent);
	}
}
