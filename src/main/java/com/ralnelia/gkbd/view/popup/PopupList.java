/*
 * Shows a titled list dialog whose items are pulled from the listener at each show. The caller
 * owns the data and is asked first for the count, then for each text by index. A tap reports the
 * index back, the optional button reports its id, and close() dismisses whatever is showing.
 * SelectDialog.attach puts the dialog in the anchor's window.
 */
package com.ralnelia.gkbd.view.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

/**
 * A list of items to pick one from, with buttons under it, shown over a view of the keyboard.
 */
public class PopupList {
	public interface PopupListener {
		void onItemClick(PopupList pl, int idx);

		void onItemDismiss(PopupList pl, int id);

		int getItemCount(PopupList pl);

		String getItemText(PopupList pl, int idx);
	}

	private AlertDialog.Builder builder;
	private AlertDialog dialog;
	private View anchor;
	private PopupListener listener;

	public PopupList(Context c, String title, View anchor, PopupListener listener) {
		this.anchor = anchor;
		this.listener = listener;
		builder = new AlertDialog.Builder(c).setTitle(title);
	}

	/** A button that closes the list through onItemDismiss with its id. */
	public void addButton(String text, int id) {
		// AlertDialog.Builder keeps one negative button, so a later call replaces the earlier one.
		builder.setNegativeButton(text, (d, which) -> listener.onItemDismiss(this, id));
	}

	public void show() {
		String[] items = new String[listener.getItemCount(this)];
		for (int i = 0; i < items.length; i++) {
			items[i] = listener.getItemText(this, i);
		}
		dialog = builder.setItems(items, (d, which) -> listener.onItemClick(this, which)).create();
		SelectDialog.attach(dialog, anchor);
		dialog.show();
	}

	public void close() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
	}
}
