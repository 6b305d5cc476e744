/*
 * Wraps a plain EditText in an OK/Cancel dialog. The constructor builds the field once, and show()
 * builds a fresh dialog around it through the static show. OK reads the field's current text and
 * passes it to the listener. Cancel has no listener, so only OK ever reaches the caller. The
 * static show is also used by TSFQUSEditDialog, which gets the same dialog shape with its own OK
 * callback.
 */
package com.ralnelia.gkbd.view.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.EditText;

/**
 * A dialog with a text field to try the keyboard in; OK hands the text to the listener.
 */
public class InputPopup {

	public interface Listener {
		void onTextInput(InputPopup popup, String newText);
	}

	private final Context context;
	private final Listener listener;
	private final EditText editText;
	private CharSequence title;

	/**
	 * inputType is the field's InputType; 0 leaves the plain text default.
	 */
	public InputPopup(Context context, int inputType, Listener listener) {
		this.context = context;
		this.listener = listener;
		editText = new EditText(context);
		// Zero means no type was asked for, so the EditText keeps its own default.
		if (inputType != 0) {
			editText.setInputType(inputType);
		}
	}

	public void setTitle(int resId) {
		title = context.getText(resId);
	}

	public void show() {
		show(context, title, editText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				listener.onTextInput(InputPopup.this, editText.getText().toString());
			}
		});
		editText.requestFocus();
	}

	/** Shows a text field under a title with OK and Cancel; the field has the focus and the keyboard. */
	static void show(Context context, CharSequence title, EditText editText, DialogInterface.OnClickListener ok) {
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setView(editText)
				.setPositiveButton(android.R.string.ok, ok)
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dialog.show();
	}
}
