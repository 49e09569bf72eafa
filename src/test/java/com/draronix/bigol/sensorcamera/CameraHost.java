package com.draronix.bigol.sensorcamera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

/** Plays the phone's part around the app: starts screens, makes the preview surface, lets time pass. */
@RunWith(RobolectricTestRunner.class)
public abstract class CameraHost {

	/**
	 * A phone's camera: a picture needs the preview running, and stops it; the picture callback comes
	 * later on the main thread, with a real JPEG of the picture size.
	 */
	@Implements(Camera.class)
	public static class PhoneCamera extends ShadowCamera {
		static final List<Long> pictures = new ArrayList<>();
		static byte[] jpeg;
		@RealObject Camera phoneCamera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback callback) {
			if (!isPreviewing())
				throw new RuntimeException("takePicture failed");
			stopPreview();
			synchronized (pictures) {
				pictures.add(System.currentTimeMillis());
			}
			Camera.Size size = phoneCamera.getParameters().getPictureSize();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			new Handler(Looper.getMainLooper()).post(() -> callback.onPictureTaken(jpeg = out.toByteArray(), phoneCamera));
		}
	}
	ActivityController<? extends Activity> controller;
	CameraActivity camera;
	private boolean covered;

	@Before
	public void freshProcess() {
		CameraActivity.isCameraFinish = true;
		CameraActivity.activityDisplayed = false;
	}

	@After
	public void endProcess() {
		if (camera != null && !camera.isDestroyed()) {
			CameraActivity.activityDisplayed = true;
			controller.pause().stop().destroy();
		}
	}

	static String read(String name) {
		return new UserData().ReadSettings(RuntimeEnvironment.getApplication(), name);
	}

	static void save(String name, String data) {
		new UserData().WriteSettings(RuntimeEnvironment.getApplication(), name, data);
	}

	/** Options as OptionsActivity saves them, with the given fields changed (index, value, ...). */
	static void saveOptions(Object... fields) {
		String[] settings = read("camsettings.dat").split(",");
		for (int i = 0; i < fields.length; i += 2)
			settings[(Integer) fields[i]] = String.valueOf(fields[i + 1]);
		save("camsettings.dat", String.join(",", settings));
	}

	static String saveDir() {
		return read("camsettings.dat").split(",")[3];
	}

	CameraActivity startCamera() {
		return startCamera(new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class));
	}

	/** Starts the camera as the phone does: the activity, then its preview surface, then 800 ms. */
	CameraActivity startCamera(Intent intent) {
		ActivityController<CameraActivity> c = Robolectric.buildActivity(CameraActivity.class, intent).setup();
		controller = c;
		camera = c.get();
		surface();
		return camera;
	}

	/** The phone makes the preview's surface, then 800 ms pass. */
	private void surface() {
		CameraSetup preview = preview(camera);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, preview.getWidth(), preview.getHeight());
		}
		idle(800);
	}

	/** Starts the screen that an activity started last, as the system does. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
			throw new AssertionError("not started: " + type.getSimpleName() + ", but " + intent);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The screen that the camera started over it: the phone pauses the camera, and stops it too if the screen covers it all. */
	<T extends Activity> T over(Class<T> type) {
		controller.pause();
		T screen = next(camera, type);
		covered = !screen.getWindow().isFloating();
		if (covered)
			controller.stop();
		return screen;
	}

	/** Home: the camera is paused and stopped. */
	void home() {
		controller.pause().stop();
		covered = true;
	}

	/** That screen has finished, or the user comes back: the camera is in front again, with a new surface if it was stopped. */
	void back() {
		if (covered)
			controller.restart();
		controller.resume();
		if (covered)
			surface();
	}

	CameraActivity nextCamera(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(CameraActivity.class.getName()))
			throw new AssertionError("camera not started, but " + intent);
		return startCamera(intent);
	}

	static CameraSetup preview(CameraActivity activity) {
		return (CameraSetup) ((FrameLayout) activity.findViewById(R.id.previewFrame)).getChildAt(0);
	}

	static void idle(long millis) {
		ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	/** A finger down and up on the view. */
	static void touch(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** The dialog's buttons as the phone lays them out: inside the screen, with a width. */
	static void assertOnScreen(Dialog dialog, int... buttons) {
		idle(0);
		int[] at = new int[2];
		for (int id : buttons) {
			View button = dialog.findViewById(id);
			button.getLocationOnScreen(at);
			assertTrue(button.getWidth() > 0 && at[0] >= 0 && at[1] >= 0 && at[0] + button.getWidth() <= CameraActivity.screenWidth
					&& at[1] + button.getHeight() <= CameraActivity.screenHeight);
		}
	}
}
