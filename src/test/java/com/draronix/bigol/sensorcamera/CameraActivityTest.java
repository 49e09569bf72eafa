/*
 * Robolectric tests of the camera screen. Each test starts CameraActivity through
 * CameraHost.startCamera, which builds the activity, feeds the preview view its surface callbacks
 * and lets 800 ms pass. The test then drives the activity with clicks, touches, key events and the
 * shadow camera's callbacks. It checks views, camera parameters, the files in the save directory
 * and the ringer mode. Options are written with saveOptions before startCamera, because they are
 * read back through the settings file when the activity starts.
 */
package com.draronix.bigol.sensorcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

public class CameraActivityTest extends CameraHost {

	/**
	 * Reads, through the Robolectric shadow, the resource id the view's drawable was built from;
	 * the guide tests use it to tell which guide picture is on screen.
	 */
	static int shownResource(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/**
	 * True only if the view's filter equals a SRC_ATOP filter of exactly this color; a view with
	 * no filter gives false.
	 */
	static boolean tinted(ImageView view, int color) {
		return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP).equals(view.getColorFilter());
	}

	@Test
	public void startShowsTheCameraScreenAndRunsThePreview() {
		CameraActivity activity = startCamera();
		CameraSetup preview = preview(activity);
		assertNotNull(preview.camera);
		assertTrue(shadowOf(preview.camera).isPreviewing());
		// The camera draws on the fake holder of the same preview view whose callbacks startCamera
		// fired, so the preview is wired to the shown surface.
		assertEquals(shadowOf(preview).getFakeSurfaceHolder(), shadowOf(preview.camera).getPreviewDisplay());
		for (int id : new int[] { R.id.buttonClick, R.id.buttonFlash, R.id.buttonSensors, R.id.buttonTimer, R.id.buttonDispScreen, R.id.menuButton })
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
	}

	@Test
	public void shutterSavesADatedJpegAndIsReadyAfterTheReview() {
		saveOptions(5, false); // shutter sound off: the ringer is silenced for each picture
		CameraActivity activity = startCamera();
		AudioManager audio = activity.getSystemService(AudioManager.class);
		// Vibrate differs from both the silent mode used for the picture and a normal default, so
		// the later checks can tell that the old mode was put back.
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		activity.findViewById(R.id.buttonClick).performClick();
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		File[] files = new File(saveDir()).listFiles();
		assertEquals(1, files.length);
		// The name must be eight digits, an underscore, six digits and .jpg, as in
		// 20240102_090000.jpg; the name itself is the failure message.
		assertTrue(files[0].getName(), files[0].getName().matches("\\d{8}_\\d{6}\\.jpg"));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files[0].getPath()));
		// For 2000 ms after the picture the camera is still in its review and not ready; only
		// after that does the flag turn true and the ringer return to vibrate.
		assertFalse(CameraActivity.isCameraFinish);
		idle(2000);
		assertTrue(CameraActivity.isCameraFinish);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		// A second picture, then the activity is paused and stopped during the review: the ringer
		// must still be restored once the 2 s pass.
		activity.findViewById(R.id.buttonClick).performClick();
		home(); // during the review
		idle(2000);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		// Because home marked the camera as covered, back restarts and resumes it and makes a new
		// surface, after which the preview must run again.
		back();
		assertTrue(CameraActivity.isCameraFinish);
		assertTrue(shadowOf(preview(activity).camera).isPreviewing());
	}

	@Test
	public void tapFocusesAndTheBoxShowsTheResult() {
		CameraActivity activity = startCamera();
		Camera camera = preview(activity).camera;
		// The autofocus request made at start is answered with success, which tints the focus box
		// green.
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		ImageView box = (ImageView) activity.findViewById(R.id.imageViewCenterFocus);
		assertTrue(tinted(box, Color.GREEN));
		// A tap on the preview clears the tint, and a failed focus then tints the box red.
		activity.findViewById(R.id.previewFrame).performClick();
		assertNull(box.getColorFilter());
		shadowOf(camera).invokeAutoFocusCallback(false, camera);
		assertTrue(tinted(box, Color.RED));
	}

	@Test
	public void flashButtonCyclesOnAutoOff() {
		CameraActivity activity = startCamera();
		View flash = activity.findViewById(R.id.buttonFlash);
		// Starting from the default mode, three clicks must give on, auto and off in that order,
		// each read back from the camera's parameters.
		for (String mode : new String[] { Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_OFF }) {
			flash.performClick();
			assertEquals(mode, preview(activity).camera.getParameters().getFlashMode());
		}
	}

	@Test
	public void screenButtonBlanksAfterFiveSecondsAndBackTurnsItOn() {
		CameraActivity activity = startCamera();
		View blank = activity.findViewById(R.id.imageViewBlank);
		activity.findViewById(R.id.buttonDispScreen).performClick();
		// At 4900 ms the blank cover is still hidden; it shows at 5000 ms, and the window
		// brightness drops to 0.01.
		idle(4900);
		assertEquals(View.INVISIBLE, blank.getVisibility());
		idle(100);
		assertEquals(View.VISIBLE, blank.getVisibility());
		assertEquals(0.01f, activity.getWindow().getAttributes().screenBrightness, 0);
		// Back goes straight to onKeyDown; it hides the cover and sets the brightness to 0.30.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.INVISIBLE, blank.getVisibility());
		assertEquals(0.30f, activity.getWindow().getAttributes().screenBrightness, 0);
	}

	@Test
	public void overlaysFollowTheOptionsAndArrowsCycleTheGuides() {
		// Fields 8 and 9 turn on the grid and horizon overlays, and field 10 picks guide 1, which
		// is shown as golden_sections.
		saveOptions(8, true, 9, true, 10, 1);
		CameraActivity activity = startCamera();
		ImageView guides = (ImageView) activity.findViewById(R.id.imageViewGuides);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imageViewGrid).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imageViewHorizon).getVisibility());
		assertEquals(R.drawable.golden_sections, shownResource(guides));
		ImageView horizon = (ImageView) activity.findViewById(R.id.imageViewHorizon);
		// The listener is taken from the activity's private field by that exact name, so the field
		// must keep it.
		OrientationEventListener orientation = ReflectionHelpers.getField(activity, "orientationListener");
		// At 0 degrees the horizon line is tinted green; at 10 degrees it has no filter.
		orientation.onOrientationChanged(0);
		assertTrue(tinted(horizon, Color.GREEN));
		orientation.onOrientationChanged(10);
		assertNull(horizon.getColorFilter());
		// From golden_sections, one left gives faceproportion, and three rights from there give
		// golden_spiral; these buttons are driven with touch events, not performClick.
		touch(activity.findViewById(R.id.buttonLeft));
		assertEquals(R.drawable.faceproportion, shownResource(guides));
		touch(activity.findViewById(R.id.buttonRight));
		touch(activity.findViewById(R.id.buttonRight));
		touch(activity.findViewById(R.id.buttonRight));
		assertEquals(R.drawable.golden_spiral, shownResource(guides));
		// The rotate button is visible for the spiral guide, and a touch on it swaps the spiral
		// for golden_spiral_n.
		View rotate = activity.findViewById(R.id.buttonRotateGuide);
		assertEquals(View.VISIBLE, rotate.getVisibility());
		touch(rotate);
		assertEquals(R.drawable.golden_spiral_n, shownResource(guides));
	}

	@Test
	public void brightnessLevelOneBlanksTheScreenAndBlocksTheShutter() {
		// Brightness level 1 in field 7 starts the screen at 0.01 brightness, and the shutter then
		// writes no file.
		saveOptions(7, 1);
		CameraActivity activity = startCamera();
		assertEquals(0.01f, activity.getWindow().getAttributes().screenBrightness, 0);
		activity.findViewById(R.id.buttonClick).performClick();
		assertEquals(0, new File(saveDir()).listFiles().length);
	}

	@Test
	public void captureForAnotherAppWritesToItsUriAndOffersRetake() throws Exception {
		// The capture intent names a file Uri in the cache directory, as another app would pass
		// it.
		File output = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).setClass(RuntimeEnvironment.getApplication(), CameraActivity.class)
				.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
		CameraActivity activity = startCamera(intent);
		// In capture mode the menu is hidden and the screen, timer and sensor buttons take no
		// clicks.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.menuButton).getVisibility());
		for (int id : new int[] { R.id.buttonDispScreen, R.id.buttonTimer, R.id.buttonSensors })
			assertFalse(activity.findViewById(id).isClickable());
		// The picture goes to the caller's Uri, and the save directory stays empty.
		activity.findViewById(R.id.buttonClick).performClick();
		assertTrue(output.exists());
		assertEquals(0, new File(saveDir()).listFiles().length);
		// After the shot an OkCancelDialog shows, and its capture and ok buttons must lie inside
		// the screen.
		Dialog bar = ShadowDialog.getLatestDialog();
		assertTrue(bar instanceof OkCancelDialog && bar.isShowing());
		assertOnScreen(bar, R.id.imageButtonCapture, R.id.imageButtonOk);
		// Touching capture, the retake button, closes the dialog and puts the camera back into a
		// running preview.
		touch(bar.findViewById(R.id.imageButtonCapture));
		assertFalse(bar.isShowing());
		assertTrue(CameraActivity.isCameraFinish);
		assertTrue(shadowOf(preview(activity).camera).isPreviewing());
	}
}
