package com.rentanix.adlib.dravibex.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.InputStream;

/**
 * Stands in for the Dravibex SDK's menu over the 3-D view: a row of close, replay and sound
 * buttons, each shown once its image (an asset path) is set, drawn from that asset when the app
 * has it, and calling onMenuAction with 0, 1 or 2 when tapped.
 */
public class ViewDravibexMenu extends LinearLayout {

	private final ImageView[] buttons = new ImageView[3];
	private final String[] paths = new String[3];

	public ViewDravibexMenu(Context context, final ViewDravibexMenuListener listener) {
		super(context);
		for (int i = 0; i < buttons.length; i++) {
			final int action = i;
			buttons[i] = new ImageView(context);
			buttons[i].setVisibility(GONE);
			buttons[i].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onMenuAction(action);
				}
			});
			addView(buttons[i]);
		}
	}

	public void setClosePath(String path) {
		paths[0] = path;
	}

	public void setReplayPath(String path) {
		paths[1] = path;
	}

	public void setSoundPath(String path) {
		paths[2] = path;
	}

	/** Puts the row at top (the top of the contents) and draws the buttons. */
	public void layoutButtons(float top) {
		setY(top);
		refreshButtons();
	}

	public void refreshButtons() {
		for (int i = 0; i < buttons.length; i++) {
			if (paths[i] == null)
				continue;
			buttons[i].setVisibility(VISIBLE);
			try (InputStream in = getContext().getAssets().open(paths[i])) {
				buttons[i].setImageBitmap(BitmapFactory.decodeStream(in));
			} catch (Exception e) {
				buttons[i].setImageDrawable(null);
			}
		}
	}
}
