/*
 * Tests the wizard's skin step: applying a skin and checking the keyboard's new colour, joining
 * online skins from StubServer with the installed ones, and an online skin's preview replacing its
 * spinner. StubServer runs once for the whole class. openSkinStep reuses SetupWizardTest to enable
 * the keyboard and reach the language step, then presses Next once more. keyColour renders the
 * keyboard into a bitmap, which gives real pixel colours because the class runs in native graphics
 * mode.
 */
package com.ralnelia.globalkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralnelia.cjk.tsbigkeyboard.R;
import com.ralnelia.gkbd.key.Key;
import com.ralnelia.gkbd.key.Keyboard;
import com.ralnelia.gkbd.settings.SettingsStore;
import com.ralnelia.gkbd.skin.SkinDefaults;
import com.ralnelia.gkbd.view.customview.listcells.TSSkinListItemCell;
import com.ralnelia.gkbd.view.keyboard.KeyboardView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import server.StubServer;


/**
 * Skins in the wizard's skin step: applying one, and the online list from the skin server's
 * stand-in joined to the local skins.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkinTest {
	/** The skin server's stand-in on m.vendor.example (stubs/hosts names this machine). */
	@BeforeClass
	public static void serve() throws Exception {
		StubServer.start();
	}

	@AfterClass
	public static void stop() {
		StubServer.stop();
	}

	TSKeyboardInstallerMain openSkinStep() throws Exception {
		// This instance is made outside JUnit, so its @Before method is not run and has to be
		// called by hand.
		SetupWizardTest wizard = new SetupWizardTest();
		wizard.enableKeyboard();
		TSKeyboardInstallerMain a = wizard.openLanguageStep();
		((Button) a.findViewById(R.id.btn_next)).performClick();
		return a;
	}

	static TSSkinListItemCell cell(TSKeyboardInstallerMain a, String title) {
		// The parent of the title's TextView is expected to be the skin cell; the cast fails if
		// the cell's layout changes.
		return (TSSkinListItemCell) SetupWizardTest.find(SetupWizardTest.root(a), TextView.class, title).getParent();
	}

	/** The colour of the "q" key as the keyboard draws it now. */
	static int keyColour(StartHost host) {
		// As in the Japanese test, child 2 of the input view is taken to be the KeyboardView.
		KeyboardView view = (KeyboardView) ((ViewGroup) host.inputView).getChildAt(2);
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		Keyboard kbd = view.getKeyboard();
		for (int r = 0; r < kbd.getRowCount(); r++) {
			for (int c = 0; c < kbd.getKeyCount(r); c++) {
				Key key = kbd.getKey(r, c);
				if ("q".equals(key.label)) {
					Rect b = key.getBounds();
					// Samples 8 px in from the key's left edge at mid height, away from the
					// centred label, so the pixel is the key's fill colour.
					return bitmap.getPixel(b.left + 8, b.centerY());
				}
			}
		}
		throw new AssertionError("no q key");
	}

	@Test
	public void tappedSkinBecomesCurrentAndRecoloursTheKeys() throws Exception {
		StartHost host = new StartHost();
		host.start();
		// Sets the default skin first, so the starting colour is known before the step changes it.
		SettingsStore.getInstance(host.ime).setCurrentSkin(SkinDefaults.getDefaultSkin());
		assertEquals(0xff455a64, keyColour(host));
		TSKeyboardInstallerMain a = openSkinStep();
		cell(a, a.getString(R.string.skin_name_white)).performClick();
		assertEquals("white", SettingsStore.getInstance(a).getCurrentSkin());
		// The running keyboard picks up the new skin without a restart of the input view.
		assertEquals(0xffffffff, keyColour(host));
	}

	@Test
	public void skinInstalledWhileTheStepShowsRecoloursTheKeysWhenTapped() throws Exception {
		// A skin list made in an earlier test listens to that test's application; this one's is new.
		ReflectionHelpers.setStaticField(SkinDefaults.class, "instance", null);
		StartHost host = new StartHost();
		host.start();
		// Enables the keyboard and opens the wizard, dismisses the guide by clicking its root and
		// moves on to the skin step. The ocean package is installed while the step is showing, and
		// its cell is tapped.
		host.walk("enable", "default", "wizard", "click btn_next", "click trans_root", "click btn_next", "wait 500",
				"install com.ralnelia.skin.ocean", "click Ocean", "field");
		assertEquals("ocean", SettingsStore.getInstance(host.ime).getCurrentSkin());
		assertEquals(0xff0288d1, keyColour(host));
	}

	@Test
	public void onlineSkinsJoinTheLocalOnes() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StartHost host = new StartHost();
		// Forest is installed before the step opens, so it is listed as a local skin.
		host.act("install com.ralnelia.skin.forest");

		TSKeyboardInstallerMain a = openSkinStep();
		SkinDefaults skins = SkinDefaults.getInstance(a);
		// Waits up to about 5 s for the online list to arrive and bring the count to five.
		for (int i = 0; i < 500 && skins.getCount() < 5; i++) {
			Thread.sleep(10);
			SetupWizardTest.idle(10);
		}
		String list = "";
		for (int i = 0; i < skins.getCount(); i++) {
			list += skins.getItem(i).getSkinId() + (skins.getItem(i).installed ? "+ " : " ");
		}
		// "+" marks installed skins: the local ones come first, then the skins that are only
		// online.
		assertEquals("default+ white+ forest+ ocean gold ", list);

		// the online skin offers its download, the installed one its removal
		cell(a, "Ocean").findViewWithTag("btn1").performClick();
		assertEquals("http://m.vendor.example/appmng/keyboard/skin_download_apk.php?type=apk&package=com.ralnelia.skin.ocean&ver=3&debug=",
				shadowOf(app).getNextStartedActivity().getDataString());
		cell(a, "Forest").findViewWithTag("btn2").performClick();
		Intent delete = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE + " package:com.ralnelia.skin.forest", delete.getAction() + " " + delete.getDataString());
		// once the system has removed the package, Forest is online only again
		host.act("remove com.ralnelia.skin.forest");
		assertNull(skins.getSkin("forest"));
	}

	@Test
	public void onlineSkinPreviewReplacesItsSpinner() throws Exception {
		TSKeyboardInstallerMain a = openSkinStep();
		// Polls until the Ocean cell exists and its spinner is no longer visible, for about 5 s at
		// most.
		for (int i = 0; i < 500 && (SetupWizardTest.find(SetupWizardTest.root(a), TextView.class, "Ocean") == null
				|| cell(a, "Ocean").findViewWithTag("loadingv").getVisibility() == View.VISIBLE); i++) {
			Thread.sleep(10);
			SetupWizardTest.idle(10);
		}
		// The preview becomes visible once the spinner has gone.
		assertEquals(View.VISIBLE, cell(a, "Ocean").findViewWithTag("preview").getVisibility());
	}
}
