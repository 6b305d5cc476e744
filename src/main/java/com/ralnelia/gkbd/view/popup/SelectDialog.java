/*
 * Asks the listener for the item count, each item's text and the preselected index, then shows a
 * single-choice AlertDialog attached to the anchor's window. Each tap records the index and
 * reports it at once. Closing reports the last recorded index, and when cancelable, Back or a
 * touch outside reports a cancel first. The static attach is shared with PopupList.
 */
package com.ralnelia.gkbd.view.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

/**
 * Builds and shows a single-choice list dialog over a view of the keyboard.
 */
public class SelectDialog {
	public interface SelectDialogListener {
		int getSelectOneDlgItemCount();

		int getSelectOneDlgDefaultSelection();

		String getSelectOneDlgItemText(int idx);

		void onSelectOneDlgSelect(int idx);

		void onSelectOneDlgCancel();

		void onSelectOneDlgDismiss(int selected);
	}

	private Context context;
	private View anchor;
	private boolean cancelable;
	private SelectDialogListener listener;
	/**
	 * Starts at the default selection and follows each tap, so onSelectOneDlgDismiss gets the last
	 * choice, or the default if none was made.
	 */
	private int selected;

	public SelectDialog(Context c, View anchor, boolean cancelable, SelectDialogListener listener) {
		context = c;
		this.anchor = anchor;
		this.cancelable = cancelable;
		this.listener = listener;
	}

	public AlertDialog show() {
		String[] items = new String[listener.getSelectOneDlgItemCount()];
		for (int i = 0; i < items.length; i++) {
			items[i] = listener.getSelectOneDlgItemText(i);
		}
		selected = listener.getSelectOneDlgDefaultSelection();
		AlertDialog dialog = new AlertDialog.Builder(context).setCancelable(cancelable)
				.setSingleChoiceItems(items, selected, (d, which) -> {
					selected = which;
					listener.onSelectOneDlgSelect(which);
				}).setOnCancelListener(d -> listener.onSelectOneDlgCancel())
				.setOnDismissListener(d -> listener.onSelectOneDlgDismiss(selected)).create();
		attach(dialog, anchor);
		dialog.show();
		return dialog;
	}

	/** A dialog opened from the keyboard sits in the keyboard's window. */
	static void attach(AlertDialog dialog, View anchor) {
		// Without a window token the anchor is not attached yet, so the dialog keeps its default
		// window settings.
		if (anchor != null && anchor.getWindowToken() != null) {
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			lp.token = anchor.getWindowToken();
			lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		}
	}
}
