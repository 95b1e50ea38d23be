/*
 * Starts FinalActivity on its own and checks three things: it shows picture.png from the app's
 * files directory, it adds exactly one gallery row titled saved_image_title, and its last button
 * opens the store by market link or, when no app takes that, by web link. The helpers galleryRow,
 * galleryRows and shareButton are shared with StartApp, and the gallery wait reuses
 * CalibrationActivityTest.await.
 */
package com.prireto.eyecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FinalActivityTest {

	private static FinalActivity start() {
		// The activity is built without an intent, and setup() runs it through to visible.
		return Robolectric.buildActivity(FinalActivity.class).setup().get();
	}

	@Test
	public void showsThePictureAndPutsItIntoTheGallery() throws Exception {
		Bitmap picture = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picture.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the exact colour check on the shown bitmap at its centre (15,
			// 20) holds.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		FinalActivity activity = start();

		Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView1)).getDrawable()).getBitmap();
		assertEquals(30, shown.getWidth());
		assertEquals(40, shown.getHeight());
		assertEquals(Color.RED, shown.getPixel(15, 20));

		String title = activity.getString(R.string.saved_image_title);
		// The gallery row may appear only after startup, so the test polls for up to 10 s. It then
		// requires exactly one row, which would catch a duplicate insert.
		assertTrue(CalibrationActivityTest.await(() -> galleryRows(title) > 0, 10));
		assertEquals(1, galleryRows(title));
	}

	/** The gallery's rows with the title. */
	static Cursor galleryRow(String title) {
		// A null projection returns all columns, and the title is bound as a selection argument.
		// Callers must close the cursor, as galleryRows does with try-with-resources.
		return RuntimeEnvironment.getApplication().getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media.TITLE + " = ?",
				new String[] { title }, null);
	}

	static int galleryRows(String title) {
		try (Cursor cursor = galleryRow(title)) {
			return cursor.getCount();
		}
	}

	@Test
	public void showsTheScreenWithoutAPicture() {
		// This test writes no picture file, so the image view is expected to hold a BitmapDrawable
		// whose bitmap is null, while the share button is still shown.
		FinalActivity activity = start();

		assertNull(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView1)).getDrawable()).getBitmap());
		assertTrue(shareButton(activity).isShown());
	}

	static Button shareButton(FinalActivity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		ViewGroup screen = (ViewGroup) content.getChildAt(0);
		// The button is found by position: the last child of the content view's first child.
		// Reordering the layout breaks this lookup.
		return (Button) screen.getChildAt(screen.getChildCount() - 1);
	}

	@Test
	public void shareOpensTheStoreAppElseTheWebStore() {
		// Masking checks only that both flags are set and ignores any others the intent carries.
		int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
		FinalActivity activity = start();
		shareButton(activity).performClick();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market", market.getData().getScheme());
		assertEquals(flags, market.getFlags() & flags);

		// no app opens market:// links; a browser opens the https one
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Uri web = Uri.parse(market.getDataString().replace("market://", "https://play.google.com/store/apps/"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		// The browser resolves only this exact VIEW intent with the web URI, so a different
		// fallback URI finds no handler.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
		activity = start();
		shareButton(activity).performClick();
		Intent https = shadowOf(activity).getNextStartedActivity();
		assertEquals(web, https.getData());
		assertEquals(flags, https.getFlags() & flags);
	}
}
