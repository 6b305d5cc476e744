/*
 * A title-less dialog with a transparent window and a ProgressBar as its only content; the static
 * show builds it, shows it and returns it so the caller can dismiss it later.
 */
package com.ralnelia.gkbd.view.popup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A spinner over the screen while something loads; Back closes it.
 */
public class ProgressPopup extends Dialog {

	public static ProgressPopup show(Context context) {
		ProgressPopup popup = new ProgressPopup(context);
		popup.show();
		return popup;
	}

	public ProgressPopup(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		setContentView(new ProgressBar(context));
	}
}
