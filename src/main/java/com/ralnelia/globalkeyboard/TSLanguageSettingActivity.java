/*
 * Lists each language of LanguageRegistry.getCurrent() as a row whose check state enables or
 * disables it in KeyboardDatabase. Enabled codes are cached in selectedLanguages: getBoolean
 * answers from the cache, and putBoolean updates both the cache and the database. Rows are built
 * once in onCreate, one per registry entry, and getView hands them back by the same index,
 * disabled while packs are rescanned and always for "en". Opening a detail screen or downloading a
 * dictionary may first go through PurchaseManager with the action encoded as a prefix plus the
 * language code, and onResume resumes the action left in TSPurchaseActivity.pendingAction.
 */
package com.ralnelia.globalkeyboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.ralnelia.cjk.tsbigkeyboard.R;
import com.ralnelia.gkbd.MarketLinks;
import com.ralnelia.gkbd.database.KeyboardDatabase;
import com.ralnelia.gkbd.dictionary.LanguageEntry;
import com.ralnelia.gkbd.dictionary.LanguagePackManager;
import com.ralnelia.gkbd.dictionary.LanguageRegistry;
import com.ralnelia.gkbd.framework.TSActivity;
import com.ralnelia.gkbd.framework.view.TSSettingListItemWithNone;
import com.ralnelia.gkbd.key.KeyLayoutTable;
import com.ralnelia.gkbd.purchase.PurchaseManager;
import com.ralnelia.gkbd.receiver.TSPackageReceiver;
import com.ralnelia.gkbd.settings.SettingsStore;
import com.ralnelia.gkbd.view.customview.TSSimpleListView;
import com.ralnelia.gkbd.view.customview.listcells.TSLanguageSettingListItem;
import com.ralnelia.gkbd.view.popup.ProgressPopup;

import java.util.ArrayList;

public class TSLanguageSettingActivity extends TSActivity implements TSSettingListItemWithNone.SettingListener,
		TSSimpleListView.DataSource, TSSimpleListView.Delegate {

	private TSSimpleListView listView;
	private LanguageRegistry languageList;
	private TSPackageReceiver packageReceiver;
	/**
	 * False while packs are being scanned; getView disables every row until it turns true.
	 */
	private boolean ready;

	/**
	 * Message codes handled by onHandleMessage.
	 */
	private final int msgReload = 0;
	/**
	 * Asks LanguagePackManager to load the pack whose code is passed as the message data.
	 */
	private final int msgDownload = 1;

	private ArrayList<String> selectedLanguages = null;

	public static void start(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(context, TSLanguageSettingActivity.class);
		// FLAG_ACTIVITY_NEW_TASK is required when the context is not an activity, such as a
		// service.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Clears ready so rows draw disabled until the pack scan in onHandleMessage has finished.
	 */
	protected void refresh() {
		ready = false;
		onHandleMessage(msgReload, 0);
	}

	@Override
	public void onHandleMessage(int msg, Object data) {
		if (msg == msgReload) {
			ready = false;
			// The scan runs synchronously, so ready turns true only after it returns, and the
			// reload then redraws the rows enabled.
			dictionary = LanguagePackManager.getInstance(this);
			dictionary.scanPacks();
			ready = true;
			listView.reload();
		} else if (msg == msgDownload) {
			// The data must be the language code string; any other type throws on this cast.
			String code = (String) data;
			LanguagePackManager.loadPack(this, code);
		}
	}

	private LanguagePackManager dictionary;
	private TSLanguageSettingListItem[] items;
	private ProgressPopup progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SettingsStore.getInstance(this).setLangSetManually();

		KeyboardDatabase database = KeyboardDatabase.getDatabase(this);
		// Loaded before the rows are built, so the first getBoolean calls see the saved set.
		this.selectedLanguages = database.getEnabledCodes();
		database.close();

		setContentView(R.layout.language_setting_activity);
		listView = (TSSimpleListView) findViewById(R.id.ts_setting_list_view);
		TSGlobalIME.setupActivity(this);
		this.layoutTable = KeyLayoutTable.getInstance();

		languageList = LanguageRegistry.getCurrent();
		int count = languageList.count();
		// Row i pairs with registry entry i, which getView relies on when it returns items[index].
		items = new TSLanguageSettingListItem[count];
		for (int i = 0; i < count; i++) {
			items[i] = TSLanguageSettingListItem.create(this, this);
			LanguageEntry entry = languageList.getEntry(i);
			items[i].setKey(entry.code, false);
			items[i].setTitle(entry.getDisplayName());

			// the detail button is only shown for languages with several layouts
			if (this.layoutTable.getLayoutCount(entry.code) > 1) {
				items[i].detailView.setVisibility(View.VISIBLE);
			} else {
				items[i].detailView.setVisibility(View.GONE);
			}
		}

		listView.setCallbacks(this, this);

		// Scans packs and reloads once the callbacks are set, so the first display knows which
		// packs exist.
		refresh();

		// Registered once and kept until onDestroy; each package change is forwarded to
		// LanguagePackManager.onPackageChanged.
		if (this.packageReceiver == null) {
			this.packageReceiver = new TSPackageReceiver(
					new TSPackageReceiver.PackageListener() {

						@Override
						public void onPackageChanged(String pName, int state,
								String options) {
							LanguagePackManager dicManager = LanguagePackManager.getInstance(TSLanguageSettingActivity.this);
							if (dicManager != null) {
								dicManager.onPackageChanged(pName, state,
										options);
							}
						}

					});
			this.packageReceiver.register(this);
		}

		// The progress popup stays up until the refresh reports onLoaded.
		if (!LanguagePackManager.isFresh()) {
			showProgressDialog(true);
			LanguagePackManager
					.refresh(this, new LanguagePackManager.LoadListener() {
						@Override
						public void onLoaded() {
							showProgressDialog(false);
						}
					});
		}

	}

	/**
	 * Any popup already open is dismissed first, so at most one exists; passing false only
	 * dismisses.
	 */
	private void showProgressDialog(boolean show) {
		if (progressDialog != null) {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			progressDialog = null;
		}
		if (show)
			progressDialog = ProgressPopup.show(this);
	}

	@Override
	protected void onDestroy() {
		releaseResources();
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// The package receiver stays until onDestroy, so packs installed meanwhile are seen.
		showProgressDialog(false);
		super.onStop();
	}

	private void releaseResources() {
		if (this.packageReceiver != null) {
			this.packageReceiver.unregister(this);
			this.packageReceiver = null;
		}

		showProgressDialog(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
		listView.reload();
		// Refreshes each row's detail view, then invalidateViews forces the visible rows to
		// redraw.
		refreshItems(listView, 0);
		listView.invalidateViews();

		// Example: "TSLanguageSettingActivity.GODETAIL_SETTINGSko" opens the detail screen for
		// "ko"; the action is cleared afterwards whether or not a prefix matched, so it runs at
		// most once.
		if (TSPurchaseActivity.pendingAction != null) {
			if (TSPurchaseActivity.pendingAction
					.startsWith("TSLanguageSettingActivity.GODETAIL_SETTINGS"))
				openDetail(TSPurchaseActivity.pendingAction
						.substring("TSLanguageSettingActivity.GODETAIL_SETTINGS"
								.length()));
			else if (TSPurchaseActivity.pendingAction
					.startsWith("TSLanguageSettingActivity.GODOWNLOAD_DIC"))
				startDictionaryDownload(TSPurchaseActivity.pendingAction
						.substring("TSLanguageSettingActivity.GODOWNLOAD_DIC"
								.length()));

			TSPurchaseActivity.pendingAction = null;
		}
	}

	@Override
	public void putBoolean(String language, boolean isChecked) {
		// Adding skips a code already present, so the cache holds no duplicates; removing a code
		// that is absent does nothing.
		int foundIndex = -1;
		if (selectedLanguages != null)
			foundIndex = selectedLanguages.indexOf(language);

		if (isChecked) {
			if (foundIndex < 0) {
				if (selectedLanguages == null)
					selectedLanguages = new ArrayList<String>();
				selectedLanguages.add(language);
			}
		} else {
			if (foundIndex > -1)
				selectedLanguages.remove(foundIndex);
		}

		// The cache has already changed when the database write runs, so a failed write is only
		// logged and the row still shows the new state.
		try {
			KeyboardDatabase database = KeyboardDatabase.getDatabase(this);
			database.setLanguageEnabled(language, isChecked);
			database.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		listView.reload();
	}

	@Override
	public boolean getBoolean(String language, boolean defaultValue) {
		try {
			// A null cache makes indexOf throw, which falls back to defaultValue.
			int foundIndex = selectedLanguages.indexOf(language);
			return foundIndex > -1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return defaultValue;
	}

	private void openDetail(String langCode) {
		LanguageEntry entry = languageList.findEntry(langCode);

		Class<?> cls = TSLanguageSettingDetailActivity.class;
		// A language can name its own settings activity, otherwise the generic detail screen is
		// used; the code goes in the "langcode" extra that both detail screens shown here read.
		if (entry.settingsClass != null)
			cls = entry.settingsClass;

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(this, cls);
		intent.putExtra("langcode", entry.code);
		startActivity(intent);
	}

	@Override
	public void onSettingViewClick(String clickedKey, View view) {
		// Checkbox clicks are ignored here; clicks on the row's other views open the detail
		// screen, behind a purchase request when one is required.
		if (view instanceof CheckBox)
			return;

		try {
			PurchaseManager manager = PurchaseManager.getInstance(this);
			if (manager != null && manager.isPurchaseRequired()) {
				manager.requestPurchase("TSLanguageSettingActivity.GODETAIL_SETTINGS"
						+ clickedKey);
			} else {
				openDetail(clickedKey);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onValueChanged(String key) {

	}

	@Override
	public void putInt(String key, int intdata) {

	}

	@Override
	public int getInt(String key, int defValue) {
		return 0;
	}

	@Override
	public void putString(String key, String value) {

	}

	@Override
	public String getString(String key, String default_value) {
		return null;
	}

	@Override
	public void refreshItems(TSSimpleListView list, int index) {
		if (items != null) {
			for (int i = 0, count = items.length; i < count; i++) {
				if (items[i] == null)
					continue;
				items[i].detailView.refresh();
			}
		}
	}

	@Override
	public void onItemClick(TSSimpleListView list, int index) {
		try {
			LanguageEntry entry = (LanguageEntry) getItem(list, index);

			// Toggles the current state: a row that was off is switched on and saved through
			// putBoolean.
			boolean selected = !getBoolean(entry.code, false);
			putBoolean(entry.code, selected);

			list.reload();

			// a newly enabled language without an installed dictionary offers a download
			if (selected && dictionary != null && entry.useDic) {
				if (dictionary.findPack(entry.code) == null) {
					listView.reload();

					PurchaseManager purchaser = PurchaseManager.getInstance(this);
					if (purchaser != null && purchaser.isPurchaseRequired()) {
						purchaser
								.requestPurchase("TSLanguageSettingActivity.GODOWNLOAD_DIC"
										+ entry.code);
					} else {
						startDictionaryDownload(entry.code);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	private void startDictionaryDownload(String langcode) {
		// Downloads run only when MarketLinks reports a supported store; otherwise nothing
		// happens.
		if (MarketLinks.isSupportedStore()) {
			LanguagePackManager.loadPack(this, langcode);
		}
	}

	@Override
	public int getCount(TSSimpleListView list) {
		try {
			return languageList.count();
		} catch (Exception e) {
		}
		return 0;
	}

	@Override
	public Object getItem(TSSimpleListView list, int index) {
		try {
			return languageList.getEntry(index);
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public boolean isItemEnabled(TSSimpleListView list, int index) {
		LanguageEntry entry = (LanguageEntry) getItem(list, index);
		// Only the "en" row reports disabled; a missing entry counts as enabled.
		if (entry == null || !entry.code.equals("en"))
			return true;

		return false;
	}

	@Override
	public View getView(TSSimpleListView list, int index, View convertView) {

		LanguageEntry entry = (LanguageEntry) getItem(list, index);
		// convertView is ignored; each index returns its prebuilt row, re-keyed and re-enabled on
		// every call.
		items[index].setKey(entry.code, false);
		if (!ready || (entry != null && entry.code.equals("en"))) {
			items[index].setEnabled(false);
		} else {
			items[index].setEnabled(true);
		}
		return items[index];
	}

	@Override
	public int getColumnCount(TSSimpleListView list) {
		return 1;
	}

	@Override
	public int getDividerColor(TSSimpleListView list) {
		return 0xFF484848;
	}

	private KeyLayoutTable layoutTable;
}
