package com.prireto.eyecontrol.stubs;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/**
 * Stand-in for the phone's front camera, a device: a Robolectric shadow of android.hardware.Camera
 * whose takePicture hands the JPEG callback the bytes of a picture file, as if the camera saw that
 * picture. The callback comes on the main thread, where the camera was opened, as on a phone.
 */
@Implements(Camera.class)
public class ShadowFrontCamera extends ShadowCamera {

	private static File picture;

	@RealObject
	private Camera camera;

	/** Gives the phone one front camera, which sees the given JPEG file. */
	public static void install(File jpeg) {
		picture = jpeg;
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, info);
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			Camera.PictureCallback jpeg) {
		byte[] data;
		try {
			data = Files.readAllBytes(picture.toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(data, camera));
	}
}
