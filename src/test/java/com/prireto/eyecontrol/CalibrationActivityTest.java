/*
 * Drives the launcher activity under Robolectric with the shadowed front camera and surface view,
 * checking the camera preview, the drawing on the calibration surface, the pause and resume cycle,
 * the error path without a camera, and the picture that a full calibration saves.
 * ShadowFrontCamera.install must run before launch, because it sets the static picture file and
 * registers the front camera that the activity looks for. The helpers launch, tap, lastFrame and
 * await are package-visible because FinalActivityTest and StartApp reuse them.
 */
package com.prireto.eyecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.prireto.eyecontrol.stubs.ShadowDeviceSurfaceView;
import com.prireto.eyecontrol.stubs.ShadowFrontCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowFrontCamera.class, ShadowDeviceSurfaceView.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalibrationActivityTest {

	/** Starts the activity that the manifest's launcher intent names. */
	static ActivityController<CalibrationActivity> launch() {
		Context context = RuntimeEnvironment.getApplication();
		// The manifest's launcher entry must resolve to CalibrationActivity, so a wrong launcher
		// fails here before the activity is built.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(CalibrationActivity.class.getName(), intent.getComponent().getClassName());
		// setup() takes the activity through create, start, resume and visible. Attaching and
		// laying out the views is what makes the shadow holders report surfaceCreated.
		return Robolectric.buildActivity(CalibrationActivity.class, intent).setup();
	}

	/** A finger's tap on the view. */
	static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		// Both events hit the same point (10, 10) 80 ms apart, so the view gets one whole gesture,
		// dispatched straight to it.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	/** What the calibration surface shows now, or null before its first frame. */
	static Bitmap lastFrame(Activity activity) {
		// Shadow.extract returns the ShadowDeviceSurfaceView registered in @Config. Its
		// getLastFrame is the Bitmap from the latest unlockCanvasAndPost.
		ShadowDeviceSurfaceView surface = Shadow.extract(activity.findViewById(R.id.surfaceViewCalibration));
		return surface.getLastFrame();
	}

	/** Runs the main looper, as a phone does, until the condition holds or the seconds are over. */
	static boolean await(BooleanSupplier condition, int seconds) throws InterruptedException {
		// The deadline uses wall time, because drawing may go on outside the paused main looper.
		// The long literal keeps seconds * 1000 from overflowing int.
		long deadline = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
			// idle() runs posted main-looper work, such as the JPEG callback that takePicture
			// posts. The 20 ms sleep gives other threads time, so 10 seconds means roughly 500
			// polls.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return true;
	}

	private static Camera camera(CalibrationActivity activity) {
		// Reads the private field by name, so renaming it in the activity breaks every test that
		// uses this helper.
		return ReflectionHelpers.getField(activity, "camera");
	}

	private static void assertPreviewsOnCameraSurface(CalibrationActivity activity) {
		Camera camera = camera(activity);
		assertFalse(shadowOf(camera).isReleased());
		assertTrue(shadowOf(camera).isPreviewing());
		SurfaceView cameraSurface = activity.findViewById(R.id.surfaceViewCamera);
		// Preview hands this holder to the camera once the surface exists, so a same-instance
		// check proves the preview goes to surfaceViewCamera and not to the calibration surface.
		assertSame(cameraSurface.getHolder(), shadowOf(camera).getPreviewDisplay());
	}

	@Test
	public void startsTheFrontCameraPreviewAndTheDrawing() throws Exception {
		// Registers a front camera with no picture file. That is enough for preview and drawing,
		// since this test never takes a shot.
		ShadowFrontCamera.install(null);
		ActivityController<CalibrationActivity> controller = launch();
		CalibrationActivity activity = controller.get();

		FrameLayout preview = activity.findViewById(R.id.preview);
		assertTrue(preview.getChildAt(preview.getChildCount() - 1) instanceof Preview);
		assertPreviewsOnCameraSurface(activity);
		assertTrue(await(() -> lastFrame(activity) != null, 10));
		// Pausing at the end releases the camera and stops the drawing, as the pause test shows.
		controller.pause();
	}

	@Test
	public void withoutFrontCameraShowsBothErrorsAndFinishes() {
		// No install call precedes this launch, so the activity finds no front camera.
		long beforeStart = SystemClock.uptimeMillis();
		ActivityController<CalibrationActivity> controller = launch();
		long afterStart = SystemClock.uptimeMillis();
		CalibrationActivity activity = controller.get();

		assertEquals(activity.getString(R.string.error_open_camera), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());

		// the second toast is posted during the start, 3 s before it shows
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// The second toast is posted somewhere between beforeStart and afterStart and shows 3000
		// ms later. Idling to beforeStart + 2999 stays just before the earliest possible show
		// time. For example, with both at 100 ms the clock reaches 3099 ms and a toast due at 3100
		// ms has not shown. Idling on to afterStart + 3000 passes the latest possible time.
		looper.idleFor(Duration.ofMillis(beforeStart + 2999 - afterStart));
		assertEquals(1, ShadowToast.shownToastCount());
		looper.idleFor(Duration.ofMillis(afterStart + 3000 - SystemClock.uptimeMillis()));
		assertEquals(activity.getString(R.string.error_open_camera_2), ShadowToast.getTextOfLatestToast());
		controller.pause();
	}

	@Test
	public void pauseReleasesTheCameraAndStopsDrawingUntilResume() throws Exception {
		ShadowFrontCamera.install(null);
		ActivityController<CalibrationActivity> controller = launch();
		CalibrationActivity activity = controller.get();
		Camera first = camera(activity);
		assertTrue(await(() -> lastFrame(activity) != null, 10));

		controller.pause();
		assertTrue(shadowOf(first).isReleased());
		Bitmap frame = lastFrame(activity);
		// Each lockCanvas creates a new Bitmap, so any frame posted during these 200 ms would
		// change the reference that assertSame compares.
		Thread.sleep(200);
		assertSame(frame, lastFrame(activity));

		controller.resume();
		assertPreviewsOnCameraSurface(activity);
		// A reference check is enough, since a resumed drawing posts fresh Bitmap objects.
		assertTrue(await(() -> lastFrame(activity) != frame, 10));
		controller.pause();
	}

	private static int pixel(Activity activity, int x, int y) {
		Bitmap frame = lastFrame(activity);
		// Returning 0 before the first frame keeps the awaits polling instead of throwing on a
		// null frame.
		return frame == null ? 0 : frame.getPixel(x, y);
	}

	@Test
	public void calibrationTakesOnePortraitPictureAndGoesOn() throws Exception {
		// the front camera sees a landscape picture: red on the left, blue on the right
		Bitmap seen = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		seen.eraseColor(Color.BLUE);
		Paint red = new Paint();
		red.setColor(Color.RED);
		// This leaves x 0 to 31 red and x 32 to 63 blue on a 64 x 48 landscape image.
		new Canvas(seen).drawRect(0, 0, 32, 48, red);
		File jpeg = File.createTempFile("seen", ".jpg");
		try (FileOutputStream out = new FileOutputStream(jpeg)) {
			// JPEG at quality 95 is lossy, so the saved-picture checks use wide colour thresholds
			// rather than exact values.
			seen.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		ShadowFrontCamera.install(jpeg);
		ActivityController<CalibrationActivity> controller = launch();
		CalibrationActivity activity = controller.get();
		View surface = activity.findViewById(R.id.surfaceViewCalibration);
		Display display = activity.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();

		// the intro's dot, then a tap sets the dot travelling; a tap on the way does nothing
		int textColor = activity.getColor(R.color.text_color);
		// For example, on a 480 x 800 display the point probed is (48, 80).
		assertTrue(await(() -> pixel(activity, width / 10, height / 10) == textColor, 10));
		tap(surface);
		// Wall time from the first tap bounds how long the dot's travel took.
		long tapped = System.currentTimeMillis();
		Thread.sleep(1000);
		tap(surface);
		int sclera = activity.getColor(R.color.eye_sclera_color);
		// The sclera colour at this point marks the end of the travel. The minimum time checked
		// next is 6 * 41 * 40 = 9840 ms, which fits inside the 30 s limit.
		assertTrue(await(() -> pixel(activity, width * 3 / 10, height * 3 / 10 + height / 20) == sclera, 30));
		// six legs of 41 frames, each frame 40 ms at least
		assertTrue(System.currentTimeMillis() - tapped >= 6 * 41 * 40);

		// This tap is expected to take the picture. The JPEG callback is posted to the main
		// looper, which await keeps running until the activity finishes.
		tap(surface);
		assertTrue(await(activity::isFinishing, 30));
		controller.pause();
		// getNextStartedActivity removes the intent it returns, so the null check after idling
		// proves that no second activity was started.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(FinalActivity.class.getName(), next.getComponent().getClassName());
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());

		Bitmap saved = BitmapFactory.decodeFile(new File(activity.getFilesDir(), "picture.png").getPath());
		assertEquals(48, saved.getWidth());
		// Width and height are swapped from the 64 x 48 source, giving a portrait picture.
		assertEquals(64, saved.getHeight());
		// turned -90 degrees: the left of what the camera saw is now at the bottom
		assertTrue(Color.red(saved.getPixel(24, 56)) > 200 && Color.blue(saved.getPixel(24, 56)) < 60);
		assertTrue(Color.blue(saved.getPixel(24, 8)) > 200 && Color.red(saved.getPixel(24, 8)) < 60);
	}
}
