/*
 * Advances the calibration in ticks of 100 ms, in both real time and looper time. On each tick it
 * prints new toasts, saves the calibration frame every 3 s and taps once a second, until the
 * activity has finished and has either started another activity or 40 ticks have passed. It then
 * builds FinalActivity from the captured intent, renders its window to final.png, prints the
 * gallery row and the share intent, and reuses the helpers of CalibrationActivityTest and
 * FinalActivityTest.
 */
package com.prireto.eyecontrol;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.prireto.eyecontrol.stubs.ShadowDeviceSurfaceView;
import com.prireto.eyecontrol.stubs.ShadowFrontCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The app's start here: runs it in Robolectric as a phone would, with a front camera that sees the
 * JPEG named by -Dpicture (none named: no front camera). A user taps the calibration about once a
 * second; the screens are written as PNG files under target/start. The plain test command does
 * not run it: see README.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowFrontCamera.class, ShadowDeviceSurfaceView.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	// A relative path, so the folder is made under the working directory the test runs in.
	private final File out = new File("target/start");
	// The number of toasts already printed, so each check prints only what is new.
	private int toasts;

	@Test
	public void run() throws Exception {
		String picture = System.getProperty("picture", "");
		if (!picture.isEmpty()) {
			ShadowFrontCamera.install(new File(picture));
		}
		out.mkdirs();
		ActivityController<CalibrationActivity> calibration = CalibrationActivityTest.launch();
		CalibrationActivity activity = calibration.get();
		View surface = activity.findViewById(R.id.surfaceViewCalibration);
		Intent next = null;
		// a phone's clock and a user's taps, until the app moves on (or 4 s after it closes)
		for (int tenths = 1; tenths <= 600; tenths++) {
			Thread.sleep(100);
			// Each tick sleeps 100 ms for other threads and moves the looper clock 100 ms, so 600
			// ticks cover at most 60 s of each.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			printToasts();
			if (activity.isFinishing()) {
				// Only on the first tick after finishing is the next intent taken and the activity
				// driven to destroyed. Later ticks see it destroyed and skip this step.
				if (!activity.isDestroyed()) {
					next = shadowOf(activity).getNextStartedActivity();
					calibration.pause().stop().destroy();
				}
				// For example, finishing at tick 5 with no intent keeps ticking until tick 40,
				// while finishing at tick 120 without one leaves at once.
				if (next != null || tenths >= 40) {
					break;
				}
				continue;
			}
			// Every 30 ticks, once a frame exists, the frame is saved; tick 90 writes
			// calibration-9s.png.
			if (tenths % 30 == 0 && CalibrationActivityTest.lastFrame(activity) != null) {
				save(CalibrationActivityTest.lastFrame(activity), "calibration-" + tenths / 10 + "s");
			}
			if (tenths % 10 == 0) {
				CalibrationActivityTest.tap(surface);
			}
		}
		if (next == null) {
			// Pausing a destroyed activity would fail, so it is paused only when still alive.
			if (!activity.isDestroyed()) {
				calibration.pause();
			}
			System.out.println("The app started no other activity.");
			return;
		}
		System.out.println("Started: " + next);
		File saved = new File(activity.getFilesDir(), "picture.png");
		Bitmap bitmap = BitmapFactory.decodeFile(saved.getPath());
		System.out.println(saved.getName() + ": " + bitmap.getWidth() + " x " + bitmap.getHeight());

		// The intent captured from the calibration is passed on, so FinalActivity starts as the
		// app started it.
		FinalActivity last = Robolectric.buildActivity(FinalActivity.class, next).setup().get();
		View screen = last.getWindow().getDecorView();
		// The decor view already has its size after setup(), so drawing it gives the whole screen
		// as shown.
		Bitmap shown = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shown));
		save(shown, "final");
		printGallery(last.getString(R.string.saved_image_title));
		FinalActivityTest.shareButton(last).performClick();
		System.out.println("Started: " + shadowOf(last).getNextStartedActivity());
	}

	private void printToasts() {
		// Only the latest text is printed; if the count goes from 0 to 2 in one tick, one line is
		// printed for both toasts.
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	private void save(Bitmap bitmap, String name) throws IOException {
		File file = new File(out, name + ".png");
		try (FileOutputStream stream = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Wrote " + file);
	}

	private static void printGallery(String title) throws InterruptedException {
		// The result of the wait is ignored: if no row ever appears, moveToFirst fails and
		// "Gallery: no row" is printed.
		CalibrationActivityTest.await(() -> FinalActivityTest.galleryRows(title) > 0, 10);
		try (Cursor row = FinalActivityTest.galleryRow(title)) {
			System.out.println(!row.moveToFirst() ? "Gallery: no row" : "Gallery: "
					+ row.getString(row.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE)) + ", "
					+ row.getString(row.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)));
		}
	}
}
