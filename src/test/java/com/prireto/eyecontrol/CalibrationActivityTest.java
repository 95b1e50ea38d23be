package com.prireto.eyecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CalibrationActivityTest {

	/** Starts the activity that the manifest's launcher intent names. */
	static CalibrationActivity launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(CalibrationActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(CalibrationActivity.class, intent).setup().get();
	}

	@Test
	public void withoutFrontCameraShowsBothErrorsAndFinishes() {
		long beforeStart = SystemClock.uptimeMillis();
		CalibrationActivity activity = launch();
		long afterStart = SystemClock.uptimeMillis();

		FrameLayout preview = activity.findViewById(R.id.preview);
		assertTrue(preview.getChildAt(preview.getChildCount() - 1) instanceof Preview);
		assertEquals(activity.getString(R.string.error_open_camera), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());

		// the second toast is posted during the start, 3 s before it shows
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		looper.idleFor(Duration.ofMillis(beforeStart + 2999 - afterStart));
		assertEquals(1, ShadowToast.shownToastCount());
		looper.idleFor(Duration.ofMillis(afterStart + 3000 - SystemClock.uptimeMillis()));
		assertEquals(activity.getString(R.string.error_open_camera_2), ShadowToast.getTextOfLatestToast());
	}
}
