/*
 * Tests the purchase gate on the language screen, the ad bar popup above the keyboard and its
 * fallback from the house ad to an icon list. It also tests the daily cap on house ads and the
 * caching of ad icons, against local AdServers and BillingService's record of purchases. setUp
 * creates fresh servers and clears the ad singletons by reflection, so no loader or daily count
 * carries over from an earlier test. tearDown stops the servers and clears purchases. Ads arrive
 * on background threads, so the tests poll with waitFor, which idles the main looper between
 * checks.
 */
package com.ralnelia.globalkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.vending.billing.BillingService;
import com.android.volley.NetworkDispatcher;
import com.ralnelia.ad.applift.AdHelper;
import com.ralnelia.ad.applift.AdItem;
import com.ralnelia.ad.applift.AdList;
import com.ralnelia.ad.applift.a.AdDatabase;
import com.ralnelia.ad.applift.b.ImageFetchTask;
import com.ralnelia.adlibrary.TSADConfigManager;
import com.ralnelia.adlibrary.TSADLoader;
import com.ralnelia.adlibrary.TSADPreference;
import com.ralnelia.adlibrary.server.AdServers;
import com.ralnelia.gkbd.ad.applift.AppLiftIconView;
import com.ralnelia.gkbd.purchase.PurchaseManager;
import com.ralnelia.gkbd.util.DrawUtil;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Purchase and ads: the language screen's gate, the ad bar above the keyboard and the house ads'
 * daily cap, against the stand-ins of the billing service and the ad servers.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseAndAdsTest {
	Application app;
	AdServers servers;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		servers = new AdServers();
		freshHouseAdState();
	}

	@After
	public void tearDown() {
		if (servers != null) {
			servers.stop();
		}
		BillingService.clear();
	}

	/** The house-ad loader and its daily count are process singletons: each test starts anew. */
	static void freshHouseAdState() throws Exception {
		// The fields are cleared by name, so a renamed field makes getDeclaredField throw and
		// fails setUp before any test runs.
		for (String name : new String[] { "mPreference", "mEditor", "mInstance" }) {
			set(TSADPreference.class, name, null);
		}
		set(TSADConfigManager.class, "mInstance", null);
		set(TSADLoader.class, "mInstance", null);
	}

	/**
	 * Makes even a private field writable. The null target works only because these fields are
	 * static.
	 */
	static void set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs the main thread's work until the condition holds, for at most 10 s. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// The loop polls every 20 ms on the wall clock because the answers come from real sockets
		// and threads, which idling the looper cannot speed up.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			// Idling runs the callbacks that the background threads have posted to the main thread
			// before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
		}
		throw new AssertionError("timed out");
	}

	/** How many ads the house-ad server was asked for. */
	long adRequests() {
		// Only "AD_REQ" entries are counted; the other entries in the server's request log are
		// ignored.
		return servers.houseAd.requests.stream().filter("AD_REQ"::equals).count();
	}

	@Test
	public void languageGateStaysClosedUntilAPurchaseIsRecorded() throws Exception {
		ActivityController<TSLanguageSettingActivity> screen = Robolectric.buildActivity(TSLanguageSettingActivity.class).setup();
		// Without a purchase, choosing ko leads to the purchase screen instead of the Korean
		// detail screen.
		screen.get().onSettingViewClick("ko", new View(app));
		Intent next = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(TSPurchaseActivity.class.getName(), next.getComponent().getClassName());

		TSPurchaseActivity purchase = Robolectric.buildActivity(TSPurchaseActivity.class, next).setup().get();
		// Pressing buy records nothing here, yet the screen finishes and leaves no pending action,
		// so resuming the language screen starts nothing.
		purchase.getWindow().getDecorView().findViewWithTag("btn_purchase_now").performClick();
		assertTrue(purchase.isFinishing());
		assertNull(TSPurchaseActivity.pendingAction);
		screen.pause().resume();
		assertNull(shadowOf(screen.get()).getNextStartedActivity());

		// Once a purchase is recorded, the same click opens the Korean detail screen directly.
		BillingService.recordPurchase(PurchaseManager.itemIds[0], "token-1");
		screen.get().onSettingViewClick("ko", new View(app));
		next = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(TSKoreanSettingDetailActivity.class.getName(), next.getComponent().getClassName());

		StartHost host = new StartHost();
		host.start();
		// A keyboard started after the purchase creates no ad popup at all.
		assertNull(host.ime.adPopup);
	}

	@Test
	public void adBarFallsBackToAppLiftWhenTheHouseAdFails() throws Exception {
		// With hasAd false the house-ad server answers with no ad, which forces the fallback to
		// the icon list.
		servers.houseAd.hasAd = false;
		StartHost host = new StartHost();
		host.start();
		final View content = host.ime.adPopup.getContentView();
		// The condition requires the popup to be showing and the icon view to have children, so it
		// holds only after the fallback icons have arrived.
		waitFor(() -> {
			AppLiftIconView icons = host.find(content, AppLiftIconView.class, null);
			return host.ime.adPopup.isShowing() && icons != null && icons.getChildCount() > 0;
		});
		// take() removes the first logged request, which must be the house-ad request made before
		// the fallback.
		assertEquals("AD_REQ", servers.houseAd.requests.take());
		// The icons of the test before may still come in first.
		assertTrue(servers.appLift.requests.stream().anyMatch(r -> r.startsWith("/api/partner/v2/promotions/native?app_token=")));

		// Closing the bar must start the purchase screen. All started activities are drained
		// because other screens may have been queued before it.
		content.findViewWithTag("btn_ad_close").performClick();
		List<String> started = new ArrayList<String>();
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
			started.add(i.getComponent().getClassName());
		}
		assertTrue(started.toString(), started.contains(TSPurchaseActivity.class.getName()));
		assertTrue(!host.ime.adPopup.isShowing());
	}

	@Test
	public void houseAdFrameHidesWhenTheNextStartFallsBack() throws Exception {
		StartHost host = new StartHost();
		host.start();
		// The container holds the house ad's image first and, after a fallback, the icon view as
		// well.
		ViewGroup box = (ViewGroup) host.ime.adPopup.getContentView().findViewWithTag("ad_container");
		waitFor(() -> host.ime.adPopup.isShowing() && host.find(box, ImageView.class, null) != null);
		servers.houseAd.hasAd = false;
		// Restarting the input view while the house-ad server has no ad makes this start fall back
		// to icons.
		host.ime.onStartInputView(host.ime.getCurrentInputEditorInfo(), false);
		waitFor(() -> host.find(box, AppLiftIconView.class, null).getChildCount() > 0);
		// The container's last child is expected to be the house ad's frame, which is now GONE so
		// that only the icons show.
		assertEquals(View.GONE, box.getChildAt(box.getChildCount() - 1).getVisibility());
	}

	/** The ad bar moves with the keyboard's top as the candidates come and go, asking for no new ad. */
	@Test
	public void adBarStaysRightAboveTheCandidates() throws Exception {
		StartHost host = new StartHost();
		host.start();
		host.openLanguage("zh", "kbd_zh_qwerty");
		// The ad-request count settles at 2 before typing, so any request caused by the moving bar
		// would change the final count.
		waitFor(() -> host.ime.adPopup.isShowing() && adRequests() == 2);
		WindowManager.LayoutParams bar = (WindowManager.LayoutParams) host.ime.adPopup.getContentView().getRootView().getLayoutParams();
		// Element 1 of the location is the input view's top on screen; it moves up when the
		// candidate row appears.
		int top = DrawUtil.getViewLocation(host.inputView)[1];
		host.acts("tap n", "tap i");
		assertTrue(DrawUtil.getViewLocation(host.inputView)[1] < top);
		// The bar's bottom edge, y + height, must equal the keyboard's new top while candidates
		// show.
		assertEquals(DrawUtil.getViewLocation(host.inputView)[1], bar.y + bar.height);
		host.acts("pick 你");
		// Picking 你 removes the candidates, and the bar returns to the original top along with the
		// keyboard.
		assertEquals(top, bar.y + bar.height);
		assertEquals(2, adRequests());
	}

	/** Offline, LuxAd's failed loader is dropped, and the next start falls back past it to AppLift. */
	@Test
	public void adBarOfflineShowsAgainOnTheNextStart() throws Exception {
		// Stopping the servers first makes every ad request fail. Nulling the reference stops
		// tearDown from stopping them a second time.
		servers.stop();
		servers = null;
		StartHost host = new StartHost();
		host.start();
		waitFor(() -> host.ime.adPopup.isShowing());
		// Finishing and restarting the input view stands for the next start of the keyboard, which
		// must show the bar again.
		host.ime.onFinishInputView(false);
		host.ime.onStartInputView(host.ime.getCurrentInputEditorInfo(), false);
		waitFor(() -> host.ime.adPopup.isShowing());
	}

	@Test
	public void interstitialWithNoAdClosesItsSpinnerAndFinishes() throws Exception {
		TSInterstialAdActivity ad = Robolectric.buildActivity(TSInterstialAdActivity.class).setup().get();
		// 600 ms of looper time lets the activity receive its no-ad result, close the spinner
		// dialog and finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(ad.isFinishing());
		assertNull(ad.dialog);
	}

	@Test
	public void houseAdsStopAtTheDailyCapAndComeBackTheNextDay() throws Exception {
		final List<String> results = Collections.synchronizedList(new ArrayList<String>());
		FrameLayout frame = new FrameLayout(app);
		// Threads that earlier tests left running are counted first, so that only the threads
		// added here are measured.
		long threads = volleyThreads();
		for (int i = 1; i <= 4; i++) {
			// Each request waits for its callback before the next one starts, so results keeps the
			// order of the requests.
			TSADLoader.getInstance(app).doRequestAD(frame, results::add);
			final int n = i;
			waitFor(() -> results.size() == n);
		}
		// The first three requests succeed and the fourth reports OVER_REQUEST_PER_DAY, which is
		// why the server saw only three ad requests.
		assertEquals("[SUCCESS, SUCCESS, SUCCESS, OVER_REQUEST_PER_DAY]", results.toString());
		assertTrue(frame.getChildAt(0) instanceof ImageView);
		assertEquals(3, adRequests());
		// Waits until all six logged requests have arrived, so the thread count below is read
		// after the queue has done its work.
		waitFor(() -> servers.houseAd.requests.size() == 6);
		// The ads and their show counts go through one request queue of four network threads.
		assertEquals(4, volleyThreads() - threads);

		// The config is dated one day (86,400,000 ms) back with its count already at the cap of 3.
		// Rebuilding the config manager and loader makes them read this config, and the stale date
		// lets the fifth request succeed.
		long yesterday = System.currentTimeMillis() - 24 * 60 * 60 * 1000L;
		TSADPreference.getInstance(app).setConfig("{\"today_date\":" + yesterday + ",\"today_req_count\":3,\"max_req_count_per_day\":3}");
		set(TSADConfigManager.class, "mInstance", null);
		set(TSADLoader.class, "mInstance", null);
		TSADLoader.getInstance(app).doRequestAD(frame, results::add);
		waitFor(() -> results.size() == 5);
		assertEquals("SUCCESS", results.get(4));
	}

	static long volleyThreads() {
		// NetworkDispatcher is Volley's request-queue thread, so counting live instances among all
		// threads counts the queue's network threads.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
	}

	/** An AppLift list stays with its listener, its icons drawable, when the next ads come. */
	@Test
	public void appLiftListStaysWithItsListenerWhenTheNextAdsCome() throws Exception {
		AdHelper helper = new AdHelper(app, "token");
		List<AdList> lists = new ArrayList<AdList>();
		helper.requestAds(5, lists::add);
		waitFor(() -> lists.size() == 1 && lists.get(0).get(0).hasIconImage());
		AdItem first = lists.get(0).get(0);
		// Loads the icon drawable before the second request, so the check at the end covers a
		// bitmap that existed before the new ads came.
		first.getIconDrawable(app);
		helper.requestAds(5, lists::add);
		waitFor(() -> lists.size() == 2);
		// assertSame shows that the first list still holds the same item object after the second
		// list arrived.
		assertSame(first, lists.get(0).get(0));
		assertTrue(!((BitmapDrawable) first.getIconDrawable(app)).getBitmap().isRecycled());
	}

	/** An icon that comes as an error page, or breaks off, is neither kept nor cached. */
	@Test
	public void appLiftIconsThatDoNotComeWholeAreNotCached() throws Exception {
		// Port 0 picks a free port, and the backlog of one on loopback is enough for the single
		// fetch.
		try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket s = cut.accept()) {
					// The header promises 9999 bytes, but only the start of a PNG follows. After
					// 500 ms a zero linger makes the socket's close reset the connection, so the
					// body breaks off.
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 9999\r\n\r\n\u0089PNG".getBytes("ISO-8859-1"));
					Thread.sleep(500);
					s.setSoLinger(true, 0);
				} catch (Exception e) {
				}
			}).start();
			AdDatabase db = AdDatabase.getInstance(app);
			// One icon URL is expected to answer with an error page, and the other is the
			// broken-off local server; neither may yield an icon.
			for (String url : new String[] { "http://m.vendor.example/appmng/keyboard/dic_api.php?op=icon", "http://127.0.0.1:" + cut.getLocalPort() + "/1.png" }) {
				AdItem ad = new AdItem(new JSONObject(("{'title':'A','icon_url':'" + url + "','click_url':'c','app_details':{'store_id':'s'},"
						+ "'beacons':[{'type':'impression','url':'i'}]}").replace('\'', '"')));
				// get() blocks until the fetch task ends, so the checks see its final state.
				new ImageFetchTask(db, ad).execute("").get();
				assertTrue(url, !ad.hasIconImage());
			}
			// The database must hold no record for store id s after either failed fetch.
			assertNull(db.getByStoreId("s"));
		}
	}
}
