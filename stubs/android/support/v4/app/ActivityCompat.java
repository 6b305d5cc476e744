package android.support.v4.app;

import android.app.Activity;

/**
 * Stands in for the support library's ActivityCompat (served only as an AAR): hands on to the
 * platform's own calls.
 */
public class ActivityCompat {
	/**
	 * Needs API 23; the support class returns false on older versions instead.
	 */
	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		return activity.shouldShowRequestPermissionRationale(permission);
	}

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
}
