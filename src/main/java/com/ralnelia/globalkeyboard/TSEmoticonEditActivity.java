/*
 * Edits the label of one emoticon record, whose id arrives in the "emoid" extra, reading it from
 * KeyboardDatabase and writing it back on save. A static instance field keeps a single editor
 * open: start finishes any existing one before launching, and onDestroy clears the field. Saving
 * posts message 0, which onHandleMessage turns into finish after 100 ms.
 */
package com.ralnelia.globalkeyboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ralnelia.cjk.tsbigkeyboard.R;
import com.ralnelia.gkbd.automata.AutomataRecord;
import com.ralnelia.gkbd.database.KeyboardDatabase;
import com.ralnelia.gkbd.framework.TSActivity;
import com.ralnelia.gkbd.view.customview.TSTextButton;

public class TSEmoticonEditActivity extends TSActivity {
	
	private EditText labelEdit;
	private AutomataRecord emoticon;
	
	public static void start(Context context, int emoid){
		// The open editor is finished first, so opening a second emoticon replaces the first
		// screen.
		if( null!=instance){
			try {
				instance.finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
			instance=null;
		}
        Intent intent=new Intent(android.content.Intent.ACTION_VIEW);
		intent.setClass(context, TSEmoticonEditActivity.class);
		intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		intent.putExtra("emoid", emoid );
		context.startActivity(intent);
	}

    private static TSEmoticonEditActivity instance = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        instance = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emoticon_edit_activity);
		
		labelEdit = (EditText)findViewById(R.id.et_label);
		final TSTextButton btn_save=(TSTextButton)findViewById(R.id.btn_save);
		btn_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                instance = TSEmoticonEditActivity.this;
				// - update data; with no record (id 0 or gone) there is none to update
				if (emoticon != null)
					emoticon.label = labelEdit.getText().toString();
				KeyboardDatabase db=KeyboardDatabase.getDatabase(TSEmoticonEditActivity.this);
				db.updateEmoticon(emoticon);
				db.close();
                sendMessage(0, 100);
			}
		});
		
		Intent intent = this.getIntent();
		int emoid = intent.getIntExtra("emoid", 0);
		// An id of 0, the default when the extra is absent, loads nothing and leaves the field
		// empty.
		if( emoid != 0 ){
			KeyboardDatabase db = KeyboardDatabase.getDatabase(this);
			emoticon = db.getEmoticon(emoid);
			db.close();
			
			loadEmoticon();
		}
	}

	@Override
	protected void onDestroy() {
		// The field is cleared only when it still points here, since a newer editor may already
		// have taken it.
		if (instance == this)
			instance = null;
		super.onDestroy();
	}
	
	@Override
	protected void onResume(){
        instance = this;
		super.onResume();
		
		// The record is read again on every resume. The field therefore shows the stored label,
		// not text typed before the activity was paused.
		Intent intent = this.getIntent();
        int emoid = intent.getIntExtra("emoid", 0);
        if (emoid != 0) {
            KeyboardDatabase db = KeyboardDatabase.getDatabase(this);
            emoticon = db.getEmoticon(emoid);
            db.close();

            loadEmoticon();
        }
	}


	public void loadEmoticon(){
		if (emoticon == null)
			return;
		labelEdit.setText(emoticon.label);

        instance = this;
        labelEdit.setPrivateImeOptions("emoid");

		// Puts the cursor after the last character.
		if( emoticon.label.length()>0){
			labelEdit.setSelection(emoticon.label.length());
		}
	}


	@Override
	public void onHandleMessage(int what, Object obj) {
		switch( what ){
		case 0:
			finish();
			break;
		}
	}
}
