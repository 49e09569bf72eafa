/*
 * Drives the camera screen's automatic capture modes under Robolectric, with the PhoneCamera
 * shadow from CameraHost recording the pictures taken. Each test first writes a sensor record,
 * which also empties the picture list. It then starts the camera, arms a mode with its buttons,
 * and feeds clock time, sensor events, audio samples or orientation until it checks how many
 * pictures were taken.
 */
package com.draronix.bigol.sensorcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.OrientationEventListener;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@Config(shadows = CameraHost.PhoneCamera.class)
public class AutoCaptureTest extends CameraHost {

	static int pictures() {
		// Synchronized on the list because the app's own threads can add pictures while the test
		// reads it.
		synchronized (PhoneCamera.pictures) {
			return PhoneCamera.pictures.size();
		}
	}

	/** sensorsettings.dat as SensorsActivity saves it: self, interval, duration, light, sound, angle, base, off. */
	static void sensors(String... fields) {
		PhoneCamera.pictures.clear();
		// The eight given fields are padded with thirteen zeros and END; clearing first makes
		// every count start from zero.
		save("sensorsettings.dat", "SENSOR," + String.join(",", fields) + ",0,0,0,0,0,0,0,0,0,0,0,0,0,END");
	}

	/** Lets real time pass for the app's own threads while the main looper keeps up. */
	static void waitFor(long millis, int pictures) throws InterruptedException {
		// Stops as soon as the count is reached or the time runs out, without asserting; each pass
		// sleeps 50 ms of real time and idles 50 ms.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end && pictures() < pictures;) {
			Thread.sleep(50);
			idle(50);
		}
	}

	@Test
	public void selfTimerTakesThePictureAfterItsSeconds() {
		sensors("2", "Off", "5", "Off", "Off", "Off", "0", "0");
		CameraActivity activity = startCamera();
		// One press of the timer button arms the self timer; the time-lapse test presses it twice.
		activity.findViewById(R.id.buttonTimer).performClick();
		activity.findViewById(R.id.buttonClick).performClick();
		// At 1900 ms of the two-second timer, nothing yet; the extra 100 ms reaches 2000 and the
		// picture.
		idle(1900);
		assertEquals(0, pictures());
		idle(100);
		assertEquals(1, pictures());
		idle(2000);
		activity.findViewById(R.id.buttonClick).performClick();
		home(); // before the timer ends
		// The timer's end passes while the app is away, and coming back shows no picture from it.
		idle(2000);
		back();
		assertEquals(1, pictures());
		activity.findViewById(R.id.buttonClick).performClick(); // back with the timer off
		assertEquals(2, pictures());
	}

	@Test
	public void timeLapseTakesAPictureEachIntervalUntilTheShutterStopsIt() throws Exception {
		sensors("Off", "2", "5", "Off", "Off", "Off", "0", "0");
		CameraActivity activity = startCamera();
		activity.findViewById(R.id.buttonTimer).performClick();
		activity.findViewById(R.id.buttonTimer).performClick();
		activity.findViewById(R.id.buttonClick).performClick();
		// Three pictures at a two-second interval; first to third spans two intervals, 4000 ms,
		// checked with 100 ms of slack.
		waitFor(10000, 3);
		assertEquals(3, pictures());
		assertTrue(PhoneCamera.pictures.get(2) - PhoneCamera.pictures.get(0) >= 3900);
		waitFor(200, 4);
		activity.findViewById(R.id.buttonClick).performClick();
		// Waits longer than one interval after the shutter to show no further picture comes; the
		// folder count shows each picture was also saved.
		waitFor(2500, 4);
		assertEquals(3, pictures());
		assertEquals(3, new java.io.File(saveDir()).listFiles().length);
	}

	@Test
	public void lightTriggerOneShotFiresAtTheThresholdAndDisarms() {
		Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(manager).addSensor(light);
		sensors("Off", "Off", "5", "160", "Off", "Off", "0", "0");
		CameraActivity activity = startCamera();
		activity.findViewById(R.id.buttonSensors).performClick();
		// With the threshold at 160, a reading of 100 takes nothing, 200 fires, and 300 adds
		// nothing because the one-shot trigger has disarmed.
		for (float lux : new float[] { 100, 200, 300 }) {
			shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] { lux }).build());
			idle(10);
			assertEquals(lux < 160 ? 0 : 1, pictures());
			idle(3000);
		}
		home();
		// Leaving the app unregisters the sensor listener; pressing the sensors button again after
		// returning re-arms the trigger.
		assertTrue(shadowOf(manager).getListeners().isEmpty());
		back();
		activity.findViewById(R.id.buttonSensors).performClick();
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] { 300 }).build());
		assertEquals(2, pictures());
	}

	@Test
	public void soundTriggerIgnoresSilenceAndFiresOnLoudSound() throws Exception {
		short[] level = { 0 };
		int[] reads = { 0 };
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				reads[0]++;
				// Every sample read carries the current level, so the test switches from silence
				// to loud just by changing level[0].
				Arrays.fill(buffer, offset, offset + size, level[0]);
				return size;
			}
		});
		sensors("Off", "Off", "5", "Off", "40", "Off", "0", "0");
		CameraActivity activity = startCamera();
		activity.findViewById(R.id.buttonSensors).performClick();
		waitFor(1500, 1);
		assertTrue(reads[0] >= 2);
		assertEquals(0, pictures());
		// All-zero samples show as -Infinity dB, since the logarithm of zero amplitude is negative
		// infinity.
		assertEquals("-Infinity dB", ((TextView) activity.findViewById(R.id.textViewAudioSense)).getText().toString());
		level[0] = 3000;
		waitFor(3000, 1);
		assertEquals(1, pictures());
	}

	@Test
	public void angleTriggerFiresWhenTheOrientationMeetsIt() {
		sensors("Off", "Off", "5", "Off", "Off", "0", "1", "0");
		CameraActivity activity = startCamera();
		activity.findViewById(R.id.buttonSensors).performClick();
		OrientationEventListener orientation = ReflectionHelpers.getField(activity, "orientationListener");
		// Calls the activity's listener directly, taken by reflection; 30 degrees misses the angle
		// of 0, and 0 meets it.
		orientation.onOrientationChanged(30);
		idle(10);
		assertEquals(0, pictures());
		orientation.onOrientationChanged(0);
		idle(10);
		assertEquals(1, pictures());
	}

	@Test
	public void geotagPutsTheKnownPositionInTheCaptureParameters() {
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(48.85);
		here.setLongitude(2.35);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		sensors("Off", "Off", "5", "Off", "Off", "Off", "0", "0");
		// Index 17 of camsettings.dat is the geotag option, as CameraSetup reads it.
		saveOptions(17, true);
		CameraActivity activity = startCamera();
		activity.findViewById(R.id.buttonClick).performClick();
		Camera.Parameters parameters = preview(activity).camera.getParameters();
		assertEquals("48.85", parameters.get("gps-latitude"));
		assertEquals("2.35", parameters.get("gps-longitude"));
	}
}
