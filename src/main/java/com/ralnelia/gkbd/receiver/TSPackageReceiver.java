/*
 * Once register has been called, receives the system's package added, replaced and removed
 * broadcasts. Each one goes to a single listener as the package name plus one change-type
 * constant. The usual order is register, then broadcasts delivered on the main thread, then
 * unregister.
 */
package com.ralnelia.gkbd.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

/**
 * Reports apps being installed, replaced or removed while registered.
 */
public class TSPackageReceiver extends BroadcastReceiver {
	public static final int PACKAGE_ADDED = 1;
	public static final int PACKAGE_REPLACED = 2;
	public static final int PACKAGE_REMOVED = 4;

	public interface PackageListener {
		/**
		 * changeType is PACKAGE_ADDED, PACKAGE_REPLACED or PACKAGE_REMOVED; options is the
		 * broadcast action.
		 */
		void onPackageChanged(String packageName, int changeType, String options);
	}

	private final PackageListener listener;

	public TSPackageReceiver(PackageListener listener) {
		this.listener = listener;
	}

	public void register(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry a "package:" URI, so without this data scheme the filter would
		// match none of them.
		filter.addDataScheme("package");
		context.registerReceiver(this, filter);
	}

	/**
	 * Does nothing when not registered.
	 */
	public void unregister(Context context) {
		try {
			// Android throws IllegalArgumentException for a receiver that is not registered;
			// ignoring it lets unregister run twice or before register.
			context.unregisterReceiver(this);
		} catch (IllegalArgumentException e) {
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Uri data = intent.getData();
		String action = intent.getAction();
		if (data == null || action == null || listener == null)
			return;
		int type;
		// Any action other than removed or replaced counts as added, though the filter lets only
		// these three through.
		if (Intent.ACTION_PACKAGE_REMOVED.equals(action))
			type = PACKAGE_REMOVED;
		else if (Intent.ACTION_PACKAGE_REPLACED.equals(action))
			type = PACKAGE_REPLACED;
		else
			type = PACKAGE_ADDED;
		// The scheme-specific part of "package:some.app" is "some.app".
		listener.onPackageChanged(data.getSchemeSpecificPart(), type, action);
	}
}
