/*
 * Handles package broadcasts. When a package is added, it deletes stored ads whose store id is
 * that package name, so installed apps stop being offered.
 */
package com.ralnelia.ad.applift;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralnelia.ad.applift.a.AdDatabase;

public class PackageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		String apkName = null;
		try {
			// The data URI has the form package:name, and its scheme-specific part is the bare
			// name; a missing URI leaves apkName null.
			apkName = intent.getData().getSchemeSpecificPart();
		} catch (Exception e) {
		}
		Log.d("PackageReceiver", "ACTION:" + action + "Package:" + apkName);

		if (apkName == null || Intent.ACTION_PACKAGE_ADDED.equals(action) == false) {
			return;
		}

		// 특정 광고 제거하기
		AdDatabase db = null;
		try {
			db = AdDatabase.getInstance(context);
			db.deleteByStoreId(apkName);
			Log.d("PackageReceiver", "Remove Ad by name :" + apkName);
		} catch (Exception ex) {
		} finally {
			if (db != null) {
				// The database handle is released in finally, even if the delete throws.
				AdDatabase.release(db);
			}
		}

	}

}
