/*
 * Checks that TSPackageReceiver passes package broadcasts to its listener with a change type while
 * registered, and passes nothing after unregister. The package name is taken from the "package:"
 * URI.
 */
package com.ralnelia.gkbd.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TSPackageReceiverTest {
	@Test
	public void reportsARemovedPackageAsType4() {
		Context ctx = RuntimeEnvironment.getApplication();
		final StringBuilder heard = new StringBuilder();
		TSPackageReceiver r = new TSPackageReceiver(new TSPackageReceiver.PackageListener() {
			@Override
			public void onPackageChanged(String packageName, int changeType, String options) {
				heard.append(packageName).append(':').append(changeType).append(' ');
			}
		});
		r.register(ctx);
		// An add is reported as type 1 and a removal as type 4, as the expected string shows.
		ctx.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.pack")));
		ctx.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.pack")));
		// Robolectric delivers broadcasts to registered receivers only when the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		r.unregister(ctx);
		// Sent after unregister. The expected string holds just two entries, so this one must not
		// be heard.
		ctx.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.pack")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("com.example.pack:1 com.example.pack:4 ", heard.toString());
	}
}
