/*
 * Shows and saves the camera trigger settings (self timer, time-lapse interval and duration,
 * light, sound and angle triggers, base orientation and a camera-off toggle), while showing live
 * light-sensor lux and a microphone level estimate. onCreate binds the views, sets up ads, starts
 * sensing and loads the saved settings. onResume and onPause start and stop a light listener and a
 * background audio thread; stopAllSensors shares the recorder field and the running flag with that
 * thread. The Back key saves the spinners as one comma-separated line and opens CameraActivity.
 * Menu items apply fixed presets by spinner position.
 */
package com.draronix.bigol.sensorcamera;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.math.BigDecimal;
import java.util.List;

public class SensorsActivity extends SherlockActivity {

	/**
	 *	Sensors 
	 *		Self timer
	 *		Time lapse caption, interval
	 *		Time lapse caption setpoint
	 *		Light trigger
	 *		Sound trigger
	 *		Angle trigger (Accelerometer)
	 *
	 *  Angle trigger base
	 *  Turn off camera
	 *  Set camera orientation
	 */
	
	private TextView TextViewLightSensor, TextViewSoundLevel; 
	private Spinner spinnerSelfTimer, spinnerTimeInterval, spinnerDuration,
			spinnerLightTrigger, spinnerSoundTrigger, spinnerAngleTrigger, spinnerBaseOrientation;
	private ToggleButton toggleButtonOffCamera;
	private SensorEventListener sensorlistener;
	/**
	 * Holds the values array from the most recent light event; the listener replaces it on each
	 * event.
	 */
	private float[] lightQuantity;
	private Sensor lightSensor;
	private SensorManager sensorManager;
	private AdMob mAdvertisement, mAdvertInterstitial;
	////////////////////////////////////////////////////////////////////////////////////////////
	private static final int FREQUENCY = 44100;
	/**
	 * The recorder uses mono 16-bit PCM at 44100 Hz, so each sample is read into one short.
	 */
	private static final int CHANNEL = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * Volatile because the audio worker thread reads it; after startAudioSensor it holds the
	 * number of shorts read per pass.
	 */
	private volatile int bufferSize = 0;
	/**
	 * The worker thread compares its own recorder with this field and stops looping once it is
	 * nulled or replaced.
	 */
	volatile AudioRecord mRecordInstance = null;
	private volatile boolean isMicRunning = false;
	/**
	 * Built during field initialisation on the main thread, so handleMessage runs there; msg.obj
	 * is the boxed dB double from the worker.
	 */
	public Handler audioHandler = new Handler() {
		public void handleMessage(Message msg) {
			TextViewSoundLevel.setText("Sound Level ( "+msg.obj+" dB )");
		}
	};
	////////////////////////////////////////////////////////////////////////////////////////////
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);		 
		setContentView(R.layout.sensors);
		//Sensor Informations
		TextViewLightSensor = (TextView) findViewById(R.id.TextViewLightSensor);
		TextViewSoundLevel = (TextView) findViewById(R.id.TextViewSoundLevel);		
		//SpinerSensors
		spinnerSelfTimer = (Spinner) findViewById(R.id.spinnerSelfTimer);
		spinnerTimeInterval = (Spinner) findViewById(R.id.spinnerTimeInterval);
		spinnerDuration = (Spinner) findViewById(R.id.spinnerDuration);
		spinnerLightTrigger = (Spinner) findViewById(R.id.spinnerLightTrigger);
		spinnerSoundTrigger = (Spinner) findViewById(R.id.spinnerSoundTrigger);
		spinnerAngleTrigger = (Spinner) findViewById(R.id.spinnerAngleTrigger);
		spinnerBaseOrientation = (Spinner) findViewById(R.id.spinnerBaseOrientation);
		//Toggle button
		toggleButtonOffCamera = (ToggleButton) findViewById(R.id.toggleButtonOffCamera);
		// Ads
		this.mAdvertisement = new AdMob(SensorsActivity.this,
				R.id.game_ad, true);
		this.mAdvertInterstitial = new AdMob(SensorsActivity.this,
				R.id.game_ad, false);
		this.mAdvertInterstitial.initInterstitialAds();
		showAd();
		//Initialize Sensor
		this.runOnUiThread(new Runnable() {
			public void run() {
				InitializeSensors();
			}
		});
		//Load old/current settings
		LoadSettings();
	}	
	// Back Button Pressed
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Shows the interstitial, saves the spinners and hides the banner before leaving, so the
		// settings are written while the views still exist.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Save Settings
			showInterstAd();
			SaveSettings();
			hideAd();
			Intent cameraIntent = new Intent(this, CameraActivity.class);
			startActivity(cameraIntent);
			this.finish();		
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	//Menu
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.sensormenu, menu);
		return true;		
	}
	//Menu Action	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Presets pass spinner positions, not values; by the mappings in LoadSettings, self timer
		// position 2 is "5", time-lapse positions 2 and 2 are interval "5" and duration "20",
		// light position 8 is "5400" and sound position 5 is "80".
		switch (item.getItemId()) { 	        
	        case R.id.menuquit:
	            finish();
	            // System.exit ends the process after finish, so control never reaches the next
	            // case.
	            System.exit(0);
	        case R.id.menudefault:
	        	presetGroup(0, 0, 0, false, 0, 0);
				Toast.makeText(SensorsActivity.this ,"Sensors disabled", Toast.LENGTH_LONG).show();
				break;
			case R.id.menuselftimer:
	        	presetGroup(2, 0, 0, false, 0, 0);
				Toast.makeText(SensorsActivity.this ,"Self timer 5sec", Toast.LENGTH_LONG).show();
				break;
			case R.id.menutimelapse:
	        	presetGroup(0, 2, 2, true, 0, 0);
				Toast.makeText(SensorsActivity.this ,"Time lapse 5sec for 20min", Toast.LENGTH_LONG).show();
				break;
			case R.id.menulight:
	        	presetGroup(0, 0, 0, false, 8, 0);
				Toast.makeText(SensorsActivity.this ,"Light trigger preset", Toast.LENGTH_LONG).show();
				break;
			case R.id.menusound:
	        	presetGroup(0, 0, 0, false, 0, 5);
				Toast.makeText(SensorsActivity.this ,"Sound trigger preset", Toast.LENGTH_LONG).show();
				break;
	        default:
	        	result = super.onOptionsItemSelected(item);      
			
	    } 
		return result;
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		// Releases the light listener and the microphone while the activity is not in front.
		this.stopAllSensors();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Restarts sensing after stopAllSensors has cleared the sensor fields.
		this.InitializeSensors();
	}

	// Ads dialog
	protected void showAd() {
		mAdvertisement.showAdvertisement();
	}

	protected void hideAd() {
		mAdvertisement.hideAdvertisement();
	}
	
	protected void showInterstAd() {
		mAdvertInterstitial.showInterstitial();
	}
	// Stop all sensors
	private void stopAllSensors() {		
		// Nulling sensorManager lets InitializeSensors pass its guard again on the next resume.
		if(sensorManager!=null){	
			//Stop light sensor
			sensorManager.unregisterListener(sensorlistener);
			this.lightSensor = null;
			this.sensorlistener = null;
			this.sensorManager = null;
		}		
		//Stop sound sensor
		this.isMicRunning = false;
		if(mRecordInstance!=null){
			this.mRecordInstance.stop();
			this.mRecordInstance.release();
			this.mRecordInstance = null;
		}
	}
	// Initialize sensors
	private void InitializeSensors() {
		// Runs only when neither sensing path is active, so repeated calls do not register a
		// second listener or start a second audio thread.
		if(this.sensorManager==null&&this.mRecordInstance==null){
		this.sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		List<Sensor> sensorList = sensorManager
				.getSensorList(Sensor.TYPE_ALL);
		// Searching light sensor
		String sensorNames = "";
		// Joins every sensor name into one string; a light sensor is assumed present only if some
		// name contains "Light" (case-sensitive), not by checking the sensor type.
		for (int i = 0; i < sensorList.size(); i++) {
			Sensor sensor = sensorList.get(i);
			sensorNames = " - " + sensorNames + sensor.getName();
		}
		if (sensorNames.contains("Light")) {
			lightSensor = sensorManager.getDefaultSensor(
					Sensor.TYPE_LIGHT);
			// Shows values[0], the light level in lux, each time the light sensor reports.
			sensorlistener = new SensorEventListener() {
				public void onSensorChanged(SensorEvent event) {
					lightQuantity = event.values;
					if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
							TextViewLightSensor.setText("Light Sensor ( "
									+ String.valueOf(event.values[0]) + " lux )");
					}
				}

				public void onAccuracyChanged(Sensor sensor, int accuracy) {
				}
			}; 
			// SENSOR_DELAY_FASTEST delivers events as often as the hardware allows, and each one
			// rewrites the label.
			sensorManager.registerListener(sensorlistener, lightSensor,
					SensorManager.SENSOR_DELAY_FASTEST);
			// Initial sensor info
			TextViewLightSensor.setText("Light Sensor"
					+ " ( " + 10 + " lux )");
		} else {
			// With no match, the light trigger spinner is disabled so no light trigger can be
			// picked.
			Toast.makeText(this, "No Light sensor",
					Toast.LENGTH_LONG).show();
			spinnerLightTrigger.setEnabled(false);
		}
		// An exception thrown while creating or starting the recorder thread disables the sound
		// trigger; errors inside the worker thread itself are not caught here.
		try {
			startAudioSensor();
		} catch (Exception e) {
			Toast.makeText(this, "Error in Sound Sensing",
					Toast.LENGTH_LONG).show();
			spinnerSoundTrigger.setEnabled(false);
		}
		}
	}
	// Start sound level sensing
	private void startAudioSensor() {
		this.isMicRunning = true;
		// getMinBufferSize returns bytes; the recorder gets twice that minimum.
		this.bufferSize = AudioRecord.getMinBufferSize(FREQUENCY, CHANNEL, ENCODING);
		this.mRecordInstance = new AudioRecord(MediaRecorder.AudioSource.MIC,
				FREQUENCY, CHANNEL, ENCODING, this.bufferSize*2);

		// Reassigned to twice the byte minimum, which the worker uses as a count of shorts; for a
		// 4000-byte minimum the recorder buffer is 8000 bytes and each read asks for 8000 samples.
		this.bufferSize = AudioRecord.getMinBufferSize(FREQUENCY, CHANNEL, ENCODING)*2;
		// The thread keeps its own recorder and ends once stopAllSensors has let it go, even when
		// onResume has started a new one
		final AudioRecord record = this.mRecordInstance;
		new Thread(new Runnable() {
			public void run() {
				
				// Recording starts on the worker thread, so the UI thread never waits on the
				// microphone.
				record.startRecording();
				double rmsValue = 0.0;
				int size=bufferSize;
				short[] tempBuffer = new short[size];			
				
				while (isMicRunning && record == mRecordInstance) {
					// The count returned by read is ignored, so the whole buffer is always
					// averaged.
					record.read(tempBuffer, 0, size);
					rmsValue = 0.0;
					for (int i = 0; i < size; i++) {
						// Each product is at most 32768 squared, 1073741824, which still fits in
						// an int before it is added to the double sum.
						rmsValue += tempBuffer[i] * tempBuffer[i];
					}
					// Root mean square of the samples, then 20·log10 of it, measured against one
					// sample unit: an RMS of 100 gives 40 dB and full scale 32767 gives about 90.3
					// dB; an all-zero buffer gives negative infinity.
					rmsValue = Math.sqrt(rmsValue / size);
					double splValue = 20.0 * Math.log10(rmsValue);
					splValue = round(splValue, 2);
					// audioHandler was created on the main thread, so the text update runs there and
					// not on this worker thread.
					Message msg = audioHandler.obtainMessage(1, splValue);
					audioHandler.sendMessage(msg);
					try {
						// Gives about one label update every 300 ms plus the time the read blocks.
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
			}
		}).start();
	}

	/**
	 * Goes through Double.toString so the decimal text is rounded, not the binary expansion;
	 * 40.456 with two places becomes 40.46 under HALF_UP.
	 */
	private double round(double value, int decimalPlace) {
		// BigDecimal cannot represent NaN or infinity (e.g. log of silence)
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return value;
		}
		BigDecimal bd = new BigDecimal(Double.toString(value));
		bd = bd.setScale(decimalPlace,
				BigDecimal.ROUND_HALF_UP);
		return bd.doubleValue();
	}

	
	/**
	 * Builds "SENSOR", then for each value spinner the text before the first space of its selected
	 * item, then the base orientation position and the camera-off flag as 0 or 1. Fields 1 to 8
	 * are in the same order LoadSettings reads them.
	 */
	private void SaveSettings() {
		String dataSave = "SENSOR"; //Starting string
		//self timer
		String[] selfTime = spinnerSelfTimer.getSelectedItem().toString().split(" ");
		dataSave += "," +selfTime[0];
		//time interval
		String[] intervalTime = spinnerTimeInterval.getSelectedItem().toString().split(" ");
		dataSave += "," +intervalTime[0];
		//interval duration
		String[] intervalDuration = spinnerDuration.getSelectedItem().toString().split(" ");
		dataSave += "," +intervalDuration[0];
		//light trigger
		String[] lightTrigger = spinnerLightTrigger.getSelectedItem().toString().split(" ");
		dataSave += "," +lightTrigger[0];
		//sound trigger
		String[] soundTrigger = spinnerSoundTrigger.getSelectedItem().toString().split(" ");
		dataSave += "," +soundTrigger[0];
		//camera trigger 
		String[] angleTrigger = spinnerAngleTrigger.getSelectedItem().toString().split(" ");
		dataSave += "," +angleTrigger[0];
		//camera base trigger
		dataSave += "," +spinnerBaseOrientation.getSelectedItemPosition();
		//camera off checkbox
		dataSave += "," +getIntOfBool(toggleButtonOffCamera.isChecked());
		// Zero placeholders and an END marker close the line after the eight used fields.
		dataSave += ",0,0,0,0,0,0,0,0,0,0,0,0,0,END";
		new UserData().WriteSettings(this, "sensorsettings.dat", dataSave);
	}
	
	/**
	 * Produces the "1" that LoadSettings compares against to restore the toggle.
	 */
	private int getIntOfBool(boolean bool) {
		if(bool){
			return 1;
		}
		else{
			return 0;
		}
	}
	
	private void LoadSettings() {		
		// Expects at least nine comma-separated fields; a value with no match leaves that spinner
		// unchanged, and field 7 must parse as an integer position. Duration has no "Off" entry.
		String[] data = new UserData().ReadSettings(this, "sensorsettings.dat").split(","); 
		//self timer
		if(data[1].contentEquals("Off")){spinnerSelfTimer.setSelection(0);}
		else if(data[1].contentEquals("2")){spinnerSelfTimer.setSelection(1);}
		else if(data[1].contentEquals("5")){spinnerSelfTimer.setSelection(2);}
		else if(data[1].contentEquals("10")){spinnerSelfTimer.setSelection(3);}
		else if(data[1].contentEquals("15")){spinnerSelfTimer.setSelection(4);}
		else if(data[1].contentEquals("20")){spinnerSelfTimer.setSelection(5);}
		//interval time
		if(data[2].contentEquals("Off")){spinnerTimeInterval.setSelection(0);}
		else if(data[2].contentEquals("2")){spinnerTimeInterval.setSelection(1);}
		else if(data[2].contentEquals("5")){spinnerTimeInterval.setSelection(2);}		
		else if(data[2].contentEquals("10")){spinnerTimeInterval.setSelection(3);}
		else if(data[2].contentEquals("20")){spinnerTimeInterval.setSelection(4);}
		else if(data[2].contentEquals("30")){spinnerTimeInterval.setSelection(5);}
		else if(data[2].contentEquals("60")){spinnerTimeInterval.setSelection(6);}
		else if(data[2].contentEquals("120")){spinnerTimeInterval.setSelection(7);}		
		//duration
		if(data[3].contentEquals("5")){spinnerDuration.setSelection(0);}
		else if(data[3].contentEquals("10")){spinnerDuration.setSelection(1);}
		else if(data[3].contentEquals("20")){spinnerDuration.setSelection(2);}
		else if(data[3].contentEquals("30")){spinnerDuration.setSelection(3);}
		else if(data[3].contentEquals("60")){spinnerDuration.setSelection(4);}
		else if(data[3].contentEquals("120")){spinnerDuration.setSelection(5);}
		else if(data[3].contentEquals("240")){spinnerDuration.setSelection(6);}
		else if(data[3].contentEquals("480")){spinnerDuration.setSelection(7);}
		//light trigger
		if(data[4].contentEquals("Off")){spinnerLightTrigger.setSelection(0);}
		else if(data[4].contentEquals("160")){spinnerLightTrigger.setSelection(1);}
		else if(data[4].contentEquals("240")){spinnerLightTrigger.setSelection(2);}
		else if(data[4].contentEquals("320")){spinnerLightTrigger.setSelection(3);}
		else if(data[4].contentEquals("640")){spinnerLightTrigger.setSelection(4);}
		else if(data[4].contentEquals("900")){spinnerLightTrigger.setSelection(5);}
		else if(data[4].contentEquals("1280")){spinnerLightTrigger.setSelection(6);}
		else if(data[4].contentEquals("2400")){spinnerLightTrigger.setSelection(7);}
		else if(data[4].contentEquals("5400")){spinnerLightTrigger.setSelection(8);}
		else if(data[4].contentEquals("10200")){spinnerLightTrigger.setSelection(9);}
		//sound trigger
		if(data[5].contentEquals("Off")){spinnerSoundTrigger.setSelection(0);}
		else if(data[5].contentEquals("40")){spinnerSoundTrigger.setSelection(1);}
		else if(data[5].contentEquals("50")){spinnerSoundTrigger.setSelection(2);}
		else if(data[5].contentEquals("60")){spinnerSoundTrigger.setSelection(3);}
		else if(data[5].contentEquals("70")){spinnerSoundTrigger.setSelection(4);}
		else if(data[5].contentEquals("80")){spinnerSoundTrigger.setSelection(5);}
		//camera angle
		if(data[6].contentEquals("Off")){spinnerAngleTrigger.setSelection(0);}
		else if(data[6].contentEquals("0")){spinnerAngleTrigger.setSelection(1);}
		else if(data[6].contentEquals("30")){spinnerAngleTrigger.setSelection(2);}
		else if(data[6].contentEquals("45")){spinnerAngleTrigger.setSelection(3);}
		else if(data[6].contentEquals("60")){spinnerAngleTrigger.setSelection(4);}
		else if(data[6].contentEquals("90")){spinnerAngleTrigger.setSelection(5);}

	//camera base orientation position
		spinnerBaseOrientation.setSelection(Integer.parseInt(data[7]));		
	//Toggle Camera off
		toggleButtonOffCamera.setChecked(data[8].contentEquals("1"));
	}
	
	/**
	 * Takes spinner positions for six settings and always resets the angle trigger and base
	 * orientation to position 0.
	 */
	private void presetGroup(int sTimer, int interval, int intDuration, boolean turnOff,
			int light, int sound){
		//self timer
		spinnerSelfTimer.setSelection(sTimer);
		//time interval
		spinnerTimeInterval.setSelection(interval);
		//interval duration
		spinnerDuration.setSelection(intDuration);
		//camera off checkbox
		toggleButtonOffCamera.setChecked(turnOff);
		//light trigger
		spinnerLightTrigger.setSelection(light);
		//sound trigger
		spinnerSoundTrigger.setSelection(sound);
		//camera trigger
		spinnerAngleTrigger.setSelection(0);
		//camera base trigger
		spinnerBaseOrientation.setSelection(0);
	}

}
