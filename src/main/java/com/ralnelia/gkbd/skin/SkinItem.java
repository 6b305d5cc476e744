/*
 * Holds what the online list says about one skin, plus the flags SkinDefaults sets, and loads its
 * preview picture on demand. getPreview starts a background load through SkinManager. open sends
 * the user to the skin's download page, and uninstall to the system's uninstall screen.
 */
package com.ralnelia.gkbd.skin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.ralnelia.gkbd.update.SkinManager;

/**
 * One skin of the online skin list.
 */
public class SkinItem {
	public interface SkinItemListener {
		void onItemUpdated(SkinItem item);
	}

	public String skinId;
	public String name;
	public String version;
	public String packageName;
	public String downloadUrl;
	public String price;
	public int score;
	public boolean isNew;
	public boolean installed;
	public boolean selected;

	private Drawable preview;
	private Thread previewLoader;

	/**
	 * The preview picture, or null while it loads from the server; the listener hears when it
	 * has come.
	 */
	public synchronized Drawable getPreview(final SkinItemListener l) {
		// previewLoader is never cleared, so at most one load runs per item.
		if (preview == null && previewLoader == null) {
			previewLoader = new Thread() {
				public void run() {
					Bitmap bmp = SkinManager.loadSkinPreview(SkinItem.this);
					synchronized (SkinItem.this) {
						if (bmp != null)
							preview = new BitmapDrawable(null, bmp);
					}
					// The listener runs on the loader thread, not the main thread, and only when a
					// picture came; it is the listener of the call that started the load.
					if (bmp != null)
						l.onItemUpdated(SkinItem.this);
				}
			};
			previewLoader.start();
		}
		return preview;
	}

	/**
	 * Opens the skin's download (or update) page.
	 */
	public void open(Context context) {
		// A download URL from the list wins; otherwise SkinManager builds one for this item.
		String url = (downloadUrl != null) ? downloadUrl
				: SkinManager.getSkinDownloadApkUrl(this, SkinManager.debugKey(context));
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// The new-task flag lets this start from a context that is not an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public void uninstall(Context context) {
		uninstallPackage(context, packageName);
	}

	/**
	 * Asks the system to remove the skin's package.
	 */
	public static void uninstallPackage(Context context, String packageName) {
		// ACTION_DELETE with a "package:" URI opens the system's screen for removing that package.
		Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
