package com.google.android.gms.ads.identifier;

import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

/**
 * Stands in for Google Play services' advertising id client, which no registry here serves. The
 * id is a random one, made once per process, as a device without a reset would keep it.
 */
public class AdvertisingIdClient {
	private static final String deviceId = UUID.randomUUID().toString();

	/**
	 * Has only getId; the Play services class also offers isLimitAdTrackingEnabled.
	 */
	public static class Info {
		private final String id;

		Info(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}

	/** Blocks as the real call does, so the main thread may not call it. */
	public static Info getAdvertisingIdInfo(android.content.Context context)
			throws IOException, IllegalStateException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("called on the main thread");
		}
		return new Info(deviceId);
	}
}
