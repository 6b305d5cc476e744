package com.rentanix.adlib.dravibex.view;

import android.content.Context;
import android.view.View;

import com.rentanix.adlib.adrra.trid.OnNotifyListener;

import java.io.File;

/**
 * Stands in for the Tri-D engine's GL view. The 3-D engine is not rebuilt: this plain view draws
 * nothing, ignores the engine path and drops the host's messages (notify, touch area, pause and
 * resume). Its one event is "play"/"ready", sent when goToApp finds the contents at its path;
 * release stops all events.
 */
public class ViewTriDContentsView extends View {

	private OnNotifyListener listener;

	public ViewTriDContentsView(Context context, OnNotifyListener listener, String enginePath, boolean isLocalEngine) {
		super(context);
		this.listener = listener;
	}

	public void goToApp(String path, Object extra) {
		if (listener != null && path != null && new File(path).exists()) {
			listener.onNotify("play", "ready");
		}
	}

	public void notify(String key, String value) {
	}

	public void setTouchAdMode(boolean enabled, float x, float y, float width, float height) {
	}

	public void setZOrderOnTop(boolean onTop) {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void requestRender() {
		invalidate();
	}

	public void release() {
		listener = null;
	}
}
