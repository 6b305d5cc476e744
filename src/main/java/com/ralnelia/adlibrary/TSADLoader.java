/*
 * Fetches one ad from a server, shows its image in a caller's FrameLayout, and reports shows and
 * clicks back to the same endpoint. doRequestAD first checks the daily quota in TSADConfigManager.
 * It then sends a Volley GET whose r parameter is JSON that is Base64-encoded and then
 * URL-encoded, and it decodes the reply the reverse way. A SUCCESS reply raises the daily count,
 * may update the cap, sets the container's click action, and hands the image URL to Universal
 * Image Loader, whose load-complete listener sends the show report. Results reach the caller as
 * one of the string constants or as the server's own result value.
 */
package com.ralnelia.adlibrary;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class TSADLoader {
	/**
	 * These are the op values that doRequestADDCount sends for show and click reports.
	 */
	private static final String ADD_SHOW_REQ = "ADD_SHOW_REQ";
	private static final String ADD_CLICK_REQ = "ADD_CLICK_REQ";
	private final String AD_REQ = "AD_REQ";

	private final String SERVER_URL = "https://ad-server.example/ad/ad_loader.php";

	/**
	 * The list is static and shared by every instance, so an image URI fades in only on its first
	 * successful load in the process; it grows by one entry per distinct URI.
	 */
	private static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

	public static final String SUCCESS = "SUCCESS";
	public static final String OVER_REQUEST_PER_DAY = "OVER_REQUEST_PER_DAY";
	public static final String SYSTEM_ERROR = "SYSTEM_ERROR";
	public static final String NOT_ENOUGH_AD = "NOT_ENOUGH_AD";
	public static final String UNKNOWN_ERROR = "UNKNOWN_ERROR";

	private RequestQueue mRequestQueue;

	private static TSADLoader mInstance = null;

	private Context mContext;
	private TSADConfigManager mTSADConfigManager;
	private DisplayImageOptions options;

	private final String CharSet = "utf-8";

	/**
	 * Uses a 2500 ms initial timeout with Volley's default retry count and backoff multiplier, and
	 * is shared by ad requests and count reports.
	 */
	private RetryPolicy retryPolicy;

	/**
	 * Creates the singleton lazily; the first caller's context is kept for requests, image loading
	 * and starting activities.
	 */
	public static TSADLoader getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new TSADLoader(context);
		}
		return mInstance;
	}

	private TSADLoader(Context context) {
		mContext = context;
		mTSADConfigManager = TSADConfigManager.getInstance(context);

		// 이미지 로딩에 필요한 설정 추가
		DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
		optionsBuilder.cacheInMemory(true);
		optionsBuilder.cacheOnDisk(true);
		optionsBuilder.considerExifParams(true);
		optionsBuilder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
		optionsBuilder.displayer(new SimpleBitmapDisplayer());
		options = optionsBuilder.build();

		// Universal Image Loader must be initialized before displayImage runs in the response
		// handler.
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context).build());

		// Volley Request Retry 정책 수립
		retryPolicy = new DefaultRetryPolicy(2500, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
	}

	private void setMaxRequestCountPerDay(int max) {
		mTSADConfigManager.setMaxRequestCountPerDay(max);
	}

	/**
	 * Sends a report without waiting on it: the reply is only decoded and passed to logMessage,
	 * and failures never reach a caller. For example, state ADD_CLICK_REQ and id 7 build
	 * {"op":"ADD_CLICK_REQ","id":"7"}, with the id quoted as a string.
	 */
	private void doRequestADDCount(final String state, int ad_id) {

		// The Volley queue is created on first use and reused by both request methods.
		if (mRequestQueue == null)
			mRequestQueue = Volley.newRequestQueue(mContext);

		StringBuffer json = new StringBuffer();
		json.append("{");
		json.append("\"op\"").append(":").append("\"" + state + "\"");
		json.append(",");
		json.append("\"id\"").append(":").append("\"" + ad_id + "\"");
		json.append("}");
		String param = encode(json.toString());

		String uri = SERVER_URL + "?r=" + param;

		StringRequest strReq = new StringRequest(Request.Method.GET, uri, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {

				if (TextUtils.isEmpty(response)) {
					logMessage("[onResponse]object is null");
					return;
				}

				try {
					String jsonString = decode(response);
					logMessage("[onResponse] \r\n" + jsonString);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				logMessage(error.getLocalizedMessage());
				error.printStackTrace();
			}
		});
		strReq.setRetryPolicy(retryPolicy);
		mRequestQueue.add(strReq);
	}

	public void doRequestAD(FrameLayout container, TSADLoaderHandler callback) {

		// The quota check runs before any network work, and resetOnNewDay inside it clears the
		// previous day's count first.
		if (!mTSADConfigManager.isValidMaxRequest()) {
			if (callback != null)
				callback.onResult(OVER_REQUEST_PER_DAY);
			return;
		}

		if (mRequestQueue == null)
			mRequestQueue = Volley.newRequestQueue(mContext);

		StringBuffer json = new StringBuffer();
		json.append("{");
		json.append("\"op\"").append(":").append("\"" + AD_REQ + "\"");
		json.append("}");
		String param = encode(json.toString());

		String uri = SERVER_URL + "?r=" + param;

		StringRequest strReq = new StringRequest(Request.Method.GET, uri, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {

				// An empty body is treated like a failure and reported as UNKNOWN_ERROR.
				if (TextUtils.isEmpty(response)) {
					logMessage("[onResponse]object is null");
					if (callback != null)
						callback.onResult(UNKNOWN_ERROR);
					return;
				}

				try {
					String jsonString = decode(response);
					logMessage("[onResponse] \r\n" + jsonString);

					JSONObject jObject = new JSONObject(jsonString);

					final String result = jObject.getString("result");
					// Any result other than SUCCESS (compared case-insensitively) is forwarded
					// unchanged, and nothing is counted or displayed.
					if (!SUCCESS.equalsIgnoreCase(result)) {
						if (callback != null)
							callback.onResult(result);
						return;
					}

					// Only successful replies use up the daily quota. They do so before the ad
					// fields are read, so a reply missing a field still counts but ends in
					// UNKNOWN_ERROR.
					mTSADConfigManager.increaseTodayRequestCount();

					final ADData adData = new ADData();
					adData.content_url = jObject.getString("content_url");
					adData.id = jObject.getInt("id");
					adData.redirection_url = jObject.getString("redirection_url");
					adData.title = jObject.getString("title");

					// 서버가 보낸 하루 최대 요청 수 반영
					try {
						// The cap field is optional: if it is absent or not an int, the exception
						// is swallowed and the stored cap is kept.
						final int max = jObject.getInt("max_req_count_per_day");
						setMaxRequestCountPerDay(max);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// The listener goes on the container, not the image, and replaces the previous
					// ad's listener, so a click always reports and opens the most recently loaded
					// ad.
					container.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							doRequestADDCount(ADD_CLICK_REQ, adData.id);
							goRedirection(adData.redirection_url);
						}
					});

					ImageView imageView = new ImageView(mContext);
					// The tag carries the ad to AnimateFirstDisplayListener, which reads its id to
					// send the show report.
					imageView.setTag(adData);
					// Clearing first keeps a single ad image in the container across repeated
					// requests.
					container.removeAllViews();
					container.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

					ImageLoader.getInstance().displayImage(adData.content_url, imageView, options, animateFirstListener);

					// SUCCESS is reported as soon as the load is queued, before the image has
					// finished downloading or the show report is sent.
					if (callback != null)
						callback.onResult(SUCCESS);

				} catch (Exception e) {
					e.printStackTrace();
					if (callback != null) {
						callback.onResult(UNKNOWN_ERROR);
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Network errors and timeouts land here once the retry policy is used up, and are
				// reported as UNKNOWN_ERROR.
				logMessage(error.getLocalizedMessage());
				error.printStackTrace();
				if (callback != null)
					callback.onResult(UNKNOWN_ERROR);
			}
		});
		strReq.setRetryPolicy(retryPolicy);
		mRequestQueue.add(strReq);
	}

	private void goRedirection(String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(uri));
		// NEW_TASK lets startActivity work from a non-Activity context such as the application
		// context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	private String encode(String s) {
		String str = null;
		try {

			// Base64.DEFAULT adds line breaks, which URLEncoder turns into %0A. If encoding
			// throws, this returns null, and the caller's URI then ends in r=null.
			str = URLEncoder.encode(new String(Base64.encode(s.getBytes(), Base64.DEFAULT)), CharSet);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}

	/**
	 * Reverses encode by URL-decoding and then Base64-decoding; any failure yields null.
	 */
	private String decode(String s) {
		String str = null;

		try {
			str = URLDecoder.decode(s, CharSet);
			str = new String(Base64.decode(str, Base64.DEFAULT));

		} catch (Exception e) {
			e.printStackTrace();
			str = null;
		}
		return str;
	}

	/**
	 * The body is empty, so every logMessage call, including error messages, has no effect.
	 */
	private void logMessage(String msg) {
		// 로그 출력 비활성화
	}

	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// Only a delivered bitmap triggers the fade and the show report.
			if (loadedImage != null) {
				final ImageView imageView = (ImageView) view;
				// 2회 이상 요청시에 애니메이션 효과 삭제
				if (!displayedImages.contains(imageUri)) {
					FadeInBitmapDisplayer.animate(imageView, 100);
					displayedImages.add(imageUri);
				}

				try {
					// The tag set in doRequestAD supplies the ad id; the catch covers a view
					// without an ADData tag.
					ADData adData = (ADData) imageView.getTag();
					doRequestADDCount(ADD_SHOW_REQ, adData.id);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

}
