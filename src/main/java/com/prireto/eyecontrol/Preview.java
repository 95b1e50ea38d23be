package com.prireto.eyecontrol;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Serves the camera preview on the SurfaceView handed to it: the camera gets that view's holder
 * as its preview display once the surface exists.
 */
public class Preview extends ViewGroup implements SurfaceHolder.Callback {

	private final SurfaceHolder mHolder;
	private Camera mCamera;
	private boolean mSurfaceCreated = false;

	public Preview(Context context, SurfaceView surfaceView) {
		super(context);
		mHolder = surfaceView.getHolder();
		mHolder.addCallback(this);
	}

	/**
	 * Gives the camera the holder as its preview display, at once when the surface exists, else
	 * when it is created. A null camera lets the current one go.
	 */
	public void setCamera(Camera camera) {
		mCamera = camera;
		if (mCamera != null && mSurfaceCreated) {
			setPreviewDisplay();
		}
	}

	private void setPreviewDisplay() {
		try {
			mCamera.setPreviewDisplay(mHolder);
		} catch (IOException e) {
			Log.e("Prireto", "Could not show the camera preview", e);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceCreated = true;
		if (mCamera != null) {
			setPreviewDisplay();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceCreated = false;
		if (mCamera != null) {
			mCamera.stopPreview();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}
}
