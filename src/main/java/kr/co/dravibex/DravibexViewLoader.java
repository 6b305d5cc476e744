/*
 * Hosts ad content in a LinearLayout and handles its three-entry menu: close, replay and sound
 * toggle. Menu choices arrive through onMenuAction, which sends close and replay events to
 * dravibexListener and pushes state to contentsView as named notify messages. The sound and
 * vibration flags and the last layout type and id stay on the loader, so a replay can resend the
 * same sound state and screen layout. Setters store the type, menu state, activity and notify
 * listener.
 */
package kr.co.dravibex;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.rentanix.adlib.adrra.trid.OnNotifyListener;
import com.rentanix.adlib.dravibex.util.DravibexLog;
import com.rentanix.adlib.dravibex.view.ViewDravibex;
import com.rentanix.adlib.dravibex.view.ViewDravibexMenu;
import com.rentanix.adlib.dravibex.view.ViewOnDravibexListener;
import com.rentanix.adlib.dravibex.view.ViewTriDContentsView;
import com.rentanix.adlib.dravibex.view.ViewDravibexMenuListener;
import kr.co.dravibex.callback.DravibexCallback;

public class DravibexViewLoader extends LinearLayout implements
		ViewDravibexMenuListener {

	/**
	 * Receives the notify messages this loader sends; it must be set before menu position 1 is
	 * chosen.
	 */
	ViewTriDContentsView contentsView;
	/**
	 * Receives close, replay and relayed trigger events; each use skips the call when it is null.
	 */
	ViewOnDravibexListener dravibexListener;
	ViewDravibexMenu dravibexMenu;
	private OnNotifyListener notifyListener;

	String adId = "";
	String adGroup = "";
	private String tag = "";

	/** 메뉴에서 진동모드버튼 클릭여부 */
	private boolean vibrationMode = false;
	/** 메뉴에서 사운드 버튼 클릭여부 */
	private boolean soundOff = false;
	private boolean paused = false;
	/**
	 * Last layout given to updateScreenLayout, kept with layoutId so a replay resends it; starts
	 * as FULL.
	 */
	String layoutType = "FULL";
	String layoutId = "";
	private String extra = "";

	Context context;
	Activity activity;
	static boolean debugEnabled = false;
	private boolean closed = false;

	// dravibex type (default : interstitial)
	private DravibexTypes.MenuState menuState = DravibexTypes.MenuState.ALL;
	private DravibexTypes.DravibexType dravibexType = DravibexTypes.DravibexType.INTERSTITIAL;
	private float scale = 0;

	/**
	 * Logs each result and message, then relays them to dravibexListener if one is set.
	 */
	protected ViewOnDravibexListener triggerListener = new ViewOnDravibexListener() {

		@Override
		public final void onTrigger(int result, String msg) {
			DravibexLog.logDebug("result : " + String.valueOf(result));
			DravibexLog.logDebug("message : " + msg);
			if (dravibexListener != null) {
				dravibexListener.onTrigger(result, msg);
			}
		}
	};

	private DravibexCallback callback = new DravibexCallback() {

	};

	public DravibexViewLoader(Context context, AttributeSet attrs) {
		super(context, attrs);
		DravibexLog.logTrace("{");
		this.context = context;
		DravibexLog.logTrace("}");

	}

	/**
	 * Positions 0, 1 and 2 mean close, replay and sound; any other position does nothing.
	 */
	@Override
	public final void onMenuAction(int position) {
		switch (position) {
		case 0:
			// Close
			if (this.dravibexListener != null) {

				dravibexListener.onTrigger(ViewDravibex.TYPE_CLOSE, "0");
			}

			break;
		case 1:
			// replay
			contentsView.notify("Replay", "");
			contentsView.notify("sound", soundOff ? "off" : "on");

			updateScreenLayout(layoutType, layoutId);

			if (this.dravibexListener != null) {
				// 리플레이 명령 전달
				dravibexListener.onTrigger(ViewDravibex.TYPE_SETTING, "5");

			}
			break;
		case 2:
			// sound
			vibrationMode = false;
			soundOff = !soundOff;
			updateSoundIcon();
			if (dravibexMenu != null) {
				dravibexMenu.refreshButtons();
			}
			break;
		}
	}

	/**
	 * 사운드 위젯 아이콘 업데이트
	 */
	private void updateSoundIcon() {
		String imgName = "adlib/dravibex_sound_on.png";
		// Vibration mode outranks the sound flag when choosing the icon.
		if (vibrationMode) {
			imgName = "adlib/dravibex_vib_mode.png";
		} else if (soundOff) {
			imgName = "adlib/dravibex_sound_off.png";
		}
		if (dravibexMenu != null)
			dravibexMenu.setSoundPath(imgName);
		if (contentsView != null) {
			contentsView.notify("sound", soundOff ? "off" : "on");
		}
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setNotifyListener(OnNotifyListener listener) {
		this.notifyListener = listener;
	}

	/**
	 * Dravibex Type 설정
	 *
	 * @param type
	 *            DravibexType
	 */
	public void setDravibexType(DravibexTypes.DravibexType type) {
		this.dravibexType = type;
	}

	/**
	 * Dravibex Menu 노출 여부
	 *
	 * @param state
	 *            MenuState
	 */
	public void setDravibexMenuState(DravibexTypes.MenuState state) {
		this.menuState = state;
	}


	/**
	 * 스크린 레이아웃 업데이트
	 *
	 * @param layout
	 *            ICON,BANNER,VIRTUAL,FULL
	 * @param layoutId
	 *            layoutId(iconGroup)
	 */
	final void updateScreenLayout(String layout, String layoutId) {
		String value = "";

		layoutType = layout;
		this.layoutId = layoutId;
		// This is the view's current size, which is 0 until the view has been laid out.
		int width = getWidth();
		int height = getHeight();


		// Calling equals on layout means layout must be non-null. Example: ICON, id g1, 720 by
		// 1280 gives ICON,g1,720,1280,1,1,0.3,0.3.
		if (layout.equals("ICON")) {
			value = String
					.format("%s,%s,%s,%s,1,1,0.3,0.3",
							layout,
							layoutId,
							String.valueOf(width),
							String.valueOf(height));
		} else if (layout.equals("BANNER")) {
			value = String.format("%s,%s,%s,%s", layout, layoutId,
					String.valueOf(width), String.valueOf(height));
		} else if (layout.equals("VIRTUAL")) {
			value = String.format("%s,%s,%s,%s", layout, layoutId,
					String.valueOf(width), String.valueOf(height));
		} else {
			// Any other layout, FULL included, drops layoutId, e.g. FULL,720,1280.
			value = String.format("FULL,%s,%s", String.valueOf(width),
					String.valueOf(height));
		}

		if (contentsView != null) {
			contentsView.notify("screenLayout", value);
		}
	}

}
