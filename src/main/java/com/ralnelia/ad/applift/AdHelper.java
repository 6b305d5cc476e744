/*
 * Requests native ads over the network, parses the JSON reply into an AdList and drops ads for
 * apps that are already installed. It then hands the caller a copy trimmed to the requested count.
 * requestAds builds the URL from cached device parameters and runs a TextFetchTask; the task's
 * callback clears the requesting flag, parses the reply and calls notifyDataArrived. The ads list
 * is shared state that every request reuses. Each isNetworkConnected call refreshes the wifi and
 * mobile flags.
 */
package com.ralnelia.ad.applift;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.ralnelia.ad.applift.a.AdDatabase;
import com.ralnelia.ad.applift.b.ConfigFetchTask;
import com.ralnelia.ad.applift.b.ImageFetchTask;
import com.ralnelia.ad.applift.b.TextFetchTask;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdHelper {

	protected final Context context;

	// APPLIFT에서 발급받은 APPTOKEN입력
	protected final String appToken;

	// 광고를 받아와 적재할 장소
	protected AdList ads;

	// 수신된 광고 갯수만큼 잘라서 전달하기 위한 값
	protected int requestedCount;
	/**
	 * Set to true once a fetch task starts and back to false in its callback; while it is true,
	 * requestAds returns without ever calling its listener.
	 */
	protected boolean requesting;

	// 네트워크 연결 상태
	protected boolean wifiConnected, mobileConnected;

	// 패키지명
	protected final String packageName;

	/**
	 * Built by buildBaseParams on first use and reused after that, because the token and package
	 * name are final fields.
	 */
	private String baseParams = null;

	// 디비
	private AdDatabase adStore;

	public interface AdCallback {
		public void onResult(boolean bSuccess, String sMessage);
	}

	public AdHelper(Context context, String appToken) {
		this.context = context;
		this.appToken = appToken;
		this.packageName = context.getPackageName();
		this.ads = new AdList();
		this.adStore = AdDatabase.getInstance(context);

	}

	// 네트워크 사용 가능 여부 확인. 문제가 있을시 false전달
	public void sendImpression(AdItem item, AdCallback callback) {

		if (isNetworkConnected() == false) {
			if (callback != null) {
				callback.onResult(false, "NETWORK_DISCONNECTED");
			}
			return;
		}

		try {
			// If constructing or starting the task throws, the exception is swallowed and the
			// callback is never called.
			new ConfigFetchTask(item, callback).execute("");
		} catch (Exception ex) {
		}

	}

	public void openAdLink(AdItem item) {
		Uri uri = Uri.parse(item.clickUrl);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// Starting an activity from a context that isn't an Activity requires a new task, so this
		// flag is needed.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public boolean isNetworkConnected() {
		boolean bConnected = false;
		// Both flags are reset first, so a failure before the wifi check leaves everything false.
		wifiConnected = mobileConnected = false;

		try {
			ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			// wifi 연결상태여부
			NetworkInfo.State network = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
			// CONNECTING also counts as connected, so a network that is still coming up already
			// passes.
			if (network == NetworkInfo.State.CONNECTED || network == NetworkInfo.State.CONNECTING) {
				wifiConnected = true;
				bConnected = true;
			} else {
				bConnected = false;
			}

			// 3G 연결상태여부
			network = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
			if (network == NetworkInfo.State.CONNECTED || network == NetworkInfo.State.CONNECTING) {
				mobileConnected = true;
				bConnected = true;
			}

		} catch (Exception ex) {
		}
		return bConnected;
	}

	// 데이터 가져온 후 이벤트 결과 전달함수
	public void notifyDataArrived(final TextFetchTask.ItemListener listener) {
		if (listener == null) {
			return;
		}

		// When there are as many ads as requested or fewer, everything is copied: 2 ads for a
		// request of 5 gives a 2-item list, and 0 ads gives an empty list.
		int nCurDataCount = 0;
		if (ads == null) {
			nCurDataCount = 0;
		} else {
			nCurDataCount = ads.size();
		}
		Log.e("AdHelper", "notifyDataArrived: nCurDataCount :" + nCurDataCount);
		Log.e("AdHelper", "notifyDataArrived: mREQUESTED_AD_COUNT :" + requestedCount);
		// 요청한 갯수보다 많으면 잘라서 전달
		// Either way the listener gets a list of its own, since parseAds clears and refills ads.
		if (nCurDataCount <= requestedCount) {
			AdList newList = new AdList();
			newList.addAll(ads);
			listener.onItemLoaded(newList);
		} else {
			AdList newList = new AdList();
			// Copies only the first requestedCount items: with 5 parsed ads and a request for 3,
			// indices 0 to 2 are sent.
			for (int i = 0; i < requestedCount; i++) {
				newList.add(ads.get(i));
			}
			listener.onItemLoaded(newList);
		}

	}

	// JSON 데이터 가져오는 명령
	public void requestAds(int nAdCount, final TextFetchTask.ItemListener listener) {
		// Stored before the network check, so notifyDataArrived trims to this count even on the
		// offline path. There the listener gets whatever ads an earlier request left behind.
		requestedCount = nAdCount;
		Log.e("AdHelper", "mREQUESTED_AD_COUNT:" + requestedCount);

		if (isNetworkConnected() == false) {
			Log.e("AdHelper", "notifyDataArrived by isNetworkConnected() == false");
			notifyDataArrived(listener);
			return;
		}

		// If a request is already in flight, this call returns silently and its listener is never
		// invoked.
		if (requesting == true) {
			return;
		}
		// The query is the cached base params, then ad count, country and resolution, then the
		// 100x100 icon size string.
		StringBuffer sUrl = new StringBuffer();
		sUrl.append("https://api.applift.com/api/partner/v2/promotions/");
		sUrl.append(AdFormat.APPLIFT_NATIVE.toString()).append("?").append(buildBaseParams());
		sUrl.append("&").append(buildCountParams(requestedCount));
		sUrl.append("&icon_size=").append(AdSize.ICON_100X100.toString());

		Log.e("AdHelper", "REQ:" + sUrl.toString());

		final TextFetchTask task = new TextFetchTask(listener, new TextFetchTask.Listener() {

			@Override
			public void onResult(boolean bSuccess, String response, TextFetchTask.ItemListener listener) {
				// Cleared first, so the flag is reset whatever the outcome of the request.
				requesting = false;

				// JSON 파싱하여 광고 어레이에 담기
				if (bSuccess == true && response != null) {
					parseAds(response);
				}

				Log.e("AdHelper", "notifyDataArrived by NETWORK :bSuccess" + bSuccess);
				notifyDataArrived(listener);
			}
		});

		try {
			task.execute(sUrl.toString());
			// Set only after execute returns, so a start failure leaves the flag false and later
			// requests can still run.
			requesting = true;
		} catch (Exception ex) {
			requesting = false;
		}

	}

	// json parse
	private void parseAds(String jsonResponse) {
		PackageManager manager = context.getPackageManager();
		JSONArray adsArray = null;
		try {
			// A malformed reply or a missing ads array leaves adsArray null, and it is then
			// treated as empty.
			adsArray = new JSONObject(jsonResponse).getJSONArray("ads");
		} catch (Exception ex) {
		}

		// 추가하기 전에 기존 광고 삭제해 버리기.
		ads.clear();
		// The clear above runs even when the reply is unusable, so a bad reply empties ads and
		// recycles their bitmaps through AdList.clear.
		if (adsArray == null || adsArray.length() < 1) {
			return;
		}

		int n = adsArray.length();
		AdItem ad;
		for (int i = 0; i < n; i++) {
			ad = null;
			try {
				// Entries missing a required field make the AdItem constructor throw and are
				// skipped.
				ad = new AdItem(adsArray.getJSONObject(i));
			} catch (Exception ex) {
			}

			// The store id is checked as a package name, and ads for apps already installed are
			// dropped.
			if (ad != null && isPackageInstalled(manager, ad.storeId) == false) {
				ads.add(ad);
			}
		}

		for (AdItem item : ads) {
			try {
				// Each kept ad gets its own image task with the shared database; failures to start
				// a task are ignored.
				new ImageFetchTask(adStore, item).execute("");
			} catch (Exception ex) {
			}
		}

	}

	private boolean isPackageInstalled(PackageManager manager, String appStoreId) {
		try {
			// Any package found counts as installed; only NameNotFoundException means the package
			// is absent.
			manager.getPackageInfo(appStoreId, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException ex) {
			return false;
		}
	}

	private String buildCountParams(int adCount) {
		// The country comes from the default locale, upper-cased, for example US. The resolution
		// is width x height in pixels, for example 1080x1920.
		String country = Locale.getDefault().getCountry().toUpperCase();
		StringBuffer buf = new StringBuffer();
		buf.append("&ad_count=").append(String.valueOf(adCount)).append("&country=").append(country)
				.append("&device_resolution=");
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		buf.append(String.valueOf(metrics.widthPixels)).append("x").append(String.valueOf(metrics.heightPixels));
		return buf.toString();
	}

	// 앱 토큰과 기기 정보로 기본 파라미터 구성
	private String buildBaseParams() {
		if (baseParams == null) {
			StringBuffer baseParamsBuf = new StringBuffer();
			baseParamsBuf.append("app_token=").append(appToken).append("&bundle_id=").append(context.getPackageName())
					.append("&os=android").append("&os_version=").append(String.valueOf(Build.VERSION.RELEASE))
					.append("&device_model=").append(Build.MODEL);
			baseParams = baseParamsBuf.toString();
		}
		return baseParams;
	}

}
