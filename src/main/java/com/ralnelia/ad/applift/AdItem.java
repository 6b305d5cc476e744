/*
 * Holds one ad, built either from a JSON reply entry or from a database cursor row read in COLUMNS
 * order. A JSON entry must carry a title, icon and click URLs, a store id and an impression
 * beacon. The icon arrives later as a Base64 string through setIconImage, and getIconDrawable
 * decodes it lazily into a cached bitmap and drawable that recycleBitmap frees. An attached view
 * is asked to redraw when icon data arrives.
 */
package com.ralnelia.ad.applift;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 광고를 떄려 넣기 위한 클래스
public class AdItem {

	private View view;

	/**
	 * The column order must match the positional reads in the cursor constructor, with _id first
	 * and iconimage last.
	 */
	public static final String[] COLUMNS = "_id,title,lastupdate,icon_url,banner_url,click_url,store_id,impression_url,iconimage"
			.split(",");

	// 아이디
	public final int id;
	// 아이템 제목
	public final String title;

	// 시간
	public final long lastUpdate;

	// 아이콘 주소
	public final String iconUrl;

	// 배너이미지 주소
	public final String bannerUrl;

	// 광고 클릭 연결 URL
	public final String clickUrl;

	// 패키지 명
	public final String storeId;

	// 광고 스탯 전송
	public final String impressionUrl;

	// Base64로 인코딩된 아이콘 이미지
	private String iconImage;

	// 비트맵, 메모리
	private Bitmap iconBitmap;
	// 아이콘 이미지
	private Drawable iconDrawable;

	public AdItem(JSONObject jsonObject) throws Exception {
		// Items built from JSON take -1, while items built from a cursor read their id from the
		// first column.
		this.id = -1;
		title = jsonObject.getString("title");
		lastUpdate = System.currentTimeMillis();
		iconUrl = jsonObject.getString("icon_url");
		// Only banner_url is optional; when it is missing it falls back to an empty string.
		bannerUrl = optString(jsonObject, "banner_url", "");
		clickUrl = jsonObject.getString("click_url");
		storeId = jsonObject.getJSONObject("app_details").getString("store_id");
		impressionUrl = parseImpressionUrl(jsonObject);

		// getString throws on missing keys but can return empty strings, so these checks catch
		// empty values.
		if (iconUrl == null || iconUrl.length() < 1) {
			throw new Exception("NULL icon_url");
		}
		if (clickUrl == null || clickUrl.length() < 1) {
			throw new Exception("NULL click_url");
		}
		if (storeId == null || storeId.length() < 1) {
			throw new Exception("NULL store_id");
		}
		// parseImpressionUrl returns null when no beacon has type impression, and that case ends
		// up here.
		if (impressionUrl == null || impressionUrl.length() < 1) {
			throw new Exception("NULL beacons url");
		}
	}

	public AdItem(Cursor cursor) {
		int i = 0;
		id = cursor.getInt(i++);
		title = cursor.getString(i++);
		// The last-update time is read as text and must parse as a long; otherwise
		// NumberFormatException is thrown.
		lastUpdate = Long.parseLong(cursor.getString(i++));
		iconUrl = cursor.getString(i++);
		bannerUrl = cursor.getString(i++);
		clickUrl = cursor.getString(i++);
		storeId = cursor.getString(i++);
		impressionUrl = cursor.getString(i++);
		iconImage = cursor.getString(i++);
	}

	// 받아온 이미지를 디코딩하여 비트맵 설정
	public Drawable getIconDrawable(Context context) {
		if (iconDrawable == null) {
			try {
				// Any failure during decoding frees a partly built bitmap and leaves the drawable
				// null, so the next call tries again.
				byte[] decodedBytes = Base64.decode(iconImage, Base64.DEFAULT);
				iconBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
				iconDrawable = new BitmapDrawable(context.getResources(), iconBitmap);
			} catch (Exception ex) {
				if (iconBitmap != null) {
					iconBitmap.recycle();
					iconBitmap = null;
				}
				iconDrawable = null;
			}

		}
		return iconDrawable;
	}

	/**
	 * The fields are nulled after recycling, so repeated calls do nothing and getIconDrawable
	 * decodes the icon again.
	 */
	public void recycleBitmap() {
		// 만일 비트맵이라면 꼭 recycle을 해줘야 한다.
		if (iconBitmap != null) {
			iconBitmap.recycle();
			iconBitmap = null;
			iconDrawable = null;
		}

	}

	// 키 값이 없으면 기본값을 돌려준다.
	private static String optString(JSONObject json, String key, String fallback) {
		try {
			return json.getString(key);
		} catch (Exception ex) {
			return fallback;
		}
	}

	// beacons 중 impression 타입의 URL을 찾는다.
	private static String parseImpressionUrl(JSONObject jsonObject) throws JSONException {
		JSONArray beacons = jsonObject.getJSONArray("beacons");
		JSONObject beacon;
		int n = beacons.length();
		for (int i = 0; i < n; i++) {
			beacon = beacons.getJSONObject(i);
			// The first impression beacon wins and any later ones are ignored.
			if ("impression".equals(beacon.getString("type"))) {
				return beacon.getString("url");
			}
		}
		return null;
	}

	public boolean hasIconImage() {
		return iconImage != null && iconImage.length() >= 1;
	}

	public void setIconImage(String imageData) {
		// Null or empty data is ignored, so an existing icon isn't wiped.
		if (imageData != null && imageData.length() > 0) {
			// The cached drawable isn't reset here, so an icon that was already decoded stays
			// until recycleBitmap clears it.
			iconImage = imageData;
			// postInvalidate works from any thread, unlike invalidate.
			if (view != null)
				view.postInvalidate();
		}
	}

	public String getIconImage() {
		return iconImage;
	}

	public void setView(View view) {
		this.view = view;
	}

}
