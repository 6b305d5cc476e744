/*
 * Runs the ad library's 3-D, icon and interstitial loads against a local AdlibAdServer under
 * Robolectric. setUp writes a one-entry zip as engine 1130, points PlatformManager at it, makes an
 * empty pak file and serves a /dravibex answer that names the pak, carries report URL templates
 * and holds two rules. Each test then starts a load and checks, in order, the requests the server
 * saw and the listener events pushed into events. The loads finish on the main looper, so take
 * idles it between polls, and tearDown stops the server after every test.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.rentanix.adlib.dravibex.util.EngineManager;
import com.rentanix.adlib.dravibex.view.ViewDravibex;
import com.rentanix.adlib.platform.PlatformConfig;
import com.rentanix.adlib.platform.PlatformManager;
import com.rentanix.adlib.platform.dravibex.AdlibAdDravibexFrame;
import com.rentanix.adlib.platform.dravibex.DravibexAdController;
import com.rentanix.adlib.platform.dravibex.DravibexAdHandler;
import com.rentanix.adlib.platform.interstitial.InterstitialAdLoader;
import com.rentanix.adlib.server.AdlibAdServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdlibAdTest {

	/**
	 * Listener callbacks append here; tests read it with poll for events already delivered, or
	 * with take to wait.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	private AdlibAdServer server;
	private Context context;
	private File pak;

	/** The SDK core's part: ad server, engine 1130 in its compressed form, one 3-D ad served. */
	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = new AdlibAdServer();
		// A static setting, so every later request in the test goes to this server.
		PlatformConfig.AD_SERVER_URL = server.url();
		File engine = new File(EngineManager.dravibexDirectory + "/engines/tridadrra1130");
		engine.getParentFile().mkdirs();
		// A zip holding one single-byte entry stands in the engine path that PlatformManager is
		// given below.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(engine))) {
			zip.putNextEntry(new ZipEntry("engine.bin"));
			zip.write(1);
		}
		PlatformManager.getInstance().dravibexEngine.version = 1130;
		PlatformManager.getInstance().dravibexEngine.path = engine.getPath();
		pak = new File(context.getFilesDir(), "ad.pak");
		pak.createNewFile();
		String base = server.url();
		// Single quotes keep the JSON readable and are turned into double quotes; the braced
		// placeholders are left for the library to fill.
		server.serve("/dravibex", ("{'pak_path':'" + pak + "','ad':{'cg_time':1,'cg_ircnt':1,'imp':'" + base + "/imp?id=7',"
				+ "'view':'" + base + "/view?s={START}&e={END}&d={DURATION}&n={IRCNT}',"
				+ "'interaction':'" + base + "/interaction?a={IDX01}&b={IDX02}&j={IDX10}',"
				+ "'rule':{'idx1':{'action_no':'07','action_value':''},'idx2':{'action_no':'03','action_value':'0212345678'}}}}").replace('\'', '"'));
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	@Test
	public void reportUrlsAreFilledFromOneImpression() throws Exception {
		// Reports OpenGL ES 2.0 through the ActivityManager shadow before the ad handler is built.
		gles2(context);
		AdlibDravibexAd ad = new AdlibDravibexAd(new AdlibManagerCore("key1"));
		DravibexAdHandler handler = new DravibexAdHandler(context, ad, new FrameLayout(context), true);
		handler.adlibKey = "key1";
		handler.listener = new AdlibDravibexAdListener() {
			public void onReceiveAd() { events.add("received"); }
			public void onFailedToReceiveAd(AdError error) { events.add(error.name()); }
			public void onClicked() { events.add("clicked"); }
			public void onClosed() { events.add("closed"); }
		};
		handler.dravibexRequest.load(2);

		// Order: the ad request, then the impression URL, then the received event.
		assertTrue(take(server.requests).startsWith("/dravibex?"));
		assertEquals("/imp?id=7", take(server.requests));
		assertEquals("received", events.poll());
		// The view report sent on load fills START, END and DURATION (1) but leaves IRCNT as is;
		// after trigger "1" the count is filled as 1 and DURATION stays unfilled.
		assertTrue(take(server.requests).matches("/view\\?s=\\d{14}&e=\\d{14}&d=1&n=\\{IRCNT\\}"));
		AdlibAdDravibexFrame frame = ad.dravibexFrame;
		frame.onTrigger(200, "1");
		assertTrue(take(server.requests).matches("/view\\?s=\\d{14}&e=\\d{14}&d=\\{DURATION\\}&n=1"));
		frame.onTrigger(200, "2");
		// Trigger "2" runs idx2's rule, action 03 with its value, which starts an activity on a
		// tel: URI of that value.
		assertEquals("tel:0212345678", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		frame.onTrigger(200, "close");
		frame.release();
		// After close and release, the interaction report fills IDX01 with 1 and IDX02 and IDX10
		// with 0.
		assertEquals("/interaction?a=1&b=0&j=0", take(server.requests));
		assertEquals("closed", events.poll());
	}

	@Test
	public void iconAdLoadsIntoItsContainer() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		gles2(activity);
		FrameLayout box = new FrameLayout(activity);
		DravibexAdController controller = new DravibexAdController(activity, new AdlibIconAd(), box);
		controller.iconAlign = AdlibConfig.IconAlign.BOTTOM_RIGHT;
		controller.listener = new AdlibIconAdListener() {
			public void onReceiveAd() { events.add("received"); }
			public void onFailedToReceiveAd(AdError error) { events.add(error.name()); }
		};
		controller.loadAd();

		assertTrue(take(server.requests).startsWith("/dravibex?"));
		assertEquals("/imp?id=7", take(server.requests));
		assertEquals("received", events.poll());
		ViewDravibex view = (ViewDravibex) box.getChildAt(0);
		// BOTTOM_RIGHT ends up as contentType ICON and contentId RIGHT.
		assertEquals("ICON RIGHT", view.contentType + " " + view.contentId);
		ViewGroup inner = (ViewGroup) view.getChildAt(0);
		// The two inner children must hold separate layout params objects.
		assertNotSame(inner.getChildAt(0).getLayoutParams(), inner.getChildAt(1).getLayoutParams());
	}

	/** An answer without its pak fails once, for an icon ad and for a 3-D ad. */
	@Test
	public void adWithoutItsPakFailsOnce() throws Exception {
		// Replaces setUp's answer with an ad that has no pak_path.
		server.serve("/dravibex", "{\"ad\":{}}");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DravibexAdController controller = new DravibexAdController(activity, new AdlibIconAd(), new FrameLayout(activity));
		controller.listener = new AdlibIconAdListener() {
			public void onReceiveAd() { events.add("received"); }
			public void onFailedToReceiveAd(AdError error) { events.add(error.name()); }
		};
		controller.loadAd();
		assertEquals("INTERNAL_ERROR", take(events));
		DravibexAdHandler handler = new DravibexAdHandler(context, new AdlibDravibexAd(new AdlibManagerCore("key1")), new FrameLayout(context), true);
		handler.listener = new AdlibDravibexAdListener() {
			public void onReceiveAd() { events.add("received"); }
			public void onFailedToReceiveAd(AdError error) { events.add(error.name()); }
			public void onClicked() { }
			public void onClosed() { }
		};
		handler.dravibexRequest.load(2);
		assertEquals("INTERNAL_ERROR", take(events));
		// Nothing more is queued, so each load failed exactly once.
		assertEquals(null, events.poll());
	}

	@Test
	public void interstitialFallsThroughToTheNextType() throws Exception {
		PlatformManager.getInstance().adList.clear();
		// With types 11, 21 and 31 listed, the loader asks /native, then /exad, then /dravibex,
		// and the message with what 1 carries adMode 31.
		PlatformManager.getInstance().adList.addAll(Arrays.asList("11", "21", "31"));
		server.serve("/native", "{\"image_key\":\"not-saved.png\"}");
		Handler results = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Records what and, for what 1, the adMode from the JSON in obj; other messages
				// record obj as is.
				events.add(msg.what + " " + (msg.what == 1 ? ((JSONObject) msg.obj).optInt("adMode") : msg.obj));
			}
		};
		new InterstitialAdLoader(context, new AdlibManagerCore("key1"), false).query(results);

		assertTrue(take(server.requests).startsWith("/native?"));
		assertTrue(take(server.requests).startsWith("/exad?"));
		assertTrue(take(server.requests).startsWith("/dravibex?"));
		assertEquals("1 31", take(events));
	}

	private static void gles2(Context context) {
		ConfigurationInfo info = new ConfigurationInfo();
		// 0x20000 is how reqGlEsVersion writes OpenGL ES 2.0, the major version in the upper 16
		// bits.
		info.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
	}

	/** Runs the main looper until something arrives in queue. */
	private static String take(BlockingQueue<String> queue) throws InterruptedException {
		// At most 250 rounds of idling and a 20 ms poll, about 5 s, before failing; idling runs
		// the main looper tasks that deliver results.
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			String item = queue.poll(20, TimeUnit.MILLISECONDS);
			if (item != null)
				return item;
		}
		throw new AssertionError("nothing arrived");
	}
}
