/*
 * Holds one bitmap in a public, mutable field and has no logic of its own.
 */
package com.ralnelia.gkbd.ad.luxad;

import android.graphics.Bitmap;

/**
 * A LuxAd picture, as the purchase screen's LuxAd view shows it.
 */
public class AdIcon {
	public Bitmap bitmap;
}
