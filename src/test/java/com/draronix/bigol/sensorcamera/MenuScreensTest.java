/*
 * Robolectric tests of the camera's menu dialog and the screens it opens: options, sensors,
 * gallery, help and composition. The helpers chain in a fixed order. menu touches the camera's
 * menu button, then a button in the dialog. open checks that the camera is finishing, destroys it
 * through the controller, and builds the screen from the intent the camera started. After a screen
 * returns, nextCamera starts a fresh camera from that screen's intent, which rereads the saved
 * settings. The sensors screen runs a sound thread, so leave pauses it and waits until that thread
 * has ended.
 */
package com.draronix.bigol.sensorcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

public class MenuScreensTest extends CameraHost {

	@Test
	public void menuButtonAndKeyOpenTheMenuWhoseButtonsOpenTheScreensAndAbout() throws Exception {
		startCamera();
		// The menu's own menu button closes the dialog again.
		assertFalse(menu(R.id.imageButtonMenu).isShowing());
		// The menu key opens the same dialog from the camera, and a second menu key on the dialog
		// closes it.
		key(camera, KeyEvent.KEYCODE_MENU);
		Dialog menu = ShadowDialog.getLatestDialog();
		assertTrue(menu instanceof MenuDialog && menu.isShowing());
		assertOnScreen(menu, R.id.imageButtonOptions, R.id.imageButtonSensors, R.id.imageButtonImages, R.id.imageButtonGuide,
				R.id.imageButtonAbout, R.id.imageButtonMenu);
		key(menu, KeyEvent.KEYCODE_MENU);
		assertFalse(menu.isShowing());
		// About is opened twice, closed once by a touch on its view and once by back; its text
		// must be the app name followed by the version.
		for (int i = 0; i < 2; i++) {
			assertFalse(menu(R.id.imageButtonAbout).isShowing());
			Dialog about = ShadowDialog.getLatestDialog();
			assertTrue(about instanceof AboutDialog && about.isShowing());
			View view = about.getWindow().getDecorView();
			assertEquals(string(R.string.app_name) + string(R.string.version), text(view));
			if (i == 0)
				touch(view);
			else
				key(about, KeyEvent.KEYCODE_BACK);
			assertFalse(about.isShowing());
		}
		assertFalse(camera.isFinishing());

		int[] buttons = { R.id.imageButtonOptions, R.id.imageButtonSensors, R.id.imageButtonImages, R.id.imageButtonGuide };
		Class<?>[] screens = { OptionsActivity.class, SensorsActivity.class, GalleryActivity.class, HelpActivity.class };
		// Each open destroys the camera, so rounds after the first start a new one; the sensors
		// screen is left with leave so its sound thread has ended before the next round.
		for (int i = 0; i < 4; i++) {
			if (i > 0)
				startCamera();
			Activity screen = open(buttons[i], screens[i].asSubclass(Activity.class));
			if (i == 1)
				leave(screen);
		}
	}

	@Test
	public void optionsShowTheSavedOptionsAndBackSavesThemForTheCamera() {
		// Field 8 off hides the camera's grid, so the options screen's grid toggle starts
		// unchecked.
		saveOptions(8, false);
		startCamera();
		assertEquals(View.INVISIBLE, camera.findViewById(R.id.imageViewGrid).getVisibility());
		OptionsActivity options = open(R.id.imageButtonOptions, OptionsActivity.class);
		Spinner sizes = (Spinner) options.findViewById(R.id.spinnerResolution);
		String list = "";
		for (int i = 0; i < sizes.getCount(); i++)
			list += sizes.getItemAtPosition(i) + ",";
		assertEquals("320x240,640x480,800x600,", list);
		assertEquals("640x480", sizes.getSelectedItem());
		EditText dir = (EditText) options.findViewById(R.id.editTextSaveDir);
		assertEquals(saveDir(), dir.getText().toString());
		TextView quality = (TextView) options.findViewById(R.id.TextViewJpgQuality);
		assertEquals("JPEG Quality (90)", quality.getText().toString());
		ToggleButton grid = (ToggleButton) options.findViewById(R.id.ToggleButtonGrid);
		assertFalse(grid.isChecked());

		// The composition preset turns the grid toggle on and says so in a toast.
		shadowOf(options).clickMenuItem(R.id.menucompose);
		assertTrue(grid.isChecked());
		assertEquals("Composition preset selected.", ShadowToast.getTextOfLatestToast());

		SeekBar bar = (SeekBar) options.findViewById(R.id.seekBarJpegQuality);
		// At 75 the label reads 75; a touch near the bar's left edge moves it to 0, which the
		// label shows as quality 1.
		bar.setProgress(75);
		assertEquals("JPEG Quality (75)", quality.getText().toString());
		touch(bar);
		assertEquals(0, bar.getProgress());
		assertEquals("JPEG Quality (1)", quality.getText().toString());

		// Each of the three link buttons starts a VIEW intent with an http, https or market
		// address.
		for (int id : new int[] { R.id.buttonFacebook, R.id.buttonTwitter, R.id.buttonRating }) {
			options.findViewById(id).performClick();
			Intent link = shadowOf(options).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, link.getAction());
			assertTrue(link.getDataString(), link.getDataString().matches("(https?|market)://.+"));
		}

		String spy = Environment.getExternalStorageDirectory() + "/Spy";
		dir.setText(spy);
		// Back writes the full settings line: field 3 holds the typed directory and field 8 the
		// grid, now true.
		key(options, KeyEvent.KEYCODE_BACK);
		assertEquals("INIT,2,640x480," + spy + ",1,true,false,0,true,true,2,true,false,false,640x480,0,0,true,0,0,0,0,0,false,0,0,0,0,0,0,0,0,0,0,END",
				read("camsettings.dat"));
		// The camera restarted from the options screen's intent shows the grid, uses JPEG quality
		// 1 and saves its picture into the new directory.
		nextCamera(options);
		assertEquals(View.VISIBLE, camera.findViewById(R.id.imageViewGrid).getVisibility());
		assertEquals(1, preview(camera).camera.getParameters().getJpegQuality());
		camera.findViewById(R.id.buttonClick).performClick();
		String[] pictures = new File(spy).list();
		assertEquals(1, pictures.length);
		assertTrue(pictures[0].matches("\\d{8}_\\d{6}\\.jpg"));
	}

	@Test
	public void sensorsShowLiveReadingsAndBackSavesTheTimerForTheCamera() throws Exception {
		startCamera();
		camera.findViewById(R.id.buttonTimer).performClick();
		assertEquals("Timer settings are off.", ShadowToast.getTextOfLatestToast());
		// The light sensor is added to the manager before the sensors screen opens, so the screen
		// can register for it.
		Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		shadowOf(light).setName("Light");
		SensorManager manager = camera.getSystemService(SensorManager.class);
		shadowOf(manager).addSensor(light);
		// Every audio read fills the buffer with the constant 1000, which the screen reports as
		// 60.0 dB.
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				Arrays.fill(buffer, offset, offset + size, (short) 1000);
				return size;
			}
		});
		SensorsActivity sensors = open(R.id.imageButtonSensors, SensorsActivity.class);
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] { 250 }).setTimestamp(1).build());
		assertEquals("Light Sensor ( 250.0 lux )", ((TextView) sensors.findViewById(R.id.TextViewLightSensor)).getText().toString());
		assertEquals("Sound Level ( 60.0 dB )", soundLevel(sensors));

		// The self-timer menu item selects 5 sec, and back then saves it to sensorsettings.dat.
		shadowOf(sensors).clickMenuItem(R.id.menuselftimer);
		assertEquals("5 sec", ((Spinner) sensors.findViewById(R.id.spinnerSelfTimer)).getSelectedItem());
		key(sensors, KeyEvent.KEYCODE_BACK);
		leave(sensors);
		assertTrue(read("sensorsettings.dat").startsWith("SENSOR,5,Off,5,Off,Off,Off,0,0,"));
		// The new camera reads the saved timer, so the timer button now says Self Timer, while
		// sensor settings stay off.
		nextCamera(sensors);
		camera.findViewById(R.id.buttonTimer).performClick();
		assertEquals("Self Timer", ShadowToast.getTextOfLatestToast());
		camera.findViewById(R.id.buttonSensors).performClick();
		assertEquals("Sensor settings are off.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void helpShowsItsTextOpensCompositionAndBothReturnToTheCamera() {
		startCamera();
		// The first round leaves help with back; the second opens composition, which finishes
		// help, and back from composition starts the camera.
		for (int i = 0; i < 2; i++) {
			HelpActivity help = open(R.id.imageButtonGuide, HelpActivity.class);
			assertEquals(string(R.string.help_text), text(shadowOf(help).getContentView()));
			if (i == 0) {
				key(help, KeyEvent.KEYCODE_BACK);
				nextCamera(help);
			} else {
				shadowOf(help).clickMenuItem(R.id.menucomposition);
				assertTrue(help.isFinishing());
				CompositionActivity composition = next(help, CompositionActivity.class);
				assertEquals(string(R.string.composition_text), text(shadowOf(composition).getContentView()));
				key(composition, KeyEvent.KEYCODE_BACK);
				assertTrue(composition.isFinishing());
				nextCamera(composition);
			}
		}
	}

	/** A touch on the camera's menu button, then on one of the menu's buttons. */
	private Dialog menu(int button) {
		touch(camera.findViewById(R.id.menuButton));
		Dialog menu = ShadowDialog.getLatestDialog();
		assertTrue(menu instanceof MenuDialog && menu.isShowing());
		touch(menu.findViewById(button));
		return menu;
	}

	/** A menu button that leaves the camera: the system ends the finished camera and starts the screen. */
	private <T extends Activity> T open(int button, Class<T> type) {
		Dialog menu = menu(button);
		assertTrue(camera.isFinishing() && !menu.isShowing());
		// Destroying the finished camera before the next screen is built also keeps endProcess
		// from closing it a second time.
		controller.pause().stop().destroy();
		return next(camera, type);
	}

	/** The sound thread's reading: it reads, then sleeps 300 ms. */
	private static String soundLevel(Activity sensors) throws InterruptedException {
		TextView sound = (TextView) sensors.findViewById(R.id.TextViewSoundLevel);
		// Polls up to 40 times, 50 ms apart (about 2 s), running main-looper tasks in between so
		// the thread's updates reach the view.
		for (int i = 0; i < 40 && !sound.getText().toString().contains("dB"); i++) {
			Thread.sleep(50);
			idle(0);
		}
		return sound.getText().toString();
	}

	/** The system pauses the sensors screen when it is left; its sound thread then ends. */
	private static void leave(Activity sensors) throws InterruptedException {
		soundLevel(sensors);
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(sensors);
		// 400 ms is longer than the thread's 300 ms sleep, so the thread wakes, sees the pause and
		// ends before the test goes on.
		Thread.sleep(400);
	}

	/** A key pressed and released, once the screen is drawn. */
	private static void key(Window.Callback target, int code) {
		// Pending main-looper work runs first, so the target's views are laid out before the key
		// arrives.
		idle(0);
		target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/**
	 * Joins the text of every TextView depth first in child order; other leaf views add nothing.
	 */
	private static String text(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText().toString();
		String text = "";
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				text += text(((ViewGroup) view).getChildAt(i));
		return text;
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
