/*
 * A list row that shows one keyboard skin with its title, preview, a main action button and a
 * delete button, and forwards button taps to a SkinActionListener. create inflates the layout, and
 * onFinishInflate then finds the child views by tag and wires the buttons. bind fills the row from
 * a SkinInfo and picks a state code, which selects the main button's images and is later passed to
 * the listener. When the skin item reports an update through onItemUpdated, an UpdateHandler
 * defers it so that refreshSkin runs on the handler's looper. showPreview then switches between
 * the preview image and a progress bar, and invalidates the owning list.
 */
package com.ralnelia.gkbd.view.customview.listcells;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnelia.cjk.tsbigkeyboard.R;
import com.ralnelia.gkbd.skin.SkinInfo;
import com.ralnelia.gkbd.skin.SkinItem;
import com.ralnelia.gkbd.skin.SkinStyle;
import com.ralnelia.gkbd.view.customview.TSImageButton;
import com.ralnelia.gkbd.view.customview.TSSimpleListView;
import com.ralnelia.gkbd.view.customview.TSSkinImageView;

public class TSSkinListItemCell extends LinearLayout implements SkinItem.SkinItemListener {
	/**
	 * Each row holds two drawable resource names, which become the first and second drawables
	 * given to TSImageButton.setDrawables. Rows 0 to 3 are picked by the main button's state
	 * (applying, apply, download, update), and row 4 is always used for the delete button.
	 */
	private static final String[][] buttonStates = {
		{"skin_sel_btn_applying", "skin_sel_btn_applying"},
		{"skin_sel_btn_apply", "skin_sel_btn_applying"},
		{"skin_sel_btn_download_normal", "skin_sel_btn_download_over"},
		{"skin_sel_btn_update_normal", "skin_sel_btn_update_over"},
		{"skin_sel_btn_delete_normal", "skin_sel_btn_delete_over"}
	};
	
	/**
	 * Keeps a strong reference to its cell and runs refreshSkin on the looper of the thread that
	 * created the handler, which here is the thread that ran findViews.
	 */
	static class UpdateHandler extends Handler {
		TSSkinListItemCell cell;
		public UpdateHandler(TSSkinListItemCell cell) {
			this.cell = cell;
		}
		public void postUpdate(SkinItem skinItem) {
			// Removing any pending message first makes a burst of updates within the 10 ms delay
			// collapse into a single refresh that carries the newest item.
			removeMessages(0);
			Message msg = obtainMessage(0);
			msg.obj = skinItem;
			sendMessageDelayed(msg, 10);
		}
		@Override
		public void handleMessage(Message msg) {
			cell.refreshSkin((SkinItem)msg.obj);
			super.handleMessage(msg);
		}
	}
	
	private int position;
	private SkinInfo skinInfo;
	private SkinItem skinItem;
	private String skinId;
	/**
	 * Selects the buttonStates row for btn1 and is the action code that onButtonClick sends.
	 */
	private int state;
	/**
	 * Handed to the preview view each time a non-null preview is shown.
	 */
	private boolean applying;
	private UpdateHandler handler;
	
	private TSSkinImageView previewView;
	private ProgressBar loadingView;
	private TextView titleView;
	private TSImageButton[] buttons;
	private ImageView newTagView;
	private View buttonGap;
	private TSSimpleListView listView;
	
	SkinActionListener callback;

	public TSSkinListItemCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * With a null parent, the layout params of the XML root are not applied until the cell is
	 * added to a list.
	 */
	public static TSSkinListItemCell create(Context context) {
		return (TSSkinListItemCell)LayoutInflater.from(context).inflate(R.layout.skin_list_item_cell, null);
	}

	/**
	 * The children exist only once inflation is done.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		setupListeners();
	}

	/**
	 * Shows a skin: state 0 for the current skin, 1 for another local one, 2 for an online one to
	 * download. btn2 deletes a skin installed as a package.
	 */
	public void bind(int index, TSSimpleListView list, SkinInfo info, boolean isCurrent) {
		position = index;
		listView = list;
		skinInfo = info;
		skinItem = info.item;
		skinId = info.getSkinId();
		applying = isCurrent;
		// Example: a current skin gets 0 whether or not it is installed; a non-current installed
		// skin gets 1; a non-current skin that is not installed gets 2.
		state = isCurrent ? 0 : (info.installed ? 1 : 2);
		titleView.setText(info.getName());
		setButton(buttons[0], state);
		setButton(buttons[1], 4);
		// Only installed skins that have a package name can be deleted. The gap view shares the
		// button's visibility, so hiding the button also removes the spacing.
		int deletable = (info.installed && info.packageName != null) ? View.VISIBLE : View.GONE;
		buttons[1].setVisibility(deletable);
		buttonGap.setVisibility(deletable);
		// The new tag appears only for items flagged isNew that are not installed yet.
		newTagView.setVisibility(skinItem != null && skinItem.isNew && !info.installed ? View.VISIBLE : View.GONE);
		// Installed skins build their preview from their style. Other skins ask info.item, passing
		// this cell as listener, so info.item must be set. A null preview shows the spinner until
		// an update arrives.
		showPreview(info.installed ? localPreview(info.getStyle()) : skinItem.getPreview(this));
	}

	/**
	 * Names are resolved at run time with getIdentifier in the app's own package. A name without a
	 * matching drawable gives id 0, and getDrawable then throws Resources.NotFoundException.
	 */
	private void setButton(TSImageButton button, int row) {
		Resources res = getResources();
		String pkg = getContext().getPackageName();
		button.setDrawables(res.getDrawable(res.getIdentifier(buttonStates[row][0], "drawable", pkg), null),
				res.getDrawable(res.getIdentifier(buttonStates[row][1], "drawable", pkg), null));
	}

	/**
	 * A local skin's preview: one key on the keyboard's background.
	 */
	private static Drawable localPreview(SkinStyle style) {
		// Layer 0 fills the area with the keyboard background color. Layer 1 is a fresh drawable
		// from the key's constant state, so its bounds and insets do not touch the style's own
		// drawable. It is inset 24 px left and right and 12 px top and bottom.
		LayerDrawable preview = new LayerDrawable(new Drawable[] { new ColorDrawable(style.backgroundColor),
				style.keyStyle.background.getConstantState().newDrawable() });
		preview.setLayerInset(1, 24, 12, 24, 12);
		return preview;
	}
	
	public void setCallback(SkinActionListener cb) {
		callback = cb;
	}
	
	protected void setupListeners() {
		// The views must be found before listeners can be attached; a button missing from the
		// layout is left unwired.
		findViews(this);
		if (buttons[0] != null) {
			buttons[0].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onButtonClick();
				}
			});
		}
		if (buttons[1] != null) {
			buttons[1].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onApplyClick();
				}
			});
		}
	}
	
	/**
	 * Action code 4 matches the delete row of buttonStates and is sent only from btn2.
	 */
	protected void onApplyClick() {
		if (callback != null) {
			callback.onAction(4, skinInfo, skinItem, skinId);
		}
	}
	protected void onButtonClick() {
		// State 0, the skin already applied, ignores taps; states 1 to 3 pass the state itself as
		// the action code.
		switch (state) {
		case 1:
		case 2: // download
		case 3: // update
			if (callback != null) {
				callback.onAction(state, skinInfo, skinItem, skinId);
			}
			break;
		default:
			break;
		}
	}
	
	protected void findViews(ViewGroup root) {
		// The handler and the button array are created once, so a repeated call only finds the
		// views again.
		if (handler == null)
			handler = new UpdateHandler(this);
		previewView = (TSSkinImageView)root.findViewWithTag("preview");
		loadingView = (ProgressBar)root.findViewWithTag("loadingv");
		titleView = (TextView)root.findViewWithTag("titleview");
		if (buttons == null) {
			buttons = new TSImageButton[2];
		}
		buttons[0] = (TSImageButton)root.findViewWithTag("btn1");
		buttons[1] = (TSImageButton)root.findViewWithTag("btn2");
		newTagView = (ImageView)root.findViewWithTag("newtag");
		buttonGap = root.findViewWithTag("btngap");
	}
	
	public int getPosition() {
		return position;
	}
	
	@Override
	public void onItemUpdated(SkinItem skinItem) {
		handler.postUpdate(skinItem);
	}
	/**
	 * Updates whose skinId differs from the item bound now are ignored. The preview is fetched
	 * from the bound item, not from the argument.
	 */
	public void refreshSkin(SkinItem skinItem) {
		if (skinItem == null) {
			return;
		}
		// only refresh when the update belongs to this cell's item
		if (this.skinItem == null || this.skinItem.skinId == null
				|| skinItem == null || skinItem.skinId == null || !this.skinItem.skinId.equals(skinItem.skinId)) {
			return;
		}
		showPreview(this.skinItem.getPreview(this));
	}
	
	/**
	 * A null drawable hides the preview and shows the loading bar; a non-null one shows the image
	 * with the applying flag. Both cases invalidate this cell and, if bound, the whole list.
	 */
	private void showPreview(Drawable bmp) {
		if (previewView != null) {
			if (bmp == null) {
				previewView.setImage(null);
				previewView.setVisibility(View.GONE);
			} else {
				previewView.setImage(bmp);
				previewView.postInvalidate();
				previewView.setApplying(applying);
				previewView.setVisibility(View.VISIBLE);				
			}
			previewView.postInvalidate();
		}
		if (loadingView != null) {
			loadingView.setVisibility(bmp == null ? View.VISIBLE : View.GONE);
		}
		postInvalidate();
		if (listView != null)
		    listView.invalidateViews();
	}

	/**
	 * The state argument is 1, 2 or 3 from the main button, or 4 from the delete button.
	 */
	public interface SkinActionListener {
		void onAction(int state, SkinInfo info, SkinItem item, String skinId);
	}
}
