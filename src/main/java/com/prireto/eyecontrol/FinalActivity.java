/*
 * Loads the photo that the calibration screen saved as picture.png in the app's files directory
 * and shows it in the image view. A background thread also copies it into the device's media
 * gallery. A share handler opens a store page for another app, trying the market link first and
 * then the web link.
 */
package com.prireto.eyecontrol;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import java.io.File;

public class FinalActivity extends Activity {

	private Bitmap mBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.final_view);

		// If the file is missing or cannot be decoded, decodeFile returns null and the image view
		// gets no image.
		mBitmap = BitmapFactory.decodeFile(new File(getFilesDir()
				+ File.separator + "picture.png").toString());

		// Runs off the UI thread, and any exception is swallowed, so a failed gallery save does
		// not affect what is shown.
		new Thread() {
			public void run() {
				try {
					MediaStore.Images.Media.insertImage(
							getContentResolver(),
							mBitmap,
							getString(R.string.saved_image_title),
							getString(R.string.saved_image_description));
				} catch (Exception e) {
				}
			};
		}.start();

		ImageView iv = (ImageView) findViewById(R.id.imageView1);
		iv.setImageBitmap(mBitmap);

	}

	public void onClickShare(View v) {
		Intent intent = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse("market://details?id=com.prireto.android.updates&referrer=utm_source%3Deye_control%26utm_medium%3Deye_control%26utm_campaign%3Deye_control"));
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
				| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		try {
			startActivity(intent);
		} catch (Exception e) {
			// Fall back to the web store link if the market link can't be opened
			intent.setData(Uri
					.parse("https://play.google.com/store/apps/details?id=com.prireto.android.updates&referrer=utm_source%3Deye_control%26utm_medium%3Deye_control%26utm_campaign%3Deye_control"));
			startActivity(intent);
		}
	}
}
