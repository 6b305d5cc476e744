/*
 * Holds a text field, a title, a caller-chosen mode and an optional phrase, and shows them through
 * InputPopup's shared dialog. OK hands this dialog back with the text, so the callback can read
 * the mode and the item from it to tell what the text was for. Nothing is stored beyond what the
 * setters set.
 */
package com.ralnelia.gkbd.view.popup;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.ralnelia.gkbd.phrase.Candidate;

/**
 * Asks for the text of a phrase or a label. The mode says what the text is for (the caller's
 * codes) and comes back with it; OK hands the text to the callback.
 */
public class TSFQUSEditDialog {

	public interface Callback {
		void onTextEntered(TSFQUSEditDialog dialog, String text);
	}

	private final Context context;
	private final int mode;
	private final Callback callback;
	private final EditText editText;
	private CharSequence title;
	private Candidate item;

	public TSFQUSEditDialog(Context context, int mode, Callback callback) {
		this.context = context;
		this.mode = mode;
		this.callback = callback;
		editText = new EditText(context);
	}

	public void setTitle(int resId) {
		title = context.getText(resId);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setText(String text) {
		editText.setText(text);
		// Null clears the field and skips the selection; otherwise the cursor goes to the end,
		// e.g. index 5 for "hello".
		if (text != null) {
			editText.setSelection(text.length());
		}
	}

	/**
	 * The phrase being edited; null for a new one.
	 */
	public void setItem(Candidate item) {
		this.item = item;
	}

	public Object getItem() {
		return item;
	}

	public int getMode() {
		return mode;
	}

	public void show() {
		InputPopup.show(context, title, editText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				callback.onTextEntered(TSFQUSEditDialog.this, editText.getText().toString());
			}
		});
	}
}
