/*
 * Shows the online help page in a web view and offers it once through a dialog attached to a
 * keyboard view. launch starts this activity in a new task, and onCreate loads a help address
 * whose query carries the package name and the system language. createBridge hands the web view a
 * bridge that adds nothing to TSWebViewBridge. checkHasShowing marks the notice as shown before it
 * builds the dialog, so the record does not depend on which button is pressed; only the Yes button
 * opens the help page through launch.
 */
package com.ralnelia.globalkeyboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.ralnelia.cjk.tsbigkeyboard.R;
import com.ralnelia.gkbd.dictionary.LanguageRegistry;
import com.ralnelia.gkbd.settings.SettingsStore;
import com.ralnelia.gkbd.framework.TSWebViewActivity;
import com.ralnelia.gkbd.framework.TSWebViewBridge;

public class TSKeyboardHelpDetailActivity extends TSWebViewActivity {
	
	/**
	 * Context of the view last passed to checkHasShowing; the button listeners read this static
	 * field when clicked, so a second call before a click changes the context they use.
	 */
	static Context dialogContext;

	public static void launch(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(context, TSKeyboardHelpDetailActivity.class);
		// Android requires a new task when the caller's context is not an Activity, as the view
		// context passed to checkHasShowing may be.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Scroll bars overlay the page instead of taking space, and the horizontal bar is hidden.
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setHorizontalScrollBarEnabled(false);

		String packagename = "com.ralnelia.globalkeyboard";
		String lang = LanguageRegistry.getSystemLanguage();
		StringBuffer request = new StringBuffer();
		// The query carries the fixed package name and the system language, giving
		// "...index.php?p=com.ralnelia.globalkeyboard&l=" followed by the language.
		request.append("p=").append(packagename).append("&l=").append(lang);
		String url = new StringBuffer().append("https://m.keyboard-help.example/online_help/index.php?").append(request.toString()).toString();
		webView.loadUrl(url);
	}

	class KeyboardHelpBridge extends TSWebViewBridge {

		public KeyboardHelpBridge(WebView webview) {
			super(webview);
		}
	}

	@Override
	protected TSWebViewBridge createBridge() {
		return new KeyboardHelpBridge(webView);
	}

	// 최초 실행시 다이알로그 띄우기

	public static void checkHasShowing(View view) {
		// A null view returns before the notice flag is read or set.
		if (view == null)
			return;

		dialogContext = view.getContext();
		SettingsStore settings = SettingsStore.getInstance(dialogContext); 
		// The flag is marked right away, before the dialog exists, so the notice stays recorded
		// even if the dialog is dismissed without a button.
		if (settings.isNoticeShown() == false) {
			settings.markNoticeShown();
			AlertDialog aDlg = new AlertDialog.Builder(dialogContext)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.app_name)
					.setMessage(R.string.intro_popop)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Marks the notice again, dismisses the dialog, then starts
									// the help page in a new task.
									SettingsStore.getInstance(dialogContext).markNoticeShown();
									dialog.dismiss();
									TSKeyboardHelpDetailActivity.launch(dialogContext);
								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									SettingsStore.getInstance(dialogContext).markNoticeShown();
									dialog.dismiss();
								}
							}).create();

			// Binding the dialog to the view's window token as an attached dialog lets it show
			// from a context that has no activity window of its own.
			Window pWin = aDlg.getWindow();
			WindowManager.LayoutParams pLp = pWin.getAttributes();
			pLp.token = view.getWindowToken();
			pLp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
			pWin.setAttributes(pLp);
			// FLAG_ALT_FOCUSABLE_IM inverts the dialog's relation to the input method, so this
			// focusable dialog does not need to interact with an input method.
			pWin.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

			if (aDlg.isShowing() == false)
				aDlg.show();
		}
	}

	@Override
	public void onHandleMessage(int msg, Object obj) {
	}
}
