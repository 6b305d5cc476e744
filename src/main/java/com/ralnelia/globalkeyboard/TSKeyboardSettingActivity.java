/*
 * Shows the keyboard's options screen and sends each of its six buttons somewhere: two other
 * settings screens, the help, the skin chooser, or the system content picker for a background
 * image. A picked image comes back through onActivityResult. There the request code decides
 * portrait or landscape, and then the image editor is opened with the image. The skin chooser
 * lists only installed skins and stores the choice before the skin manager applies it.
 */
package com.ralnelia.globalkeyboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ralnelia.cjk.tsbigkeyboard.R;
import com.ralnelia.gkbd.framework.TSActivity;
import com.ralnelia.gkbd.settings.SettingsStore;
import com.ralnelia.gkbd.skin.SkinDefaults;
import com.ralnelia.gkbd.skin.SkinInfo;
import com.ralnelia.gkbd.update.SkinManager;

import java.util.ArrayList;

/**
 * The options: the way to the language settings, the number-toolbar keys, the background
 * pictures, the skins and the help.
 */
public class TSKeyboardSettingActivity extends TSActivity implements View.OnClickListener {

	/**
	 * Request codes for the picture pick. onActivityResult treats PICK_LANDSCAPE as landscape and
	 * any other code as portrait.
	 */
	private static final int PICK_PORTRAIT = 1;
	private static final int PICK_LANDSCAPE = 2;

	public static void launch(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(context, TSKeyboardSettingActivity.class);
		// Starting an activity from a context that is not an activity, such as a service, requires
		// this flag.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.keyboard_setting_activity);
		// All six buttons share this one listener. A button that is in the layout but not in this
		// array gets no click handling.
		int[] ids = { R.id.btn_languages, R.id.btn_toolbar_keys, R.id.btn_background_port,
				R.id.btn_background_land, R.id.btn_skins, R.id.btn_helps };
		for (int id : ids) {
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_languages) {
			TSLanguageSettingActivity.start(this);
		}
		else if (id == R.id.btn_toolbar_keys) {
			TSEditToolbarKeyActivity.start(this);
		}
		else if (id == R.id.btn_background_port || id == R.id.btn_background_land) {
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
			pick.setType("image/*");
			// Both background buttons open the same picker, so the request code is the only record
			// of which orientation was asked for.
			startActivityForResult(pick, id == R.id.btn_background_land ? PICK_LANDSCAPE : PICK_PORTRAIT);
		}
		else if (id == R.id.btn_skins) {
			showSkins();
		}
		else if (id == R.id.btn_helps) {
			TSKeyboardHelpDetailActivity.launch(this);
		}
	}

	/**
	 * The picked picture goes to the picture editor, which saves it as the background.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or a result without a content URI, changes nothing.
		if (resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		Intent intent = new Intent(this, TSPicturePickerActivity.class);
		intent.putExtra("bitmap", data.getData().toString());
		// "forland" is true only for a PICK_LANDSCAPE result.
		intent.putExtra("forland", requestCode == PICK_LANDSCAPE);
		startActivity(intent);
	}

	/**
	 * Offers the local skins; the one picked becomes the current skin.
	 */
	private void showSkins() {
		final ArrayList<SkinInfo> skins = new ArrayList<SkinInfo>();
		SkinDefaults defaults = SkinDefaults.getInstance(this);
		// Only installed entries are copied, so positions in skins and names line up and the
		// dialog's which can index skins directly.
		for (int i = 0; i < defaults.getCount(); i++) {
			if (defaults.getItem(i).installed) {
				skins.add(defaults.getItem(i));
			}
		}
		final SettingsStore settings = SettingsStore.getInstance(this);
		String[] names = new String[skins.size()];
		// Stays -1 when the current skin is not among the installed ones, and the dialog then
		// shows no item checked.
		int current = -1;
		for (int i = 0; i < names.length; i++) {
			names[i] = skins.get(i).getName();
			if (skins.get(i).getSkinId().equals(settings.getCurrentSkin())) {
				current = i;
			}
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.opt_skins)
				.setSingleChoiceItems(names, current, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String id = skins.get(which).getSkinId();
						// The choice is stored before it is applied, and one tap both picks it and
						// closes the dialog.
						settings.setCurrentSkin(id);
						SkinManager.applySkin(id);
						dialog.dismiss();
					}
				}).show();
	}
}
