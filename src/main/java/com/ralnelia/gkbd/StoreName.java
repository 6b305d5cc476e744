/*
 * Reports the store this build targets as the fixed name google.
 */
package com.ralnelia.gkbd;

public class StoreName {
	public static String getStoreName() {
		return "google";
	}
}
