/*
 * Robolectric tests of the gallery screen. Each writes black JPEGs whose widths identify them, one
 * through a MediaStore row, into the save directory. The gallery is opened from the camera menu or
 * built directly. Checks cover thumbnails, which picture is shown, dragging, pinching and
 * double-tap reset through the image matrix, then share, delete and the way back to the camera.
 * Touch input goes through finger, which sends one event and lets 50 ms pass, so gestures have
 * real timing.
 */
package com.draronix.bigol.sensorcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore.Images.Media;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class GalleryActivityTest extends CameraHost {

	@Test
	public void imagesFromTheMenuShowMoveZoomShareDeleteAndReturn() throws Exception {
		// Field 3 moves the save directory to Pictures/Cam under external storage, the same folder
		// the MediaStore row's relative path names.
		saveOptions(3, Environment.getExternalStorageDirectory() + "/Pictures/Cam");
		CameraActivity cam = startCamera();
		ContentResolver resolver = cam.getContentResolver();
		ContentValues row = new ContentValues();
		row.put(Media.RELATIVE_PATH, "Pictures/Cam");
		row.put(Media.DISPLAY_NAME, "20240102_090000.jpg");
		// The row's DATA column gives the file path of the middle picture, so its deletion can
		// later be checked both on disk and in the media store.
		Uri media = resolver.insert(Media.EXTERNAL_CONTENT_URI, row);
		Cursor c = resolver.query(media, new String[] { Media.DATA }, null, null, null);
		c.moveToFirst();
		File[] f = { new File(saveDir(), "20240103_090000.jpg"), new File(c.getString(0)), new File(saveDir(), "20240101_090000.jpg") };
		c.close();
		for (int i = 0; i < 3; i++)
			jpeg(f[i], 400 + 80 * i);

		touch(cam.findViewById(R.id.menuButton));
		touch(ShadowDialog.getLatestDialog().findViewById(R.id.imageButtonImages));
		GalleryActivity g = next(cam, GalleryActivity.class);
		// The camera finished when the menu opened the gallery, so it is destroyed here as the
		// system would.
		controller.pause().stop().destroy();
		Gallery gallery = (Gallery) g.findViewById(R.id.galleryView);
		ImageView image = (ImageView) g.findViewById(R.id.imageViewMain);
		assertEquals(3, gallery.getCount());
		for (File file : f)
			assertTrue(new File(saveDir(), ".thumbs/" + file.getName()).isFile());
		idle(1000);
		// After 1 s the newest name, 20240103 with width 400, is shown first; item 1 then shows
		// the 480-wide picture.
		assertEquals(400, image.getDrawable().getIntrinsicWidth());
		gallery.performItemClick(null, 1, 1);
		idle(300);
		assertEquals(480, image.getDrawable().getIntrinsicWidth());
		// This fitted matrix is the base that the drag, the pinch and the double-tap reset are
		// measured against.
		Matrix fit = new Matrix(image.getImageMatrix());

		// A one-finger drag of 30 by 40 pixels must move the matrix by exactly that.
		finger(g, MotionEvent.ACTION_DOWN, 100, 300);
		finger(g, MotionEvent.ACTION_MOVE, 130, 340);
		finger(g, MotionEvent.ACTION_UP, 130, 340);
		Matrix expected = new Matrix(fit);
		expected.postTranslate(30, 40);
		assertEquals(expected, image.getImageMatrix());
		int[] origin = new int[2];
		image.getLocationInWindow(origin);
		assertTrue(origin[1] > 0); // below the action bar and the thumbnails
		// Fingers at 120 and 180 (60 apart, midpoint 150) spread to 90 and 210 (120 apart, same
		// midpoint): a 2x scale about that point in view coordinates. The later 2-pixel move of
		// the remaining finger adds no translation to the expected matrix.
		finger(g, MotionEvent.ACTION_DOWN, 120, 300);
		// Pointer index 1 is shifted into the action bits so the event is the second finger going
		// down.
		finger(g, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 120, 300, 180, 300);
		finger(g, MotionEvent.ACTION_MOVE, 90, 300, 210, 300);
		finger(g, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 90, 300, 210, 300);
		finger(g, MotionEvent.ACTION_MOVE, 92, 302);
		finger(g, MotionEvent.ACTION_UP, 92, 302);
		expected.postScale(2, 2, 150 - origin[0], 300 - origin[1]); // the picture point under the fingers stays there
		assertEquals(expected, image.getImageMatrix());
		// Two down and up pairs at one point, 50 ms apart, form a double tap that restores the
		// fitted matrix.
		for (int tap = 0; tap < 4; tap++)
			finger(g, tap % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 150, 300);
		assertEquals(fit, image.getImageMatrix());

		// Share starts a chooser whose EXTRA_INTENT is a SEND of the shown file's Uri.
		shadowOf(g).clickMenuItem(R.id.menushare);
		Intent send = shadowOf(g).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(f[1]), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// Delete removes the file and its media row, shows a toast, and leaves two items with the
		// 560-wide picture shown.
		shadowOf(g).clickMenuItem(R.id.menudelete);
		idle(300);
		assertFalse(f[1].exists());
		c = resolver.query(media, null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();
		assertEquals("Image Deleted.", ShadowToast.getTextOfLatestToast());
		assertEquals(2, gallery.getCount());
		assertEquals(560, image.getDrawable().getIntrinsicWidth());

		shadowOf(g).clickMenuItem(R.id.menucamera);
		assertTrue(g.isFinishing());
		nextCamera(g);
	}

	@Test
	public void emptyDirectoryShowsNoImagesAndBackReturns() {
		GalleryActivity g = Robolectric.buildActivity(GalleryActivity.class).setup().get();
		assertEquals("No images found.", ShadowToast.getTextOfLatestToast());
		idle(1000);
		// Back finishes the gallery, and nextCamera asserts that it started the camera.
		g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(g.isFinishing());
		nextCamera(g);
	}

	@Test
	public void leavingBeforeTheFirstImageShowsKeepsTheGallery() throws Exception {
		jpeg(new File(saveDir(), "20240101_090000.jpg"), 400);
		ActivityController<GalleryActivity> c = Robolectric.buildActivity(GalleryActivity.class).setup();
		// A pause and resume inside the first second must not stop the first picture from showing.
		c.pause(); // within the first second
		idle(1000);
		c.resume();
		assertEquals(400, ((ImageView) c.get().findViewById(R.id.imageViewMain)).getDrawable().getIntrinsicWidth());
	}

	/**
	 * Writes a black width-by-300 JPEG at quality 90, making any missing parent folders first.
	 */
	private static void jpeg(File file, int width) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(width, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	/** One touch event on the screen, 50 ms long; each pointer is an x, y pair. */
	private static void finger(GalleryActivity g, int action, float... xy) {
		// Each x, y pair becomes one pointer, with ids 0, 1 and so on in argument order.
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[p.length];
		for (int i = 0; i < p.length; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = xy[2 * i];
			c[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same, and the 50 ms idle afterwards spaces consecutive
		// events.
		g.dispatchTouchEvent(MotionEvent.obtain(now, now, action, p.length, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
		idle(50);
	}
}
