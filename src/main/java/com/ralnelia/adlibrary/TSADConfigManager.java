/*
 * Keeps a daily cap on ad requests in a TSADConfig that is loaded from TSADPreference as Gson JSON
 * and saved back there. On first run there is no stored JSON, so a template with a cap of 3 is
 * used instead. The single instance then clears the counter if the saved day is not today. Callers
 * check isValidMaxRequest before a request and call increaseTodayRequestCount after a success.
 * Every change is written back immediately.
 */
package com.ralnelia.adlibrary;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.util.Calendar;

public class TSADConfigManager {

	private final int DEFAULT_MAX_REQUEST_COUNT_PER_DAY = 3;

	private static TSADConfigManager mInstance;
	private TSADPreference mPrefer;
	private TSADConfig mTSADConfig;
	@SuppressWarnings("unused")
	private Context mContext;

	private TSADConfigManager(Context context) {
		this.mContext = context;
		mPrefer = TSADPreference.getInstance(context);

		String jsonString = mPrefer.getConfig();
		if (TextUtils.isEmpty(jsonString))
			jsonString = getConfigTemplate();

		// Gson maps JSON keys to TSADConfig field names, so renaming a field loses the stored
		// value.
		mTSADConfig = new Gson().fromJson(jsonString, TSADConfig.class);

		resetOnNewDay();
		saveConfiguration();
	}

	private void resetOnNewDay() {
		Calendar today = Calendar.getInstance();
		Calendar saved = Calendar.getInstance();
		saved.setTimeInMillis(mTSADConfig.today_date);

		// Both fields are compared because day 40 of one year and day 40 of the next share the
		// same DAY_OF_YEAR.
		if (today.get(Calendar.DAY_OF_YEAR) != saved.get(Calendar.DAY_OF_YEAR) || today.get(Calendar.YEAR) != saved.get(Calendar.YEAR)) {
			mTSADConfig.today_date = today.getTimeInMillis();
			mTSADConfig.today_req_count = 0;
			saveConfiguration();
		}
	}

	public static TSADConfigManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new TSADConfigManager(context);
		}
		return mInstance;
	}

	public void setMaxRequestCountPerDay(int max_req_count_per_day) {
		mTSADConfig.max_req_count_per_day = max_req_count_per_day;
		saveConfiguration();
	}

	public void increaseTodayRequestCount() {
		// The count never passes the cap: with a max of 3 and a count of 3, a further call leaves
		// it at 3 and skips the save.
		if (mTSADConfig.today_req_count + 1 > mTSADConfig.max_req_count_per_day) {
			return;
		}
		mTSADConfig.today_req_count++;
		saveConfiguration();
	}

	public boolean isValidMaxRequest() {
		resetOnNewDay();
		if (mTSADConfig.today_req_count >= mTSADConfig.max_req_count_per_day) {
			return false;
		}
		return true;
	}

	private void saveConfiguration() {
		String jsonString = new Gson().toJson(mTSADConfig);
		logConfigMessage("saveConfiguration : " + jsonString);
		mPrefer.setConfig(jsonString);
	}

	private String getConfigTemplate() {
		StringBuffer template = new StringBuffer();
		template.append("{");
		template.append("\"today_date\"").append(":").append("\"" + System.currentTimeMillis() + "\"");
		template.append(",");
		template.append("\"today_req_count\"").append(":").append("\"0\"");
		template.append(",");
		// Numbers are written as quoted strings, and Gson parses them into the long and int
		// fields.
		template.append("\"max_req_count_per_day\"").append(":").append("\"" + DEFAULT_MAX_REQUEST_COUNT_PER_DAY + "\"");
		template.append("}");
		return template.toString();
	}
	
	private void logConfigMessage(String message) {
		Log.e("TSADConfig",message);
	}
}
