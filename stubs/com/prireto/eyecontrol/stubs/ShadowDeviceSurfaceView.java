package com.prireto.eyecontrol.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the phone's display compositor, a device's part: a Robolectric shadow of SurfaceView
 * whose holder acts as a phone's. Once the view is attached and laid out its surface exists
 * (surfaceCreated, then surfaceChanged with the view's size); it stays valid until the view is
 * detached (surfaceDestroyed). lockCanvas draws on a Bitmap of the view's size, and
 * unlockCanvasAndPost keeps that Bitmap as the last frame shown.
 */
@Implements(SurfaceView.class)
public class ShadowDeviceSurfaceView extends ShadowSurfaceView {

	@RealObject
	private SurfaceView view;

	private DeviceHolder holder;

	@Implementation
	protected SurfaceHolder getHolder() {
		if (holder == null) {
			holder = new DeviceHolder();
			view.addOnAttachStateChangeListener(holder);
			view.addOnLayoutChangeListener(holder);
		}
		return holder;
	}

	/** The last frame that was posted, or null before the first. */
	public Bitmap getLastFrame() {
		return holder == null ? null : holder.lastFrame;
	}

	private class DeviceHolder extends FakeSurfaceHolder
			implements View.OnAttachStateChangeListener, View.OnLayoutChangeListener {

		private volatile boolean valid;
		private volatile Bitmap lastFrame;
		private Bitmap drawing;

		private final Surface surface = new Surface() {
			@Override
			public boolean isValid() {
				return valid;
			}
		};

		@Override
		public Surface getSurface() {
			return surface;
		}

		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom,
				int oldLeft, int oldTop, int oldRight, int oldBottom) {
			boolean created = !valid;
			if (created) {
				valid = true;
				for (Callback callback : getCallbacks()) {
					callback.surfaceCreated(this);
				}
			}
			if (created || right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
				for (Callback callback : getCallbacks()) {
					callback.surfaceChanged(this, PixelFormat.RGBA_8888, right - left, bottom - top);
				}
			}
		}

		@Override
		public void onViewAttachedToWindow(View v) {
		}

		@Override
		public void onViewDetachedFromWindow(View v) {
			if (valid) {
				valid = false;
				for (Callback callback : getCallbacks()) {
					callback.surfaceDestroyed(this);
				}
			}
		}

		@Override
		public Canvas lockCanvas() {
			drawing = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			return new Canvas(drawing);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			lastFrame = drawing;
		}
	}
}
