/*
 * Puts every screen's content inside a FrameLayout root that onCreate installs, so later views
 * added to the root draw above the content. The setContentView overrides swap only the content
 * view and always keep it at index 0. A Handler on the main looper turns sendMessage calls into
 * onHandleMessage callbacks, and subclasses override that method to react. Content can be set only
 * after onCreate has run, because rootLayout is null before then.
 */
package com.ralnelia.gkbd.framework;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Base of the app's screens. The content sits in rootLayout, so overlays can be laid over it, and
 * messages posted from any thread reach onHandleMessage on the UI thread.
 */
public class TSActivity extends Activity {

	protected FrameLayout rootLayout;
	private View contentView;

	/**
	 * Bound to the main looper explicitly, so the handler works the same whichever thread builds
	 * the activity.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// sendMessage posts empty messages, so obj is null for them.
			onHandleMessage(msg.what, msg.obj);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootLayout = new FrameLayout(this);
		// Calls the parent's version directly, because this class's overrides would try to put the
		// root inside itself.
		super.setContentView(rootLayout);
	}

	/**
	 * Replaces the previous content and keeps it below anything added to rootLayout later.
	 */
	@Override
	public void setContentView(int layoutResID) {
		// The layout is inflated against rootLayout without being attached, and the View overload
		// then adds it.
		setContentView(getLayoutInflater().inflate(layoutResID, rootLayout, false));
	}

	@Override
	public void setContentView(View view) {
		if (contentView != null) {
			// Only the previous content view is removed; overlays that subclasses added stay in
			// place.
			rootLayout.removeView(contentView);
		}
		contentView = view;
		// Index 0 keeps the content beneath any overlay, whatever order things were added in.
		rootLayout.addView(view, 0, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	public void setFullScreen(boolean fullScreen) {
		if (fullScreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * May be called from any thread; onHandleMessage gets the code after delayMs.
	 */
	public void sendMessage(int what, long delayMs) {
		handler.sendEmptyMessageDelayed(what, delayMs);
	}

	public void removeMessages(int what) {
		// Drops the pending messages with this code that have not been delivered yet.
		handler.removeMessages(what);
	}

	/**
	 * Called on the UI thread for each message sent with sendMessage.
	 */
	public void onHandleMessage(int what, Object obj) {
	}
}
