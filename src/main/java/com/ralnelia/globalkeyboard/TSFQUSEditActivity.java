/*
 * Shows and edits the phrase entries stored under one label of KeyboardDatabase; the label id
 * comes from the "labelid" extra. The activity is the TSSimpleListView's data source and delegate:
 * loadItems reads the label name and its Candidate list, and getCount, getItem and getView serve
 * rows from it. TSFQUSEditDialog is used in three modes: 0 renames the label, 1 edits a tapped
 * entry and 2 adds a new one. onTextEntered writes the change and, for entries, calls refresh to
 * reload the list.
 */
package com.ralnelia.globalkeyboard;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnelia.cjk.tsbigkeyboard.R;
import com.ralnelia.gkbd.database.KeyboardDatabase;
import com.ralnelia.gkbd.framework.TSActivity;
import com.ralnelia.gkbd.phrase.Candidate;
import com.ralnelia.gkbd.view.customview.TSImageButton;
import com.ralnelia.gkbd.view.customview.TSSimpleListView;
import com.ralnelia.gkbd.view.customview.TSTextButton;
import com.ralnelia.gkbd.view.customview.listcells.TSFQUSListItemSentence;
import com.ralnelia.gkbd.view.popup.TSFQUSEditDialog;

import java.util.ArrayList;

public class TSFQUSEditActivity extends TSActivity
implements TSSimpleListView.DataSource,TSSimpleListView.Delegate, TSFQUSListItemSentence.Callback, TSFQUSEditDialog.Callback{

	ArrayList<Candidate> items;
	int labelId;
	
	TextView labelText;
	TSTextButton editButton;
	TSSimpleListView listView;
	TSImageButton addButton;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fqus_edit_activity);
        
        // Label 1 is used when no "labelid" extra is given.
        labelId=getIntent().getIntExtra("labelid",1);
        
		labelText=(TextView)findViewById(R.id.label_text);
		editButton=(TSTextButton)findViewById(R.id.btn_edit);
		listView=(TSSimpleListView)findViewById(R.id.list_view);
		addButton=(TSImageButton)findViewById(R.id.btn_add_new);

		loadItems();
		
        listView.setCallbacks(this, this);
		
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TSFQUSEditDialog dlg = new TSFQUSEditDialog(TSFQUSEditActivity.this, 0, TSFQUSEditActivity.this);
				dlg.setTitle(R.string.title_fqus_label);
				dlg.setText(labelText.getText().toString());
				dlg.show();
			}
		});
		
		
		Resources res = getResources();
		Drawable add[] = new Drawable[2];
		add[0] = res.getDrawable(R.drawable.btn_fqus_add);
		add[1] = res.getDrawable(R.drawable.btn_fqus_add_over);
				
		
		
		addButton.setDrawables(add[0], add[1]);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddDialog();
			}
		});
	}

	
	@Override
	protected void onResume(){
		super.onResume();
		
		// Re-reads the extra, keeping the current id as fallback, then reloads the rows from the
		// database.
		labelId=getIntent().getIntExtra("labelid", labelId);

		loadItems();
		listView.reload();
	}
	
	
	public void refresh(){
		loadItems();
        listView.reload();
	}
	
	protected void loadItems(){
		// Cleared first, so a failed read leaves items null and labelName empty; getCount then
		// reports 0 rows.
		items=null;
		
		KeyboardDatabase db=null;
		String labelName="";
		try{
			db=KeyboardDatabase.getDatabase(this);
			labelName=db.getLabel(labelId);
			items=db.getEntriesByLid(labelId);
			db.close();
			db=null;
		}catch(Exception ex){			
		}finally{
			// db is still set only when the read threw before its own close, so it is closed here.
			if (null != db) {
				try{
					db.close();
					db = null;
				}catch(Exception ex) {}
			}
		}
		
		if( null!=labelText){
			labelText.setText(labelName);
		}
	}
	
	
	@Override
	public int getDividerColor(TSSimpleListView listView) {
		return 0xffafafaf;
	}

	@Override
	public int getColumnCount(TSSimpleListView listView) {
		return 1;
	}

	@Override
	public void refreshItems(TSSimpleListView listView, int itemIndex) {
	}

	@Override
	public void onItemClick(TSSimpleListView listView, int itemIndex) {
		onEditItem( (Candidate) getItem(listView, itemIndex) );
	}

	@Override
	public boolean isItemEnabled(TSSimpleListView listView, int itemIndex) {
		return true;
	}

	@Override
	public int getCount(TSSimpleListView listView) {
		try{
			return items.size();
		}catch(Exception ex){
			return 0;
		}
	}

	@Override
	public Object getItem(TSSimpleListView listView, int rowIndex) {
		// An index outside the list yields null instead of throwing.
		try{
			return items.get(rowIndex);
		}catch(Exception ex){
			return null;
		}
		
	}

	@Override
	public View getView(TSSimpleListView listView, int rowIndex, View cellView) {
		
		Candidate item = (Candidate)getItem(listView, rowIndex);
		TSFQUSListItemSentence rv=null;
		
		// A recycled cell of the right type is reused. Only new cells need the callback set, since
		// reused ones already carry it.
		if( cellView instanceof TSFQUSListItemSentence){
			rv=(TSFQUSListItemSentence)cellView;
		}else{
			rv=TSFQUSListItemSentence.create(this);
			rv.setCallback(this);
		}
		
		rv.setItem(item);
		
		return rv;
	}

	protected void showToast(int resId){
		Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
	}
	
	
	@Override
	public void onEditItem(Candidate item) {
		// The mode 1 dialog carries the entry itself, so onTextEntered changes that object and
		// saves it through saveEntry.
		TSFQUSEditDialog dlg = new TSFQUSEditDialog(this, 1, this);
		dlg.setItem(item);
		dlg.setTitle(labelText.getText().toString());
		dlg.setText(item.value);
		dlg.show();
	}

	@Override
	public void onDeleteItem(Candidate item) {
		// deleteEntry and refresh share one try, so a failed delete skips the reload; the database
		// is closed either way.
		KeyboardDatabase db=KeyboardDatabase.getDatabase(this);
		try{
			db.deleteEntry(item);
			refresh();
		}catch(Exception ex){}
		try{
			db.close();
		}catch(Exception ex){}
	}

	public void showAddDialog() {
		// Mode 2 gets no item, so onTextEntered sees null from getItem and builds a new Candidate.
		TSFQUSEditDialog dlg = new TSFQUSEditDialog(this, 2, this);
		dlg.setTitle(labelText.getText().toString());
		dlg.show();
	}
	
	
	@Override
	public void onTextEntered(TSFQUSEditDialog dlg, String newString) {
		KeyboardDatabase db=KeyboardDatabase.getDatabase(this);
		
		// Null or empty text only shows a toast and changes nothing, in every mode.
		switch( dlg.getMode()){
		case 0:
			try{
				if( null==newString || newString.length()<1)
					showToast(R.string.fqus_alert_string_size_zero);
				else{
					db.updateLabel(this.labelId, newString);
					if( null!=this.labelText ){
						labelText.setText(newString);
					}
				}
			}catch(Exception ex){}
			break;
			
		case 1:
		case 2:
			try{
				if( null==newString || newString.length()<1)
					showToast(R.string.fqus_alert_string_size_zero);
				else{
					Candidate item = (Candidate) dlg.getItem();
					// A new entry is tied to the current label through lid before it is saved.
					if(null==item){
						item = new Candidate();
						item.lid = this.labelId;
					}
					item.value=newString;
					db.saveEntry(item);
					refresh();
				}
			}catch(Exception ex){}
			break;
		}
		
		// One connection is opened per call and closed after the switch, whatever the mode or
		// outcome.
		try{
			db.close();
		}catch(Exception ex){}
	}
	
	@Override
	public void onHandleMessage(int what, Object obj) {
	}
}
