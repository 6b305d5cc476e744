/*
 * Loads a picture named by a content URI string in the "bitmap" intent extra into a
 * TSImageEditView, passing the "forland" extra along as the orientation flag. Decoding happens in
 * onResume and is skipped once a bitmap has loaded. Save has the view write the image and then
 * finishes; Cancel just finishes.
 */
package com.ralnelia.globalkeyboard;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ralnelia.cjk.tsbigkeyboard.R;
import com.ralnelia.gkbd.framework.TSActivity;
import com.ralnelia.gkbd.view.customview.TSImageEditView;

import java.io.FileDescriptor;

public class TSPicturePickerActivity extends TSActivity {

	TSImageEditView imageEditView;
	Button saveButton;
	Button cancelButton;
	/** Set once the picture is in the editor, so coming back to the screen keeps the edits. */
	boolean loaded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picturepicker_activity);
		imageEditView = (TSImageEditView) findViewById(R.id.picture_edit_view);
		saveButton = (Button) findViewById(R.id.btn_save);
		cancelButton = (Button) findViewById(R.id.btn_cancel);

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (imageEditView != null) {
					imageEditView.saveImage();
					finish();
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private Bitmap decodeSampledBitmap(Uri contentUri) {
		ContentResolver resolver = getContentResolver();
		Bitmap newbitmap = null;
		// retry with a growing sample size until the image fits in memory
		for (int i = 2; i < 16; i += 2) {
			AssetFileDescriptor asset = null;
			try {
				// Each attempt opens a fresh descriptor, and the finally block closes it whether
				// or not decoding worked.
				asset = resolver.openAssetFileDescriptor(contentUri, "r");
				FileDescriptor file = asset.getFileDescriptor();

				BitmapFactory.Options options = new BitmapFactory.Options();
				// Example: a size of 2 reads a 4000x3000 image as about 2000x1500, a quarter of
				// the pixels; if every size through 14 fails, null is returned.
				options.inSampleSize = i;
				newbitmap = BitmapFactory.decodeFileDescriptor(file, null,
						options);
			} catch (OutOfMemoryError e) {
				newbitmap = null;
			} catch (Exception e) {
				newbitmap = null;
				e.printStackTrace();
			} finally {
				if (asset != null) {
					try {
						asset.close();
					} catch (Exception e) {
					}
				}

			}

			if (newbitmap != null)
				break;
		}
		return newbitmap;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (loaded)
			return;

		Intent intent = getIntent();
		boolean land = intent.getBooleanExtra("forland", false);
		String uriString = intent.getStringExtra("bitmap");
		Uri uri = Uri.parse(uriString);
		if (imageEditView != null)
			imageEditView.setBitmap(null, land);

		Bitmap bitmap = decodeSampledBitmap(uri);

		if (imageEditView != null && bitmap != null)
			imageEditView.setBitmap(bitmap, land);
		loaded = bitmap != null;
	}

	@Override
	protected void onDestroy() {
		if (imageEditView != null)
			imageEditView.setBitmap(null, false);
		super.onDestroy();
	}

	@Override
	public void onHandleMessage(int msg, Object data) {
	}
}
