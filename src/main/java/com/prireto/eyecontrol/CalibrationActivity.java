package com.prireto.eyecontrol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

/**
 * The calibration activity of the app. Here the user will actually calibrate
 * his eyes.
 */
public class CalibrationActivity extends Activity {

	/**
	 * The camera preview and the drawing surface are separate views; the drawing surface is looked
	 * up inside MySurfaceView's constructor.
	 */
	private MySurfaceView mySurfaceView;
	private Preview preview;
	private Camera camera;

	/**
	 * Set by the drawing thread in states 0 and 7 and cleared by the touch listener, so a touch
	 * only advances the state when the current screen asks for it. Touches during the animated
	 * states are ignored: their frames clear it too, since a tap can land while a state 0 or 7
	 * frame is being drawn, and that frame then sets it again after the state has moved on.
	 */
	private boolean mOnTouchContinue = false;

	// Temporary boolean to make sure we are not taking more then one picture...
	private boolean didTakePicture = false;

	public void onTouchContinue() {
		mOnTouchContinue = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.calibration);

		// Get the dimension of the screen
		Display display = getWindowManager().getDefaultDisplay();

		// Initalize the custom surface view
		this.mySurfaceView = new MySurfaceView(this, display.getWidth(),
				display.getHeight());

		// Initialize the camera preview and add it to the screen
		preview = new Preview(this, (SurfaceView) findViewById(R.id.surfaceViewCamera));
		preview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		((FrameLayout) findViewById(R.id.preview)).addView(preview);
		preview.setKeepScreenOn(true);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Start the surfaceview that handle the constant UI
		this.mySurfaceView.onResumeMySurfaceView();

		// Initialize the camera and start the preview
		// Specific code for android >= 2.3
		// TODO: Make sure the phone has a camera
		try {
			// Any failure leaves camera null, which the check below handles.
			camera = openFrontFacingCameraGingerbread();
		} catch (Exception exception) {
		}
		if (camera == null) {
			showErrorToast();
			// The activity cannot run without a front camera, so it closes after the error toast.
			finish();
		} else {
			camera.startPreview();
			preview.setCamera(camera);
		}

	}

	/**
	 * Shows an error to the user if we couldn't access the camera
	 */
	private void showErrorToast() {
		Toast.makeText(this, R.string.error_open_camera, Toast.LENGTH_LONG)
				.show();

		// Show the second error message after a delay
		Handler handler = new Handler();
		// The second message is posted 3000 ms later so it shows after the first toast rather than
		// at the same moment.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(CalibrationActivity.this,
						R.string.error_open_camera_2, Toast.LENGTH_LONG).show();
			}
		}, 3000);

	}

	/**
	 * Access the front facing camera (For code run on devices with
	 * versionCode>=9)
	 * 
	 * @return A Camera object to give access to the camera (Or null on
	 *         error/not found)
	 */
	private Camera openFrontFacingCameraGingerbread() {
		int cameraCount = 0;
		Camera cam = null;
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		cameraCount = Camera.getNumberOfCameras();
		// The loop stops at the first front camera that opens, so no other camera is left open.
		for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
			Camera.getCameraInfo(camIdx, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				try {
					cam = Camera.open(camIdx);
					break;
				} catch (RuntimeException e) {
				}
			}
		}

		return cam;
	}

	@Override
	protected void onPause() {
		// Blocks until the drawing thread has exited, so it no longer takes a picture with the
		// camera released below.
		this.mySurfaceView.onPauseMySurfaceView();

		// The camera is released on every pause and reopened in onResume. The preview is stopped
		// and detached before release so it no longer draws from a released camera.
		if (camera != null) {
			camera.stopPreview();
			preview.setCamera(null);
			camera.release();
			camera = null;
		}

		super.onPause();
	}

	/**
	 * A handle to take the picture
	 */
	public void takeThePicture() {

		// We basically need to check if we didn't already took a picture so
		// that we won't make two threads and asked for two pictures.
		if (!didTakePicture) {
			// Set before takePicture because the drawing thread calls this on every frame after
			// frame 130 of the blink state.
			didTakePicture = true;

			this.camera.takePicture(null, null, new Camera.PictureCallback() {

				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					Bitmap bmp = BitmapFactory.decodeByteArray(data, 0,
							data.length);

					// We fix the rotation by turning the image 90 degrees
					Log.d("Prireto", bmp.getWidth() + "," + bmp.getHeight());
					// A landscape image is turned 90 degrees counter-clockwise into portrait. An
					// image already taller than wide is kept as is.
					if (bmp.getWidth() > bmp.getHeight()) {
						Log.d("Prireto", "Rotating");
						Matrix matrix = new Matrix();
						matrix.postRotate(-90);
						bmp = Bitmap.createBitmap(
								bmp,
								0,
								0,
								bmp.getWidth(),
								bmp.getHeight(), matrix, true);
					}

					// We finally save the picture to ROM
					try {
						// PNG is lossless, so the quality argument 40 has no effect. FinalActivity
						// reads the image back from this same file name.
						FileOutputStream out = new FileOutputStream(getFilesDir()
								+ File.separator + "picture.png");
						bmp.compress(
								Bitmap.CompressFormat.PNG,
								40,
								out);
						out.close();
					} catch (IOException e) {
						// TODO: Fix this exception handling!
						e.printStackTrace();
					} finally {
						// Runs even when the file could not be opened, so the flow always moves on
						// to FinalActivity.
						startActivity(new Intent(getApplicationContext(),
								FinalActivity.class));
						CalibrationActivity.this.finish();
					}
				}

			});

		}

	}

	/**
	 * This class represnets the surfaceview that handles the constant UI and
	 * animated UI
	 */
	class MySurfaceView implements Runnable {

		Thread thread = null; // Thread to make animation
		volatile boolean running = false; // Running state of the thread

		private Paint paint;

		// Time of the last accepted touch, used to ignore touches that come too quickly
		private long mTouchTimer = 0;

		private long mLastDraw = 0;

		public SurfaceView getSurfaceView() {
			return this.mSurfaceView;
		}

		private SurfaceView mSurfaceView;

		private int width, height, frameCounter, mCalibrationState;

		SurfaceHolder surfaceHolder;

		Random random;
		ArrayList<Point> points;

		public MySurfaceView(Context context, int screenWidth, int screenHeight) {

			this.width = screenWidth;
			this.height = screenHeight;

			this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);

			// Uses the activity's findViewById, so this object must be built after setContentView.
			this.mSurfaceView = ((SurfaceView) findViewById(R.id.surfaceViewCalibration));

			this.surfaceHolder = this.mSurfaceView.getHolder();

			this.random = new Random();

			this.points = new ArrayList<Point>();
			// Add calibration points to the list
			this.points.add(new Point(screenWidth / 10, screenHeight / 10));
			this.points.add(new Point(screenWidth * 9 / 10, screenHeight / 10));
			this.points.add(new Point(screenWidth * 9 / 10,
					screenHeight * 9 / 10));
			this.points.add(new Point(screenWidth / 10, screenHeight * 9 / 10));
			this.points.add(new Point(screenWidth / 10, screenHeight / 10));

			this.points.add(new Point(screenWidth / 2, screenHeight / 4));
			this.points.add(new Point(screenWidth / 2, screenHeight * 3 / 4));
			this.points.add(new Point(screenWidth * 9 / 10,
					screenHeight * 9 / 10));
			this.points.add(new Point(screenWidth * 9 / 10,
					screenHeight * 9 / 10));

			// Handle any touch on the surface
			this.mSurfaceView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// Only a finger lift counts, and only if at least 250 ms have passed since the
					// last accepted touch. This keeps one tap from advancing two states.
					if (event.getAction() == MotionEvent.ACTION_UP
							&& System.currentTimeMillis() - mTouchTimer > 250) {
						if (mOnTouchContinue) {
							mOnTouchContinue = false;
							mCalibrationState++;
							mTouchTimer = System.currentTimeMillis();
						}
					}
					return true;
				}
			});
		}

		/**
		 * This function handles the resume process by resuming the thread
		 */
		public void onResumeMySurfaceView() {
			running = true;
			thread = new Thread(this);
			thread.start();
		}

		/**
		 * This function handles the pause process by ending the thread
		 */
		public void onPauseMySurfaceView() {
			boolean retry = true;
			running = false;
			// Joining is retried after an interrupt so the thread has surely stopped touching the
			// surface before the pause completes.
			while (retry) {
				try {
					thread.join();
					retry = false;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void run() {
			// Animation loop
			while (running) {
				// Make sure we update at 25 fps
				while (System.currentTimeMillis() - mLastDraw < 40);
				// The surface is invalid before it is created and after it is destroyed. No frame
				// is drawn then and mLastDraw is not advanced.
				if (surfaceHolder.getSurface().isValid()) {
					Canvas canvas = surfaceHolder.lockCanvas();
					drawFrame(canvas);
					surfaceHolder.unlockCanvasAndPost(canvas);
					mLastDraw = System.currentTimeMillis();
				}
			}
		}

		/**
		 * This function draws on the surface view
		 * 
		 * @param canvas
		 *            The canvas to draw on
		 */
		private void drawFrame(Canvas canvas) {

			this.paint.setStyle(Paint.Style.FILL);
			this.paint.setStrokeWidth(2);
			this.paint.setTextSize(30);
			this.paint.setColor(getResources().getColor(R.color.text_color));
			this.paint.setTextAlign(Paint.Align.CENTER);

			// Reset the screen to black
			canvas.drawARGB(255, 0, 0, 0);

			// The different calibration states:
			if (mCalibrationState == 0) {
				// Informative Screen
				canvas.drawCircle(this.points.get(0).x, this.points.get(0).y,
						25, paint);
				canvas.drawText(getString(R.string.calibration_0_0),
						this.width / 2, this.height / 2 - 45, paint);
				canvas.drawText(getString(R.string.calibration_0_1),
						this.width / 2, this.height / 2 - 15, paint);
				canvas.drawText(getString(R.string.calibration_0_2),
						this.width / 2, this.height / 2 + 45, paint);
				canvas.drawText(getString(R.string.calibration_0_3),
						this.width / 2, this.height / 2 + 75, paint);
				// Arms the next touch on every frame of this screen.
				onTouchContinue();
			} else if (mCalibrationState < 7) {
				// step
				mOnTouchContinue = false;
				this.frameCounter++;
				// frameCounter/40.0 moves the dot along the leg, so each leg lasts about 41
				// frames, roughly 1.6 s.
				Point p = transition(points.get(mCalibrationState - 1),
						points.get(mCalibrationState), frameCounter / 40.0);
				paint.setColor(getResources().getColor(
						R.color.calibration_dot_color));
				canvas.drawCircle(p.x, p.y, 25, paint);
				paint.setColor(getResources().getColor(R.color.text_color));
				canvas.drawText(getString(R.string.calibration_1_0),
						this.width / 2, this.height / 2, paint);
				if (frameCounter > 40) {
					frameCounter = 0;
					mCalibrationState++;
				}
			} else if (mCalibrationState == 7) {
				// dilate
				paint.setColor(getResources()
						.getColor(R.color.eye_sclera_color));
				// The oval's vertical half-size is height/(13.5 - 3.5*f/60). It grows from
				// height/13.5 at f=0 to height/10 at f=60, where it matches the horizontal
				// half-size and becomes a circle. On a 1920 px tall screen that is about 142 to
				// 192 px.
				canvas.drawOval(
						new RectF(this.width * 3 / 10 - this.height / 10,
								(float) (this.height * 3 / 10 + this.height
										/ (13.5 - 3.5 * (frameCounter / 60.0))),
								this.width * 3 / 10 + this.height / 10,
								(float) (this.height * 3 / 10 - this.height
										/ (13.5 - 3.5 * (frameCounter / 60.0)))),
						paint);
				canvas.drawOval(
						new RectF(this.width * 7 / 10 - this.height / 10,
								(float) (this.height * 3 / 10 + this.height
										/ (13.5 - 3.5 * (frameCounter / 60.0))),
								this.width * 7 / 10 + this.height / 10,
								(float) (this.height * 3 / 10 - this.height
										/ (13.5 - 3.5 * (frameCounter / 60.0)))),
						paint);
				paint.setColor(getResources().getColor(R.color.eye_iris_color));
				canvas.drawCircle(this.width * 30 / 100,
						this.height * 30 / 100, this.height / 30, paint);
				canvas.drawCircle(this.width * 70 / 100,
						this.height * 30 / 100, this.height / 30, paint);
				paint.setColor(getResources()
						.getColor(R.color.eye_pupil_color));
				canvas.drawCircle(this.width * 30 / 100,
						this.height * 30 / 100, this.height / 60, paint);
				canvas.drawCircle(this.width * 70 / 100,
						this.height * 30 / 100, this.height / 60, paint);
				paint.setColor(getResources().getColor(R.color.text_color));
				canvas.drawText(getString(R.string.calibration_2_0),
						this.width / 2, this.height / 2 - 15, paint);
				canvas.drawText(getString(R.string.calibration_2_1),
						this.width / 2, this.height / 2 + 15, paint);
				// The opening animation loops every 61 frames until the user taps.
				this.frameCounter++;
				if (this.frameCounter > 60) {
					this.frameCounter = 0;
				}
				onTouchContinue();
			} else if (mCalibrationState == 8) {
				// blink
				mOnTouchContinue = false;
				paint.setColor(getResources()
						.getColor(R.color.eye_sclera_color));
				// frameCounter is not reset on the tap, so this state resumes the opening from
				// wherever state 7 left it. After frame 60 the eyes are full circles.
				if (frameCounter > 60) {
					canvas.drawOval(new RectF(this.width * 3 / 10
							- this.height / 10, this.height * 3 / 10
							+ this.height / 10, this.width * 3 / 10
							+ this.height / 10, this.height * 3 / 10
							- this.height / 10), paint);
					canvas.drawOval(new RectF(this.width * 7 / 10
							- this.height / 10, this.height * 3 / 10
							+ this.height / 10, this.width * 7 / 10
							+ this.height / 10, this.height * 3 / 10
							- this.height / 10), paint);
				} else {
					canvas.drawOval(
							new RectF(
									this.width * 3 / 10 - this.height / 10,
									(float) (this.height * 3 / 10 + this.height
											/ (13.5 - 3.5 * (frameCounter / 60.0))),
									this.width * 3 / 10 + this.height / 10,
									(float) (this.height * 3 / 10 - this.height
											/ (13.5 - 3.5 * (frameCounter / 60.0)))),
							paint);
					canvas.drawOval(
							new RectF(
									this.width * 7 / 10 - this.height / 10,
									(float) (this.height * 3 / 10 + this.height
											/ (13.5 - 3.5 * (frameCounter / 60.0))),
									this.width * 7 / 10 + this.height / 10,
									(float) (this.height * 3 / 10 - this.height
											/ (13.5 - 3.5 * (frameCounter / 60.0)))),
							paint);
				}
				paint.setColor(getResources().getColor(R.color.eye_iris_color));
				canvas.drawCircle(this.width * 30 / 100,
						this.height * 30 / 100, this.height / 30, paint);
				canvas.drawCircle(this.width * 70 / 100,
						this.height * 30 / 100, this.height / 30, paint);
				paint.setColor(getResources()
						.getColor(R.color.eye_pupil_color));
				canvas.drawCircle(this.width * 30 / 100,
						this.height * 30 / 100, this.height / 60, paint);
				canvas.drawCircle(this.width * 70 / 100,
						this.height * 30 / 100, this.height / 60, paint);
				paint.setColor(getResources().getColor(
						R.color.progress_bar_color));
				if (frameCounter > 50) {
					// The progress bar starts after frame 50 and fills (f-50)/100. It is 0.8 when
					// the picture is taken after frame 130 and 1.0 at frame 150.
					drawProgress(canvas, (frameCounter - 50) / (double) 100,
							this.height * 6 / 10, this.width * 3 / 10,
							this.width * 7 / 10);
				}
				this.frameCounter += 1;
				if (this.frameCounter > 130) {
					takeThePicture();
				}
				paint.setColor(getResources().getColor(R.color.text_color));
				if (this.frameCounter > 120) {
					paint.setTextSize(60);
					canvas.drawText(getString(R.string.calibration_2_4),
							this.width / 2, this.height / 2, paint);
					paint.setTextSize(30);
				} else if (this.frameCounter > 60) {
					paint.setTextSize(45);
					canvas.drawText(getString(R.string.calibration_2_3),
							this.width / 2, this.height / 2, paint);
					paint.setTextSize(30);
				} else {
					canvas.drawText(getString(R.string.calibration_2_2),
							this.width / 2, this.height / 2, paint);
				}
				// The activity finishes from the picture callback, so this state is normally
				// reached only if the capture is slow.
				if (this.frameCounter > 150) {
					mCalibrationState++;
					this.frameCounter = 0;
				}
			} else {
				// finished
				paint.setColor(getResources().getColor(R.color.text_color));
				canvas.drawText(getString(R.string.calibration_3_0),
						this.width / 2, this.height / 2 - 15, paint);
				canvas.drawText(getString(R.string.calibration_3_1),
						this.width / 2, this.height / 2 + 15, paint);
			}

		}

		/**
		 * Return the point between two points
		 * 
		 * @param a
		 *            Point a
		 * @param b
		 *            Point b
		 * @param prossantage
		 *            Between which point (0 is point a, 1 is point b)
		 * @return The point between a and b
		 */
		public Point transition(Point a, Point b, double prossantage) {
			// Linear interpolation, truncated to int. For a=(108,192), b=(972,192) and 0.5, the
			// result is (540,192).
			int x = (int) ((1 - prossantage) * a.x + b.x * prossantage);
			int y = (int) ((1 - prossantage) * a.y + b.y * prossantage);
			return new Point(x, y);
		}

		/**
		 * Draw a progress bar
		 * 
		 * @param c
		 *            The canvas to draw on
		 * @param prossantage
		 *            The procssentage to fill (a double between 0 and 1)
		 * @param height
		 *            The height of the progress bar
		 * @param left
		 *            The left most point of the progress bar
		 * @param right
		 *            The most right point of the progress bar
		 */
		public void drawProgress(Canvas c, double prossantage, int height,
				int left, int right) {
			// The fill sits 10 px above and below the centre line, inside the 15 px outline. Its
			// right edge is left + (right-5-left)*fraction. For left 324, right 756 and 0.5, that
			// is 537.5. The style is restored to FILL for later draws.
			c.drawRect(left + 5, height + 10,
					(float) (left + (right - 5 - left) * prossantage),
					height - 10, paint);
			paint.setStyle(Paint.Style.STROKE);
			c.drawRect(left, height + 15, right, height - 15, paint);
			paint.setStyle(Paint.Style.FILL);
		}
	}

}
