/*
 * Runs a keyboard setup wizard of eight steps, numbered 0 to 7, each with its own layout. showStep
 * swaps the layout, prepares the list for steps 3 to 6 and pushes the step on a history stack.
 * onClick acts on the top step, and the back key pops it. A SetupThread initialises off the UI
 * thread and then posts MSG_SETUP_DONE, which removes the loading overlay and starts any redirect.
 * The list's data source and delegate callbacks all branch on currentStep: step 3 reads languages
 * and enabled codes, step 4 reads skins, and other steps read setting items and prefs.
 */
package com.ralnelia.globalkeyboard;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.ralnelia.cjk.tsbigkeyboard.R;
import com.ralnelia.gkbd.KeyboardEnvironment;
import com.ralnelia.gkbd.database.KeyboardDatabase;
import com.ralnelia.gkbd.dictionary.LanguageEntry;
import com.ralnelia.gkbd.dictionary.LanguageRegistry;
import com.ralnelia.gkbd.settings.SettingsStore;
import com.ralnelia.gkbd.update.SkinManager;
import com.ralnelia.gkbd.update.VersionFetcher;
import com.ralnelia.gkbd.framework.TSActivity;
import com.ralnelia.gkbd.framework.TSPreferenceActivity;
import com.ralnelia.gkbd.framework.TSSettingItem;
import com.ralnelia.gkbd.framework.view.TSSettingListItemWithCheckBox;
import com.ralnelia.gkbd.framework.view.TSSettingListItemWithNone;
import com.ralnelia.gkbd.settings.ImeSettings;
import com.ralnelia.gkbd.skin.SkinDefaults;
import com.ralnelia.gkbd.skin.SkinInfo;
import com.ralnelia.gkbd.skin.SkinItem;
import com.ralnelia.gkbd.key.Keyboard;
import com.ralnelia.gkbd.key.KeyLayoutTable;
import com.ralnelia.gkbd.view.customview.TSSimpleListView;
import com.ralnelia.gkbd.view.customview.listcells.TSSkinListItemCell;
import com.ralnelia.gkbd.view.customview.listcells.TSLanguageSettingListItem;
import com.ralnelia.gkbd.view.popup.InputPopup;

import java.util.ArrayList;

public class TSKeyboardInstallerMain extends TSActivity implements 
		View.OnClickListener, SkinManager.SkinListener,
		TSSettingListItemWithNone.SettingListener,
		TSSimpleListView.DataSource, TSSimpleListView.Delegate, TSSkinListItemCell.SkinActionListener {

	/**
	 * List on the current layout; showStep resets it to null and sets it again only for steps 3 to
	 * 6.
	 */
	TSSimpleListView settingListView;
	/**
	 * Setting rows for steps 5 and 6, built by loadItems; step 4 sets this to null.
	 */
	ArrayList<TSSettingItem> items;
	/**
	 * Store that the non-language get and put callbacks write to; loadItems sets it.
	 */
	TSPreferenceActivity.PreferenceStore prefs;
	/**
	 * Non-null exactly while loading; back handling and launchRedirect treat a non-null overlay as
	 * "still loading".
	 */
	FrameLayout progressOverlay;
	String[] languageCodes;
	LanguageRegistry languageTable;
	KeyLayoutTable keymap;
	/**
	 * One prebuilt row per registry entry, sharing its index with languageTable.getEntry.
	 */
	TSLanguageSettingListItem[] languageItems;
	/**
	 * Set when step 1 sends the user to the system input method settings; onResume uses it to move
	 * to step 2 once the keyboard is enabled.
	 */
	private boolean pendingReturn;

	/**
	 * Languages whose keyboard choice onItemClick saves; a code's index here is also its index in
	 * languageCodes.
	 */
	private static final String[] KEYBOARD_SELECT_LANGS = { "ko" };
	private int currentStep;
	/**
	 * History of shown steps; stackSize counts the live entries and the top entry is read by
	 * peekStep.
	 */
	private int[] stepStack;
	private int stackSize;
	/**
	 * The check message polls while step 2 waits for this keyboard to become the default, and the
	 * done message ends loading.
	 */
	private final static int MSG_CHECK_NATIVE_KEYBOARD = 1024;
	private final static int MSG_SETUP_DONE = 2048;
	/**
	 * Activity class name from the "redirect" extra, kept only when it starts with this package's
	 * name; once loading ends it is launched, and this activity finishes a second later.
	 */
	private String redirectTarget;

	/**
	 * Indexed by step number, 0 to 7.
	 */
	private final int[] stepLayouts = {
		R.layout.install_main_activity,
		R.layout.install_step1_activity,
		R.layout.install_step2_activity,
		R.layout.install_step3_activity,
		R.layout.install_step4_activity,
		R.layout.install_step5_activity,
		R.layout.install_step6_activity,
		R.layout.install_step7_activity};

	/**
	 * Codes of the languages enabled in the database; null until initLanguages runs.
	 */
	ArrayList<String> enabledCodes = null;

	/**
	 * Runs both on the setup thread and each time step 3 is shown, rebuilding every row and
	 * reloading enabled codes from the database each time. A null registry gives zero rows.
	 */
	private void initLanguages()
	{
		keymap = KeyLayoutTable.getInstance();
		languageTable = LanguageRegistry.getCurrent();
		int numlang;
		if (languageTable == null) {
			numlang = 0;
		}
		else {
			numlang = languageTable.count();
		}

		languageItems = new TSLanguageSettingListItem[numlang];
		for (int i = 0; i < numlang; ++i) {
			languageItems[i] = TSLanguageSettingListItem.create(this, this);
			LanguageEntry entry = languageTable.getEntry(i);
			languageItems[i].setKey(entry.code, false);
			languageItems[i].setTitle(entry.getDisplayName());
			// The detail control appears only when a language has more than one layout: a count of
			// 2 shows it, and 1 hides it.
			if (keymap.getLayoutCount(entry.code) > 1) {
				languageItems[i].detailView.setVisibility(View.VISIBLE);
			}
			else {
				languageItems[i].detailView.setVisibility(View.GONE);
			}
		}

		KeyboardDatabase db = KeyboardDatabase.getDatabase(this);
		enabledCodes = db.getEnabledCodes();
		db.close();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
			// History starts empty; showStep(0, true) below pushes step 0.
			stepStack = new int[10];
			stackSize = 0;
			currentStep = 0;
			redirectTarget = null;

				// Asks for read access to external storage when it is not granted, unless the
				// system says a rationale should be shown first.
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			        	ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 1);
			        }
			    }
			
			Intent intent = getIntent();
			if (intent != null) {
				String mypkgname = getPackageName();
				redirectTarget = intent.getStringExtra("redirect");
				if (redirectTarget != null) {
					// A redirect outside this package is dropped; a class named with this
					// package's name as prefix is kept.
					if (redirectTarget.startsWith(mypkgname) == false) {
						redirectTarget = null;
					}
				}
			}
			
			sendMessage(2039, 0);

			// The first step is shown before the overlay, because setLoading needs that layout's
			// Next button.
			showStep(0, true);
			setFullScreen(true);
			setLoading(true);

		// Initialisation continues off the UI thread and ends by posting MSG_SETUP_DONE.
		new SetupThread(this).start();
	}

	protected void setLoading(boolean flag) {
		// Next stays disabled until loading ends.
		if (flag) {
			((Button)findViewById(R.id.btn_next)).setEnabled(false);
			// The null check keeps repeated calls from stacking a second overlay.
			if (progressOverlay == null) {
				progressOverlay = new FrameLayout(this);
				// Black at alpha 0xc0, which is 192 of 255 or about 75 percent opacity, dims the
				// wizard behind the spinner.
				progressOverlay.setBackgroundColor(0xc0000000);
				ProgressBar bar = new ProgressBar(this);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.CENTER;
				progressOverlay.addView(bar, lp);

				// Added as the last child of the root layout, so it covers the whole wizard.
				rootLayout.addView(progressOverlay, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));
			}
		}
		else {
			((Button)findViewById(R.id.btn_next)).setEnabled(redirectTarget == null);
			if (progressOverlay != null) {
				// The overlay must be removed and cleared before launchRedirect, which does
				// nothing while it exists.
				rootLayout.removeView(progressOverlay);
				progressOverlay = null;
			}
			launchRedirect();
		}
	}

	public void onBackPressed() {
		// Back is ignored while setup is still loading.
		if (progressOverlay != null) return;
		super.onBackPressed();
	}

	protected void hideLoading() {
		setLoading(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (settingListView != null) {
			// Reloads so rows show any values changed in activities opened from this one.
			settingListView.reload();
		}
		
		// After the user returns from the system settings, the wizard advances to step 2 only if
		// this keyboard is now enabled, and stays on step 1 otherwise.
		if (pendingReturn) {
			if (KeyboardEnvironment.getInstance(this).isCurrentEnabled()) {
				showStep(2, true);
			}
		}
		pendingReturn = false;

		// Runs on every resume, so a pending redirect is launched again whenever the wizard comes
		// back while redirectTarget is set.
		launchRedirect();

	}

	private void launchRedirect() {
		// Waits until loading has ended; setLoading(false) calls this again.
		if (progressOverlay != null) return;
		if (redirectTarget != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(this.getPackageName(), redirectTarget);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			// Message 3096 finishes this activity after 1000 ms, giving the redirected activity
			// time to start.
			sendMessage(3096, 1000);
		}		
	}

	private void showStep(int step, boolean append) {
		// The step 2 poll and the pending return from settings are cleared on every call, even
		// when the step does not change.
		cancelStepCheck();
		pendingReturn = false;

		// Showing the step already on top changes nothing and pushes no duplicate.
		if (peekStep() == step) return;

		currentStep = step;
		setContentView(stepLayouts[step]);
		settingListView = null;

		// 설정보기
		if (step == 6) {
			settingListView = (TSSimpleListView) findViewById(R.id.ts_setting_list_view);
			SettingsStore prefs = SettingsStore.getInstance(this);
			loadItems("pref_6step_settings", prefs);
			settingListView.setCallbacks(this, this);
		}
		// 키보드 크기
		if (step == 5) {
			settingListView = (TSSimpleListView) findViewById(R.id.ts_setting_list_view);
			SettingsStore prefs = SettingsStore.getInstance(this);
			loadItems("pref_kbd_size_setting", prefs);
			settingListView.setCallbacks(this, this);
		}
		// 언어 선택
		if (step == 3) {
			SettingsStore ps = SettingsStore.getInstance(this);
			// Opening the language step records that the language set was chosen by hand.
			ps.setLangSetManually();
			settingListView = (TSSimpleListView) findViewById(R.id.ts_setting_list_view);
			initLanguages();
			settingListView.setCallbacks(this, this);
		}
		// 스킨 선택
		if (step == 4) {
			settingListView = (TSSimpleListView) findViewById(R.id.ts_setting_list_view);
			refreshSkinList();
			long version = SkinManager.getSkinListVersion(this);
			// Records which online skin list version the user has now seen.
			SettingsStore.getInstance(this).setOnlineSkinVersionShown(version);

			items = null;
			if (settingListView != null) {
				settingListView.setCallbacks(this, this);
			}
		}

		Button b;
		// Next gets no tag, so in steps 3 to 6 onClick treats a click without a tag as a request
		// to advance.
		b = (Button) findViewById(R.id.btn_next);
		if (b != null) b.setOnClickListener(this);
		b = (Button) findViewById(R.id.btn_kbdup);
		if (b != null) { b.setTag("kbdup"); b.setOnClickListener(this); }
		b = (Button) findViewById(R.id.btn_helps);
		if (b != null) { b.setTag("helps"); b.setOnClickListener(this); }
		b = (Button) findViewById(R.id.btn_options);
		if (b != null) { b.setTag("options"); b.setOnClickListener(this); }
		b = (Button) findViewById(R.id.btn_close);
		if (b != null) { b.setTag("close"); b.setOnClickListener(this); }

		// goBackStep passes false, so moving back does not push the step again.
		if (append) {
			pushStep(step);
		}

		if (step == 3 && append == true) {
			// TSTransActivity is launched only when step 3 is reached going forward, not when the
			// user comes back to it.
			TSTransActivity.launch(this);
		}
	}

	private void refreshSkinList() {
		SkinDefaults.getInstance(this).reload();
		new SkinManager(this).fetchSkinList(false, this);
	}

	/**
	 * Builds the rows for a setting resource and keeps prefs as the store their get and put
	 * callbacks use.
	 */
	private void loadItems(String resname, SettingsStore prefs)
	{
		this.prefs = prefs;
		items = TSSettingItem.createList(this, resname, this.prefs, this);

		if (settingListView != null) {
			settingListView.setCallbacks(this, this);
		}
	}

	@Override
	public void onClick(View v) {
		KeyboardEnvironment ks = KeyboardEnvironment.getInstance(this);
		// Acts on the step on top of the history, using the clicked button's tag only to pick the
		// action within that step.
		int step = peekStep();
		switch (step) {
		case 0:
			// Enabled and default goes to step 3, enabled but not default goes to step 2, and not
			// enabled goes to step 1.
			if (ks.isCurrentEnabled()) {
				if (ks.isCurrentDefault()) {
					showStep(3, true);
				}
				else {
					showStep(2, true);
				}
			}
			else {
				showStep(1, true);
			}
			break;
		case 1:
			pendingReturn = true;
			KeyboardEnvironment.openInputMethodSettings(this);
			break;
		case 2:
			KeyboardEnvironment.showInputMethodPicker(this);
			// Opens the system keyboard picker and polls every 500 ms until this keyboard becomes
			// the default.
			scheduleStepCheck();
			break;
		case 3:
			String p = (String)v.getTag();
			if (p!= null) {
				if (p.equals("kbdup")) {
					showTestInputDialog();
				}
			}
			else {
				showStep(4, true);
			}
			break;
		case 4:
			p = (String)v.getTag();
			if (p!= null) {
				if (p.equals("kbdup")) {
					showTestInputDialog();
				}
			}
			else {
				showStep(5, true);
			}
			break;
		case 5:
			p = (String)v.getTag();
			if (p!= null) {
				if (p.equals("kbdup")) {
					showTestInputDialog();
				}
			}
			else {
				showStep(6, true);
			}
			break;
		case 6:
			p = (String)v.getTag();
			if (p!= null) {
				if (p.equals("kbdup")) {
					showTestInputDialog();
				}
			}
			else {
				showStep(7, true);
			}
			break;
		case 7:
			p = (String)v.getTag();
			if (p!= null) {
				if (p.equals("helps")) {
					TSKeyboardHelpDetailActivity.launch(this);
				}
				else if (p.equals("options")) {
					TSKeyboardSettingActivity.launch(this);
				}
				else if (p.equals("close")) {
					finish();
				}
			}
			break;
		}
	}

	private void showTestInputDialog() {
		// The typed text is not used; the popup only lets the user try the keyboard.
		InputPopup p = new InputPopup(this, 0, new InputPopup.Listener() {
			@Override
			public void onTextInput(InputPopup p, String newText) {
				
			}
		});
		p.setTitle(R.string.dlg_test_input);
		p.show();
	}

	//
	//
	//    ============ Logic 설치 과정 체크 =============
	//
	//

	protected void scheduleStepCheck() {
		// The poll is re-armed by onHandleMessage until the keyboard is the default.
		sendMessage(MSG_CHECK_NATIVE_KEYBOARD, 500);
	}

	protected void cancelStepCheck() {
		removeMessages(MSG_CHECK_NATIVE_KEYBOARD);
	}

	@Override
	public void onHandleMessage(int msg, Object obj) {
		if (msg == MSG_CHECK_NATIVE_KEYBOARD) {
			// Polling stops on its own once step 2 is no longer on top; showStep also cancels it.
			if (peekStep() == 2) {
				if (KeyboardEnvironment.getInstance(this).isCurrentDefault()) {
					showStep(3, true);
				}
				else {
					scheduleStepCheck();
				}
			}
		}
		else if (msg == MSG_SETUP_DONE) {
			hideLoading();
		}
		else if (msg == 3096) {
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void finish() {
		super.finish();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is swallowed on key down so that onKeyUp alone handles it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is ignored while setup is still loading, as in onBackPressed.
			if (progressOverlay == null)
				goBackStep();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	private void pushStep(int step) {
		 stepStack[stackSize++] = step;
	}

	private void goBackStep() {
		// Shows the previous step before popping. Popping first would make that step the top, and
		// showStep would then return early. For example, a stack of 0, 1, 2 shows step 1 and
		// leaves two entries. With one entry left, the wizard finishes.
		if (stackSize > 1) {
			showStep(stepStack[stackSize-2], false);
			stackSize --;
		}
		else {
			finish();
		}
	}

	private int peekStep() {
		// Returns -1 when the history is empty.
		int ret = -1;
		if (stackSize > 0) {
			ret = stepStack[stackSize-1];
		}
		return ret;
	}

	protected TSSettingItem findItem(String settingName) {
		// Searches items by key in order; a null or empty name, or null items, gives null.
		if (settingName == null || settingName.length() ==0) return null;

		TSSettingItem resultItem = null;

		try {
			int count = items.size();
			for (int i = 0; i < count; i++) {
				TSSettingItem item = items.get(i);
				if (item.key.equals(settingName)) {
					resultItem = item;
					break;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return resultItem;
	}

	//
	//
	// SimpleListView
	//
	//

	@Override
	public void refreshItems(TSSimpleListView listView, int callId) {
		// In step 3 the prebuilt language rows refresh their detail views; other steps have
		// nothing to refresh.
		if (currentStep == 3) {
			if (languageItems != null) {
				int count = languageItems.length;
				for (int i = 0; i < count; ++i) {
					if (languageItems[i] != null) {
						languageItems[i].detailView.refresh();
					}
				}
			}
		}
	}

	@Override
	public int getCount(TSSimpleListView listView) {
		// A missing table, skin set or item list counts as zero rows, because its exception is
		// caught.
		if (currentStep == 3) {
			int ret = 0;
			try {
				ret = languageTable.count();
			}
			catch (Exception e) {
				ret = 0;
			}
			return ret;
		}
		else if (currentStep == 4) {
			int ret = 0;
			try {
				ret = SkinDefaults.getInstance(this).getCount();
			}
			catch (Exception e) {
				ret = 0;
			}
			return ret;
		}
		else {
			int ret = 0;
			try {
				ret = items.size();
			}
			catch (Exception e) {
				ret = 0;
			}
			return ret;
		}
	}

	@Override
	public Object getItem(TSSimpleListView listView, int index) {
		if (currentStep == 3) {
			Object ret = null;
			try {
				ret = languageTable.getEntry(index);
			}
			catch (Exception e) {
				ret = null;
			}
			return ret;
		}
		else if (currentStep == 4) {
			Object ret = null;
			try {
				ret = SkinDefaults.getInstance(this).getItem(index);
			}
			catch (Exception e) {
				ret = null;
			}
			return ret;
		}
		else {
			try {
				return items.get(index);
			}
			catch (Exception e) {
				return null;
			}
		}
	}

	@Override
	public int getColumnCount(TSSimpleListView listView) {
		return 1;
	}

	@Override
	public boolean isItemEnabled(TSSimpleListView listView, int index) {
		if (currentStep == 3) {
			LanguageEntry entry = (LanguageEntry)getItem(listView, index);
			// The English row is always shown disabled, so it cannot be turned off.
			return (entry == null || entry.code.equals("en") == false);
		}
		else if (currentStep == 4) {
			return true;
		}
		else {
			try {
				return ((TSSettingItem)getItem(listView, index)).enabled;
			}
			catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	@Override
	public View getView(TSSimpleListView listView, int index, View convertView) {
		if (currentStep == 3) {
			LanguageEntry entry = (LanguageEntry)getItem(listView, index);
			// Step 3 returns the prebuilt row for this index instead of using convertView.
			languageItems[index].setKey(entry.code, false);
			if (entry.code.equals("en")) {
				languageItems[index].setEnabled(false);
			}
			else {
				languageItems[index].setEnabled(true);
			}
			return languageItems[index];
		}
		else if (currentStep == 4) {
			TSSkinListItemCell cell = null;
			try {
				cell = (TSSkinListItemCell)convertView;
				// A skin cell is reused only when convertView is already one; otherwise a new cell
				// is created.
				if (convertView == null || (convertView instanceof TSSkinListItemCell == false)) {
					cell = TSSkinListItemCell.create(this);
				}

				SkinInfo info = (SkinInfo)getItem(listView, index);
				cell.bind(index, listView, info, isCurrentSkin(info.getSkinId()));
				cell.setCallback(this);
			}
			catch (Exception e) {
				e.printStackTrace();
				cell = null;
			}
			return cell;
		}
		else {
			try {
				boolean b;
				TSSettingItem item = (TSSettingItem)getItem(listView, index);
				// Type 1 rows have a check box, which is brought into line with the stored value
				// before display.
				if (item.type == 1) {
					b = item.getBooleanValue();
					TSSettingListItemWithCheckBox cb = (TSSettingListItemWithCheckBox)item.view;
					if (cb.checkBox.isChecked() != b) {
						cb.checkBox.setChecked(b);
					}
				}
	
				// A child row is disabled while its parent's boolean is false, and enabled
				// otherwise or when no parent is found.
				if (item.parentKey != null && item.parentKey.length() > 0) {
					TSSettingItem pitem = this.findItem(item.parentKey);
					if (pitem!= null && pitem.getBooleanValue() == false) {
						item.setEnabled(false);
					}
					else {
						item.setEnabled(true);
					}
				}

				if (currentStep == 5) {
					// Keyboard size rows get a transparent background.
					item.view.setBackgroundColor(Color.TRANSPARENT);
				}

				return item.view;
			}
			catch (Exception e) {
				return null;
			}
		}
	}

	@Override
	public void onItemClick(TSSimpleListView listView, int index) {
		if (currentStep == 3) {
			try {
				LanguageEntry entry = (LanguageEntry)getItem(listView, index);
				// A tap flips the language's enabled state through putBoolean, which also writes
				// it to the database.
				boolean b = !getBoolean(entry.code, false);
				putBoolean(entry.code, b);
				listView.reload();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if (currentStep == 4) {
			SkinInfo info = (SkinInfo)getItem(listView, index);
			// Only an installed skin that is not already current is applied.
			if (info == null || !info.installed) return;
			String skinid = info.getSkinId();
			if (isCurrentSkin(skinid) == false) {
				applySkin(skinid);
			}
		}
		else {
			Object obj = getItem(listView, index);
			if (obj == null) return;

			if (obj instanceof TSSettingItem) {
				TSSettingItem item = (TSSettingItem)obj;
				if (item.view instanceof TSSettingListItemWithNone) {
					((TSSettingListItemWithNone)item.view).performAction();
				}
			}
			else {
				try {
					// Anything that is not a setting item is read as a keyboard code. If its
					// language is "ko", idx is 0, and that keyboard is saved for the language in
					// the database.
					String kb_code = (String)getItem(listView, index);
					String lang_code = Keyboard.getLanguageCode(kb_code, null);
					if (lang_code != null) {
						int idx;
						int count = KEYBOARD_SELECT_LANGS.length;
						for (idx = 0; idx < count; ++idx) {
							if (KEYBOARD_SELECT_LANGS[idx].equals(lang_code)) {
								break;
							}
						}
						idx = (idx < count) ? idx : -1;

						if (idx > -1) {
							languageCodes[idx] = kb_code;
							KeyboardDatabase db = KeyboardDatabase.getDatabase(this);
							if (db != null) {
								db.updateLanguageKeyboard(lang_code, kb_code);
								db.close();
							}
						}
					}
					listView.reload();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onValueChanged(String path) {
		
	}

	//
	// 언어 선택 설정 콜백
	//

	@Override
	public void putBoolean(String lang_code, boolean b) {
		// In step 3, the key is a language code, and enabledCodes and the database are kept in
		// step. A code is added only when absent, so no duplicates appear, and it is removed only
		// when present.
		if (currentStep == 3) {
			int idx = -1;
			if (enabledCodes != null) {
				idx = enabledCodes.indexOf(lang_code);
			}

			if (b) {
				if (idx < 0) {
					if (enabledCodes == null) {
						enabledCodes = new ArrayList<String>();
					}
					enabledCodes.add(lang_code);
				}
			}
			else if (idx > -1) {
					enabledCodes.remove(idx);
			}

			try {
				KeyboardDatabase db = KeyboardDatabase.getDatabase(this);
				db.setLanguageEnabled(lang_code, b);
				db.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			settingListView.reload();
		}
		else {
			try {
				prefs.putBoolean(lang_code, b);
				settingListView.reload();
			}
			catch (Exception e) {
			}
		}
	}

	@Override
	public boolean getBoolean(String lang_code, boolean defValue) {
		// Step 3 answers by membership in enabledCodes; a null list falls back to defValue through
		// the caught exception.
		if (currentStep == 3) {
			boolean ret = defValue;
			try {
				ret = (enabledCodes.indexOf(lang_code) > -1);
			}
			catch (Exception e) {
				ret = defValue;
			}
			return ret;
		}
		else {
			boolean ret = defValue;
			try {
				ret = prefs.getBoolean(lang_code, defValue);
			}
			catch (Exception e) {
				ret = defValue;
			}
			return ret;
		}
	}

	@Override
	public void putString(String lang_code, String value) {
		// Language rows keep no string or int values, so step 3 ignores these writes, and the
		// matching reads return null or 0.
		if (currentStep == 3) {
			// nothing
		}
		else {
			try {
				prefs.putString(lang_code, value);
			}
			catch (Exception e) {
			}
		}
	}

	@Override
	public String getString(String lang_code, String value) {
		if (currentStep == 3) {
			return null;
		}
		else {
			String ret = value;
			try {
				ret = prefs.getString(lang_code, value);
			}
			catch (Exception e) {
				ret = value;
			}
			return ret;
		}
	}

	@Override
	public void onSettingViewClick(String lang_code, View v) {
		// In step 3, a click outside the check box opens the language's own settings class, or
		// TSLanguageSettingDetailActivity when it has none, passing the code as "langcode".
		if (currentStep == 3) {
			if (v instanceof CheckBox) {
				// nothing
			}
			else {
				try {
					LanguageEntry entry = languageTable.findEntry(lang_code);
					@SuppressWarnings("rawtypes")
					Class detail = TSLanguageSettingDetailActivity.class;
					if (entry.settingsClass != null) {
						detail = entry.settingsClass;
					}
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setClass(this, detail);
					intent.putExtra("langcode", entry.code);
					startActivity(intent);
				}
				catch (Exception e) {
				}
			}
		}
	}

	@Override
	public int getInt(String key, int defValue) {
		if (currentStep == 3) {
			return 0;
		}
		else {
			int ret = defValue;
			try {
				ret = prefs.getInt(key, defValue);
			}
			catch (Exception e) {
				ret = defValue;
			}
			return ret;
		}
	}

	@Override
	public void putInt(String key, int value) {
		if (currentStep == 3) {
		}
		else {
			try {
				prefs.putInt(key, value);
			}
			catch (Exception e) {
			}
		}
	}

	@Override
	public int getDividerColor(TSSimpleListView listView) {
		// Opaque gray with 0x48 in each colour channel.
		return 0xff484848;
	}

	//
	//
	// TSSkinListItemCell callback
	//
	//

	@Override
	public void onAction(int code, SkinInfo info, SkinItem item, String skinID) {
		// Code 1 applies the skin, codes 2 and 3 open it, and code 4 uninstalls the item, or else
		// the installed package named in info.
		switch (code) {
		case 1:
			applySkin(skinID);
			break;
		case 2:
		case 3:
			if (item != null) {
				item.open(this);
			}
			break;
		case 4:
			if (item != null) {
				item.uninstall(this);
			}
			else if (info.installed) {
				SkinItem.uninstallPackage(this, info.packageName);
			}
			break;
		}
	}

	@Override
	public void onSkinList(ArrayList<SkinItem> skins, boolean downloaded, String version) {
		// Stores a non-null skin list, and reloads the list only while the skin step is shown.
		if (skins != null) {
			ImeSettings.getInstance().setSkinList(skins, downloaded, version);
			if (currentStep == 4) settingListView.reload();
		}
	}

	private boolean isCurrentSkin(String skinID) {
		boolean ret = false;
		try {
			// A null id gives false through the caught exception.
			ret = skinID.equals(SettingsStore.getInstance(this).getCurrentSkin());
		}
		catch (Exception e) {
			ret = false;
		}
		return ret;
	}

	private void applySkin(String skinID) {
		SettingsStore ps = SettingsStore.getInstance(this);
		// Applying the current skin again does nothing; otherwise the skin is saved, applied, and
		// the list reloaded and hidden if it is empty.
		if (skinID.equals(ps.getCurrentSkin()) == false) {
			ps.setCurrentSkin(skinID);
			SkinManager.applySkin(skinID);
			settingListView.reload();
			updateListVisibility();
		}
	}

	private void updateListVisibility() {
		if (getCount(settingListView) == 0) {
			settingListView.setVisibility(View.GONE);
		}
		else {
			settingListView.setVisibility(View.VISIBLE);
		}
	}

	static class SetupThread extends Thread
	{
		/**
		 * Holds the wizard so the thread can fill its language data and post messages back to it.
		 */
		private TSKeyboardInstallerMain owner;

		public SetupThread(TSKeyboardInstallerMain main)
		{
			owner = main;
		}

		public void run()
		{
			try {
				// Errors from initialisation are swallowed, so languages and remote versions are
				// still loaded and loading still ends.
				TSGlobalIME.initialize(owner);
			}
			catch (Throwable th) {
			}

			// Runs initLanguages on this background thread before the done message is posted.
			owner.initLanguages();

			SkinManager.fetchSkinListVersion(owner);
			VersionFetcher.checkLatest(owner);

			// notify setup done
			owner.sendMessage(MSG_SETUP_DONE, 10);
		}
	}
}
