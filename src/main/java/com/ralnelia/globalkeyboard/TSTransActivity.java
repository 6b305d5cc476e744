/*
 * Shows a full-screen guide over whatever started it and closes on the first tap on its root view.
 */
package com.ralnelia.globalkeyboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ralnelia.cjk.tsbigkeyboard.R;
import com.ralnelia.gkbd.framework.TSActivity;

/**
 * A see-through guide laid over the wizard's language step; a tap anywhere closes it.
 */
public class TSTransActivity extends TSActivity {

	public static void launch(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(context, TSTransActivity.class);
		// Needed when the caller's context is not an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trans_activity);
		// The listener sits on the root view, so a tap anywhere the root receives it closes the
		// guide.
		findViewById(R.id.trans_root).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
