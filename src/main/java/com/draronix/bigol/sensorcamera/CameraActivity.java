/*
 * Runs a camera preview with overlay guides and takes JPEG pictures on a key press, a tap, a self
 * timer, a time-lapse loop, or when light, sound or tilt readings reach stored thresholds.
 * Bluetooth commands can also drive it, and it can send focus state and preview images back over
 * that link. Every capture path takes the isCameraFinish lock and calls OnImageCapture, which sets
 * rotation and GPS data and calls takePicture. jpegCallback then stores the image, waits for the
 * review delay, restarts the preview and releases the lock. The static cameraSetup holds the
 * camera and user settings, the toggle ints hold each button's mode, and the volatile flags are
 * shared with the time-lapse and audio threads.
 */
package com.draronix.bigol.sensorcamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Date;

import org.apache.http.util.ByteArrayBuffer;

public class CameraActivity extends Activity {
	private static final String TAG = "SensorCamera";
	/**
	 * Static so that the static helpers closeCamera and resetCameraIntent can reach it; each
	 * onCreate replaces it, and its camera field is set to null wherever the camera is released,
	 * so most camera calls check it first.
	 */
	private static CameraSetup cameraSetup;
	private FrameLayout previewFrame;
	/**
	 * Volatile because the time-lapse thread writes it and polls it, while the UI thread clears it
	 * at the end of each picture review.
	 */
	static volatile boolean isCameraFinish = true;
	private OrientationListener orientationListener; 
	private TextView textViewLightSense;
	private TextView textViewAudioSense;
	private GeoTag geoLocation;
	private Button buttonFlash;
	private Button buttonSensors;
	private Button buttonTimer;
	private ImageView imageViewHorizon;
	private ImageView imageViewGrid;
	private Button buttonDispScreen;
	private ImageButton buttonRotateGuide;
	private ImageView imageViewGuides;
	public static int screenWidth;
	public static int screenHeight;
	private Button buttonClick;
	private ImageButton buttonMenu;
	private ImageView centerFocus;
	private SensorManager sensorManagerMain;
	private Sensor lightSensor;
	private SensorEventListener sensorLightlistener;
	private Sensor rotationSensor;
	private SensorEventListener sensorRotationlistener;
	private Bitmap bitMapImage;
	int androidSDKVersion = 2;							// Android SDK version, 2 = 1.1 , 4 = 1.6 , 5 = 2.0
	/**
	 * isCameraFocused makes StartAutoFocus do nothing after one request until a caller clears it
	 * again; isCameraFocusing is true only while an autoFocus request waits for focusCallback.
	 */
	boolean isCameraFocused = false;
	boolean isCameraFocusing = false;
	private float[] lightQuantity;
	/**
	 * Counts shorts once startAudioSensor has set it, and the recording thread copies it into a
	 * local when it starts.
	 */
	private volatile int bufferSize = 0;
	/**
	 * Written by OrientationListener as 0, 90, 180 or 270 and applied as the JPEG rotation by
	 * OnImageCapture.
	 */
	private int imageRotation;
	volatile AudioRecord mRecordInstance = null;
	private volatile boolean isMicRunning = false;
	private volatile boolean isIntervalometer = false;
	/**
	 * Button cycle states: flashToggle 0 off, 1 on, 2 auto; sensorToggle 0 off, 1 one shot, 2
	 * continuous; timerToggle 0 none, 1 self timer, 2 time lapse. screenDispToggle is 0 or 1,
	 * rotateToggle steps through the four spiral images, and divineGuidesToggle holds the guide
	 * mode 1 to 5.
	 */
	private int flashToggle = 0;
	private int sensorToggle = 0;
	private int timerToggle = 0;
	private int screenDispToggle = 0;
	private int rotateToggle = 0;
	private int divineGuidesToggle = 0;
	private Handler screenDisplayHandler = new Handler();
	/**
	 * isScreenTurningOff is true from the screen-off button press until it is cancelled;
	 * screenOffButtonOff becomes true once the 5 s countdown has run, and from then on
	 * isBlankScreenSet makes the other controls ignore input.
	 */
	private boolean isScreenTurningOff = false;
	private boolean screenOffButtonOff = false;
	/**
	 * Ringer state saved by setRingerOff and given back by setRingerOn, so a silent capture leaves
	 * the phone as it found it.
	 */
	private int ringerVolume = 0;
	private int ringerMode = AudioManager.RINGER_MODE_NORMAL;
	/**
	 * Read from field 8 of the sensor settings; when true, AutoTurnOffCamera ends the process
	 * after a time-lapse run completes.
	 */
	private boolean isCameraOffReady = false;
	/**
	 * Selects which angle formulas OrientationListener uses for the horizon and the image
	 * rotation.
	 */
	private boolean isTabletMode = false;
	private ImageView imageViewBlank;
	/**
	 * saveUriIntent is the EXTRA_OUTPUT target of a capture request from another app; isAnIntent
	 * is true only when that URI is present.
	 */
	private Uri saveUriIntent = null;
	private boolean isAnIntent = false;
	public static boolean isDebuggable; 
	Vibrator hapticShutter;
	
	private float accelerometerValue = 0;
	
	/**
	 * True while a focus key is held, so key repeats do not restart focus; onKeyUp clears it.
	 */
	private boolean hardwareCamFocus = false;
	private Runnable scrnOffRunnable;
	public static boolean hasMenuButton;
	private static boolean isBtConnected = false;
	public static BluetoothConnect bluetoothConnection;
	private static ImageButton buttonBluetooth;
	public static boolean activityDisplayed = false;
	
	// Audio defaults
	private static final int FREQUENCY = 44100;
	/**
	 * 44100 Hz mono 16-bit PCM, used both for getMinBufferSize and for the AudioRecord itself.
	 */
	private static final int CHANNEL= AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	
	// Automatic Camera Settings
	private int aidSelfTimer;
	/**
	 * Loaded by loadSensorSettings. A value of 0 means the feature is off, except aidAngleTrigger,
	 * which uses -1 for off because 0 degrees is a valid angle.
	 */
	private int aidTimeInterval;
	private int aidDuration;
	private int aidLightTrigger;
	private int aidSoundTrigger;
	private int aidAngleTrigger;
	private int aidBaseOrientation;
	
	// auto focus callback for Camera, focuse and put box in green if ok
	private Camera.AutoFocusCallback focusCallback = new Camera.AutoFocusCallback(){
		// Marks the focus box green and the shutter button ready, then sends a preview frame over
		// Bluetooth. isCameraFocusing is cleared last, so a new tap cannot start another focus
		// before this result is handled.
		public void onAutoFocus(boolean success, Camera camera) {
			if (success){
				centerFocus.setColorFilter(Color.GREEN);
				if (!isIntervalometer){
					buttonClick.setBackgroundResource(R.drawable.shutterbutton_green);
					sendBtMessage("btxFocused");
				}
				// The pattern is 0 ms delay, 40 ms on, 100 ms off, 40 ms on; -1 means it plays
				// once without repeating.
				if (cameraSetup.isVibrateOn)
					hapticShutter.vibrate(new long[] { 0, 40, 100, 40 }, -1);
			}else{
				buttonClick.setBackgroundResource(R.drawable.shutterbutton);
				centerFocus.setColorFilter(Color.RED);
				sendBtMessage("btxUnfocused");
			}
			sendPreviewBitmap();
			isCameraFocusing = false;
		}
	};
	
	// Empty shutter callback
	private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback(){
		public void onShutter() {}	
	};
	
	// Empty raw picture callback
	private Camera.PictureCallback rawCallback = new Camera.PictureCallback(){
		public void onPictureTaken(byte[] data, Camera camera)  {}
	};
	
	// jpeg picture callbacks where the saved callback goes
	private Camera.PictureCallback jpegCallback = new Camera.PictureCallback(){
		// The file name is the capture time, so two pictures taken within the same second share a
		// path. When the image goes to the intent URI, the method returns before the review step,
		// so the preview stays stopped and isCameraFinish stays false until resetCameraIntent is
		// called; if the URI write fails, the image falls through to the normal file save.
		public void onPictureTaken(final byte[] data, Camera camera) {
			String path = cameraSetup.saveDir + "/" + GetFilename();
			// For intent 
			  if (isAnIntent)
			   if (saveImageToIntentUri(data) == true){
				   return;
			   }
			try {
		    	  // The stream is closed in finally even when write throws; only after a full
		    	  // write is the path passed to the media scanner so it shows up in galleries.
		    	  FileOutputStream outStream = new FileOutputStream(path);
		    	  try {
		    	  outStream.write(data);
		    	  } finally {
		    	  outStream.close();
		    	  }
		    	  scanMediaFile(path);		
		    }catch (FileNotFoundException e){
		    	// A missing or unwritable save folder is shown to the user; any other IOException
		    	// is only logged.
		    	e.printStackTrace();
		    	Toast.makeText(CameraActivity.this, "Error writing:" + cameraSetup.saveDir, Toast.LENGTH_LONG).show();    
		    }catch (IOException e){
		    	e.printStackTrace();
		    }
		     
			// The preview stays frozen on the taken picture for reviewDuration seconds, for
			// example 2 gives a 2000 ms delay, before capture is allowed again.
			Handler handler = new Handler(); 
			handler.postDelayed(new Runnable() {
			public void run() { 
			
				// During a time lapse the shutter button keeps its state, and no Bluetooth message
				// or captured preview is sent for each frame.
				if (!isIntervalometer){
			     buttonClick.setBackgroundResource(R.drawable.shutterbutton_green);
			     sendBtMessage("btxCaptureDone");
			     sendCapturedPreview (data);
				}
			     // The camera is closed when the app was left during the review
			     if (cameraSetup.camera != null)
			    	 cameraSetup.camera.startPreview();
			     // Clearing this flag here, in resetCameraIntent and for a new camera in onCreate is
			     // what re-enables capture and tap-to-focus after a picture.
			     isCameraFinish = true;
			     if (cameraSetup.isVibrateOn)
			    	hapticShutter.vibrate(40);
			     // Pairs with setRingerOff in OnImageCapture, which silenced the ringer only when
			     // shutter sound is off.
			     if (cameraSetup.isSoundOn == false)
			    	 setRingerOn(); 
			     // Runs after every review, so the last picture of a finished time lapse can end
			     // the app.
			     AutoTurnOffCamera();
			      
			} 
			}, cameraSetup.reviewDuration * 1000);
		}
	};
	
	// Audio Sensor Handler, get the db value from the Audio thread
	public Handler audioHandler = new Handler(){
		// The audio thread sends either the string "AudioTrigger" or the measured dB value as a
		// Double; toString covers both. A trigger message is always followed by a value message
		// from the same loop pass, which replaces the text.
		public void handleMessage(Message msg){
            if (msg.obj.toString().contentEquals("AudioTrigger")) 
            {
            	TakePictureSensor();
            }
            textViewAudioSense.setText(msg.obj.toString() + " dB");
		}
	};
	
	private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback()
	{
		// One-shot callback set by sendPreviewBitmap. The frame is converted to ARGB, compressed
		// to JPEG at quality 75 and sent as a text header followed by the bytes. The header length
		// excludes the three "EOF" marker bytes appended after the image; for example, a 640x480
		// frame gives a 307200-pixel bitmap.
		public void onPreviewFrame(byte[] data, Camera camera) {
			Size previewSize = cameraSetup.camera.getParameters().getPreviewSize();
			int pWidth = previewSize.width;
			int pHeight = previewSize.height;
			int RGBdata[] = decodeYUV420SP(data, pWidth, pHeight);
		    Bitmap mBitmap = Bitmap.createBitmap(RGBdata, pWidth, pHeight, Config.ARGB_8888);
		    ByteArrayOutputStream stream = new ByteArrayOutputStream();
		    mBitmap.compress(CompressFormat.JPEG, 75, stream);
		    byte[] byteArray = stream.toByteArray();
		    byte[] bytesEof = "EOF".getBytes();
		    ByteArrayBuffer arrayWithEof = new ByteArrayBuffer(byteArray.length + bytesEof.length);
		    arrayWithEof.append(byteArray, 0, byteArray.length);
		    arrayWithEof.append(bytesEof, 0, bytesEof.length);
		    byte[] byteArrayEof = arrayWithEof.toByteArray();
		    bluetoothConnection.sendMessage("previewSize," + pWidth + "," + pHeight + "," + byteArray.length + ",0,0,0,0");
		    bluetoothConnection.sendBytes(byteArrayEof);
		}
	};

	/**
	 * getExtras can return null when the intent has no extras; the resulting exception is caught,
	 * and the null check below decides isAnIntent in every case.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		try{
		saveUriIntent = (Uri) getIntent().getExtras().getParcelable(android.provider.MediaStore.EXTRA_OUTPUT);
		isAnIntent = true;
		}catch(Exception e){
			isAnIntent = false;
		}
        if (saveUriIntent == null)
        	isAnIntent = false;
        else
        	isAnIntent = true;
        
        // isDebuggable comes from the manifest's debuggable flag in the installed ApplicationInfo.
        if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))
        	isDebuggable = true;
        	else
        		isDebuggable = false;
        
    	// SDK level 11 or higher is taken as having no hardware menu key, which hasMenuButton
    	// publishes to other classes.
    	androidSDKVersion = Integer.parseInt(android.os.Build.VERSION.SDK);
    	if(androidSDKVersion >= 11){
        	hasMenuButton = false;
    	}else{
    		hasMenuButton = true;
    	}
    	
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        // Keep portrait dimensions: swap them if width is greater than height
        if (display.getWidth() > display.getHeight()){
        	// Dimensions are kept in portrait order; for example, a landscape 800x480 display is
        	// stored as width 480 and height 800.
        	screenHeight = display.getWidth();
        	screenWidth = display.getHeight();
        }
        int dpi = getResources().getDisplayMetrics().densityDpi;
        
        Log.d(TAG, "Screen: " + screenWidth + "x" + screenHeight);       
        Log.d(TAG,"screenWidth: " + screenWidth);
        Log.d(TAG,"ScreenDp: " + dpi);
       
        super.onCreate(savedInstanceState);
    	// Chooses a layout from the portrait size and density. For example, 600x1024 at 160 dpi
    	// picks the 600x1024 tablet layout, 720x1280 at 320 dpi picks main_hd1280x720, and
    	// 1080x1920 above 500 dpi skips the first phone branch and gets main_hd1280x800.
    	if (screenWidth > 480 && screenHeight > 800 && dpi <= 170){
    		if (screenWidth <= 600 && screenHeight <= 1024){
    			setContentView(R.layout.main_tab_600x1024);
    		}else{
    			setContentView(R.layout.main_tab); 
    		}
    		isTabletMode = true;
    	}else{
	    	if(screenWidth >= 1080 && dpi <= 500){
	    		setContentView(R.layout.main_hd1280x720);
	    	}else if(screenWidth >= 800 && screenHeight >= 1280 && dpi <= 213){
	    		setContentView(R.layout.main_tab_1280x800);
	    	}else if(screenWidth >= 800 && screenHeight >= 1280){
	    		setContentView(R.layout.main_hd1280x800);
	    	}else if(screenWidth >= 720 && screenHeight >= 1280){
	    		setContentView(R.layout.main_hd1280x720);
	    	}else if(screenWidth >= 540 && screenHeight >= 960){
	    		setContentView(R.layout.main_hd1280x720);
	    	}else if(screenWidth == 480 && screenHeight == 640){
	    		setContentView(R.layout.main_640x480);
	    	}else{
	    		setContentView(R.layout.main);
	    	}
	    	isTabletMode = false;
    	}
    	
        // Any Android 3.x release forces tablet mode, whatever the screen size.
        if((android.os.Build.VERSION.RELEASE.split("\\."))[0].contentEquals("3")){
        	isTabletMode = true;
        }
        // These look up views by id, so they have to run after setContentView.
        setSensorTextViews();
        setFlashButton();
        setSensorButton();
        setTimerButton();
        setScreenDispButton();
        
        previewFrame = (FrameLayout) findViewById(R.id.previewFrame);
        // CameraSetup is a View placed inside previewFrame. Its camera and settings are read
        // throughout the activity, and a new one replaces the previous static instance.
        cameraSetup = new CameraSetup(this);
        // A new camera is free to capture, also after a capture failed on the last one
        isCameraFinish = true;
        previewFrame.addView(cameraSetup);

        centerFocus = (ImageView) findViewById(R.id.imageViewCenterFocus);
        
        buttonClick = (Button) findViewById(R.id.buttonClick);
        buttonClick.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (isBlankScreenSet())
					return;
				TakePictureNow();
			}
		});
        
        // Manual focus by tapping the preview
        previewFrame.setOnClickListener(new OnClickListener(){
			// Tap-to-focus is ignored while a capture is locked or a focus request is already
			// pending. If autoFocus throws, the camera is released and set to null.
			public void onClick(View v){
				if (isBlankScreenSet())
					return;
				if (isCameraFinish && !isCameraFocusing){
					isCameraFocusing = true;
					// Let's clear this ImageView Camera Focus Box
					centerFocus.clearColorFilter();
					try{
						cameraSetup.camera.autoFocus(focusCallback);
					}catch (Exception ex){
						cameraSetup.camera.release();
						cameraSetup.camera = null;
					}
				}
			}
        });
        
        buttonRotateGuide = (ImageButton) findViewById(R.id.buttonRotateGuide);
        buttonRotateGuide.setBackgroundColor(Color.TRANSPARENT);
        // Let's load that horizon image
        imageViewHorizon = (ImageView) findViewById(R.id.imageViewHorizon);
        
        imageViewGrid = (ImageView) findViewById(R.id.imageViewGrid);
        
        imageViewGuides = (ImageView) findViewById(R.id.imageViewGuides);
        
        setBluetoothButton();
        
        // Blank screen image
        imageViewBlank = (ImageView) findViewById(R.id.imageViewBlank);
               
        // get geolocation
        orientationListener = new OrientationListener(this);
        geoLocation = new GeoTag(this);
        // The 800 ms delay lets the preview start before focus, overlays and sensors are set up.
        // loadSensorSettings has to run before InitializeSensors because InitializeSensors reads
        // the loaded thresholds. Only orientationListener.enable is under the blank-screen check;
        // every later statement runs in any case.
        Handler handler = new Handler(); 
		handler.postDelayed(new Runnable() {
		public void run() { 
			try{
			 StartAutoFocus();
			}catch (Exception e){
				e.printStackTrace();
			}
			// Adjust the screen brightness
			setBrightness(0);
			// Let's bring the OSD overlaid images on the screen
			setScreenOSD();
			setLeftRightArrows();
			if (cameraSetup.isVibrateOn)
			 hapticShutter = (Vibrator) getSystemService(CameraActivity.VIBRATOR_SERVICE); 
			
			if (isBlankScreenSet() == false)
			 orientationListener.enable();
			 // Let's read your prefered settings
			 loadSensorSettings();
			 // Initialize those sensors
			 InitializeSensors();
			 if (cameraSetup.isGeotagOn)
			   geoLocation.requestUpdate();
			 // A capture for another app offers only the shutter: the menu is hidden and the
			 // display, timer and sensor buttons stop responding.
			 if (isAnIntent == true){
			 	buttonMenu.setVisibility(View.INVISIBLE);
			 	buttonDispScreen.setClickable(false);
			 	buttonTimer.setClickable(false);
			 	buttonSensors.setClickable(false);
			 }
			 // Bluetooth is disabled when started from an intent
			 if (isAnIntent == true)
				 cameraSetup.isBluetoothOn = false;
			 // Start bluetooth sensor
			 if (cameraSetup.isBluetoothOn){
				 // When Bluetooth is on in the settings, the status icon is shown and the session
				 // is set up and started.
				 buttonBluetooth.setVisibility(View.VISIBLE);
	        		if (bluetoothConnection.setup() == false){
	        			Toast.makeText(CameraActivity.this, "Bluetooth not supported.", Toast.LENGTH_SHORT).show();
	        		}else{
	        		bluetoothConnection.start();
	        		bluetoothConnection.resume();
	        		}
	        	}
			} 
		}, 800);
 		
       setMenuButton();
       
    	// Assigned after the delayed start-up task is posted but before it runs, so that task sees
    	// this instance.
    	bluetoothConnection = new BluetoothConnect (this){
			public void btMessageReceived(String message){
				bluetoothTriggers(message);
			}
			public void btConnectionStatus(String deviceName){
				// A connection resets only the flash button image and flashToggle to off, without
				// changing the camera's flash parameter.
				if (!deviceName.contentEquals("Not Connected")){
					buttonFlash.setBackgroundResource(R.drawable.flashbutton);
				   flashToggle = 0;
				   buttonBluetooth.setColorFilter(Color.GREEN);
				   isBtConnected = true;
				}else{
					buttonBluetooth.clearColorFilter();
					isBtConnected = false;
				}
			}
			public void btPermission(boolean grant){
				if (grant){
				 bluetoothConnection.start();
				 bluetoothConnection.resume();
				}else{
					cameraSetup.isBluetoothOn = false;
				}
			}
			public void btDiscoverable(boolean grant){
				if (grant){
				   buttonBluetooth.setColorFilter(Color.YELLOW);
				   // Yellow marks discoverable mode for 180000 ms, three minutes, after which the
				   // icon shows the connection state again.
				   Handler handler = new Handler(); 
				   handler.postDelayed(new Runnable() {
				   public void run() { 
					   if (isBtConnected){
						   buttonBluetooth.setColorFilter(Color.GREEN);
					   }else{
					   buttonBluetooth.clearColorFilter();
				   }
				   } 
				   },180000);
				}
			}
			// After a lost connection the session is torn down and set up again, so the device can
			// accept a new connection.
			public void btConnectionLost(){
				bluetoothConnection.destroy();
				if (bluetoothConnection.setup() == false){
        			Toast.makeText(CameraActivity.this, "Bluetooth not supported.", Toast.LENGTH_SHORT).show();
				}else{
        		bluetoothConnection.start();
        		bluetoothConnection.resume();
				}
			}
		};
    }
	
	// Hardware Camera Button Setups for use for overriding Key presses
	@Override
	public boolean onKeyDown (int pKeyCode, KeyEvent pEvent){
		// Keys are consumed by default by the final return true. Volume keys reach the system only
		// when they are not assigned to a camera function. In the focus case the break runs
		// whether or not the camera button setting is on.
		switch(pKeyCode)
		{
			case KeyEvent.KEYCODE_FOCUS:
				if(cameraSetup.isDCameraButtonOn)
					if (!hardwareCamFocus){
						isCameraFocused = false;
						StartAutoFocus();
						hardwareCamFocus = true;
					}
					break;
			case KeyEvent.KEYCODE_MENU:
					// A short press opens the menu dialog; a long press is left to the system.
					if (!pEvent.isLongPress()){
						if (isAnIntent) return true;
						if (isBlankScreenSet())
							return true;
						MenuDialog menuD = new MenuDialog(this, R.style.DialogSlideAnim);
						menuD.show();
						return true;
					}
					return false;
			case KeyEvent.KEYCODE_BACK:
					// While the screen-off mode is active, back restores 30% brightness and clears
					// screenOffButtonOff first, so that performClick passes isBlankScreenSet and
					// switches the display button back to normal.
					if (isScreenTurningOff){
						setBrightness(0.30f); 
						screenOffButtonOff = false;
						buttonDispScreen.performClick(); 
						return true;
					}
					// In blackout mode, back opens the options screen and releases the camera
					// before the common exit path.
					if (isBlankScreenSet()){
						Intent optionsView = new Intent(this, OptionsActivity.class);
						startActivity(optionsView);
						if (cameraSetup.camera != null){
							cameraSetup.camera.stopPreview();
							cameraSetup.camera.release();
							cameraSetup.camera = null;
		   	        	}
					}
					// System.exit ends the process, so the return after it is not reached.
					closeCamera();
					finish();
					System.exit(0);
					return super.onKeyDown(pKeyCode, pEvent);					
			case KeyEvent.KEYCODE_POWER:
					Log.d(TAG,"onKeyDown KEYCODE_POWER");
					finish();
					System.exit(0);
					return super.onKeyDown(pKeyCode, pEvent);
			case KeyEvent.KEYCODE_DPAD_CENTER:
					
					break;
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					
					break;
			case KeyEvent.KEYCODE_CAMERA:
					if(cameraSetup.isDCameraButtonOn)
						TakePictureNow();
					break;
			// Volume up takes a picture only when assigned in the settings; otherwise the normal
			// volume handling runs.
			case KeyEvent.KEYCODE_VOLUME_UP:
					if(cameraSetup.isDVolPButtonOn)
						TakePictureNow();
					else
						return super.onKeyDown(pKeyCode, pEvent);
					break;
			// Volume down starts a fresh focus when assigned; hardwareCamFocus stops key repeats
			// from refocusing until the key is released.
			case KeyEvent.KEYCODE_VOLUME_DOWN:
					if(cameraSetup.isDVolMButtonOn){
						if (!hardwareCamFocus){
							isCameraFocused = false;
							StartAutoFocus();
							hardwareCamFocus = true;
						}
					} 
					else{
						return super.onKeyDown(pKeyCode, pEvent);
					}
					break;
			// Media next focuses and media previous captures, so a headset remote can act as focus
			// and shutter buttons.
			case KeyEvent.KEYCODE_MEDIA_NEXT:
					isCameraFocused = false;
					StartAutoFocus();
					break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					TakePictureNow();
					break;		
			case KeyEvent.KEYCODE_CALL:
					
					break;
		}
		return true;
	}

	@Override
	public boolean onKeyUp (int pKeyCode, KeyEvent event){
		// For focus and volume down, the key-up is consumed and the held-key flag cleared when
		// either the camera button or the volume-down setting is on.
		switch(pKeyCode)
		{
			case KeyEvent.KEYCODE_FOCUS:
					if(cameraSetup.isDCameraButtonOn || cameraSetup.isDVolMButtonOn){
						hardwareCamFocus = false;
						return true;
					}
					return super.onKeyUp(pKeyCode, event);
			case KeyEvent.KEYCODE_VOLUME_DOWN:
					if(cameraSetup.isDCameraButtonOn || cameraSetup.isDVolMButtonOn){
						hardwareCamFocus = false;
						return true;
					}
					return super.onKeyUp(pKeyCode, event);
			case KeyEvent.KEYCODE_CAMERA:
					
					break;
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					
					break;
			case KeyEvent.KEYCODE_VOLUME_UP:
					if(!cameraSetup.isDVolPButtonOn)
						return super.onKeyUp(pKeyCode, event);
					break;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
					
					break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					
					break;		
			default:
					return super.onKeyUp(pKeyCode, event);
		}
		return true;
	}
	
	/**
	 * The Bluetooth session ends with the activity.
	 */
	@Override
    protected void onDestroy() {
        Log.d(TAG,"CameraActivity onDestroy");
        super.onDestroy();
        // Stop the Bluetooth session
        bluetoothConnection.destroy();
	}

	@Override
	protected void onPause() {
        Log.d(TAG,"CameraActivity onPause");
		super.onPause();
		// The sensors stop on every pause, and onResume starts them again. The camera is released
		// on pause only while activityDisplayed is set; onResume clears it again.
		stopAllSensors();
		if (activityDisplayed){
			// Turn off the camera hardware
			closeCamera();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();	
	}

	@Override
	protected void onResume(){
        Log.d(TAG,"CameraActivity onResume");
        // Reset all buttons
         super.onResume();
         // If the camera was released while paused, the whole activity is set up again through
         // onCreate, once the old Bluetooth session and location updates are stopped.
         if (cameraSetup.camera != null)
        	 cameraSetup.camera.startPreview();
         else{
        	 bluetoothConnection.destroy();
        	 geoLocation.stopUpdates();
        	 onCreate(null);
         }
         
         // Every resume returns all four mode buttons to their off state, so a running self-timer,
         // sensor or display mode selection does not persist after leaving the app.
         flashToggle = 0;
         sensorToggle = 0;
         timerToggle = 0;
         screenDispToggle = 0;
         buttonFlash.setBackgroundResource(R.drawable.flashbutton);
         buttonSensors.setBackgroundResource(R.drawable.sensorbutton);
         buttonTimer.setBackgroundResource(R.drawable.timerbutton);
         buttonDispScreen.setBackgroundResource(R.drawable.screendispbutton);
         
         // Re-initialize those sensors
         InitializeSensors();
         // Start that Orientation Listener
         orientationListener.enable();
         // Clear the flag set while another activity was displayed
         if (activityDisplayed)
        	 activityDisplayed = false;
	}
	
	@Override
	protected void onStop() {
        // Releases the camera, so the next onResume finds it null and rebuilds the activity
        // through onCreate.
        Log.d(TAG,"CameraActivity onStop");
		super.onStop();
		closeCamera();
	}
	
	/**
	 * Setting isCameraFocused here makes repeated calls do nothing; hardware keys and the
	 * Bluetooth focus command clear it first to request a new focus.
	 */
	private void StartAutoFocus(){
		if(isCameraFinish && !isCameraFocusing && !isCameraFocused ){
			isCameraFocused = true;
			isCameraFocusing = true;
			cameraSetup.camera.autoFocus(focusCallback);
		}
	}
	
	private void TakePictureNow(){
		// isCameraFinish acts as the capture lock. It is false from the moment a capture is
		// scheduled until the preview restarts; a running time lapse can be stopped at any time.
		if (isCameraFinish || isIntervalometer){
			if (isIntervalometer){
				isIntervalometer = false;
				buttonClick.setBackgroundResource(R.drawable.shutterbutton_green);
			}else{
				 buttonClick.setBackgroundResource(R.drawable.shutterbutton_yellow);
				 isCameraFinish = false;		
				 // If the chosen timer mode has a zero setting, TimerSetupMessage warns and the
				 // picture is taken at once; for example, timerToggle 1 with aidSelfTimer 0 shows
				 // "Self Timer setting is off." and captures now.
				 if (timerToggle == 1 && aidSelfTimer > 0)
					 startSelfTimer();
				 else if (timerToggle == 2 && aidTimeInterval > 0)
					 startIntervalometer();
				 else{ 
					 TimerSetupMessage();
					 OnImageCapture();
				 }
			}
		}
	}
	
	
	/**
	 * Only warns; it does not change any mode.
	 */
	private void TimerSetupMessage(){
		if (timerToggle == 1 && aidSelfTimer == 0)
			Toast.makeText(CameraActivity.this, "Self Timer setting is off.", Toast.LENGTH_LONG).show();
		else if(timerToggle == 2 && aidTimeInterval== 0)
			Toast.makeText(CameraActivity.this, "Time Lapse setting is off.", Toast.LENGTH_LONG).show();
	}

	/**
	 * Fires only when a sensor mode is armed and no capture is in progress, so light, sound and
	 * tilt events arriving during a review are dropped.
	 */
	private void TakePictureSensor(){
		if (isCameraFinish == true && sensorToggle != 0){
			isCameraFinish = false;
			buttonClick.setBackgroundResource(R.drawable.shutterbutton_yellow);
			OnImageCapture();
			// One-shot mode disarms after its first capture; continuous mode stays armed and can
			// fire again once the review releases the lock.
			if (sensorToggle == 1){
				buttonSensors.setBackgroundResource(R.drawable.sensorbutton);
				sensorToggle = 0;
			}
		}
	}
	
	/**
	 * Called on the UI thread by the button, timer and sensor paths, and from the time-lapse
	 * thread.
	 */
	private void OnImageCapture(){
		// A timer or sensor may fire after the app was left and the camera closed
		if (cameraSetup.camera == null)
			return;
		Camera.Parameters mCameraParameters = cameraSetup.camera.getParameters();
		mCameraParameters.setRotation(imageRotation);
		try{
			// Old GPS data is cleared and a timestamp in seconds is set first, so a picture
			// without a location still carries the capture time.
			mCameraParameters.removeGpsData();
			mCameraParameters.setGpsTimestamp(System.currentTimeMillis()/1000);
		if (cameraSetup.isGeotagOn)
			if (geoLocation != null){
				// Refresh the last known location
				geoLocation.getLastupdate();
				// A latitude or longitude of exactly 0 is treated as no location, and no GPS
				// position is written.
				if (geoLocation.latitude != 0 && geoLocation.longitude != 0){
					mCameraParameters.setGpsLatitude(geoLocation.latitude);
					mCameraParameters.setGpsLongitude(geoLocation.longitude);
					mCameraParameters.setGpsTimestamp(geoLocation.timestamp);
					mCameraParameters.setGpsProcessingMethod(geoLocation.getProvider().toUpperCase());
					mCameraParameters.setGpsAltitude(0);
				}
			}
		} catch (Exception ex){
			Log.e(TAG,"GeoLocation Error");
		}
		Log.d(TAG,"geoLocation.latitude: " + geoLocation.latitude);
		Log.d(TAG,"geoLocation.longitude: " + geoLocation.longitude);
		if (cameraSetup.isVibrateOn)
			hapticShutter.vibrate(40);
		// Silencing the ringer mutes the shutter sound. The saved mode and volume are restored in
		// jpegCallback, or below when takePicture fails.
		if (cameraSetup.isSoundOn == false)
			setRingerOff();															 // Turn ringer volume off

		// A rejected parameter set is only logged, and the picture is still taken with the
		// camera's current settings.
		try{
			cameraSetup.camera.setParameters(mCameraParameters);
		}catch (Exception ex){
			Log.e(TAG,"Camera setParameters Error");
		}
		
		// If takePicture throws, the camera is released and set to null, and the ringer is given
		// back. Capture stays locked until onCreate makes a new camera.
		try{
			cameraSetup.camera.takePicture(shutterCallback, rawCallback, jpegCallback);
		}catch (Exception ex){
			Log.e(TAG,"Camera takePicture Error");
			cameraSetup.camera.release();
			cameraSetup.camera = null;
			if (cameraSetup.isSoundOn == false)
				setRingerOn();
		}
	}
	
	/**
	 * Static so that code outside this activity can give back the capture lock and restart the
	 * preview after the intent save path skipped the review step.
	 */
	public static void resetCameraIntent(){
		isCameraFinish = true;
		cameraSetup.camera.startPreview();
	}
	
	 /**
	  * Returns true only after the image is fully written and the stream closed, and then opens
	  * the confirmation dialog. It returns false when there is no URI or the write fails, so the
	  * caller saves to a file instead.
	  */
	 private boolean saveImageToIntentUri(byte[] data){
		if (saveUriIntent != null){
			OutputStream outstr;                                 
	        try {                                                     
	            outstr = getContentResolver().openOutputStream(saveUriIntent); 
	            try {
	            outstr.write(data);                                        
	            } finally {
	            outstr.close();                                           
	            }
	            OkCancelDialog menuD = new OkCancelDialog(this, R.style.DialogSlideAnim);
	            menuD.show();
	            return true;
	        } catch (FileNotFoundException e) {                               
	            e.printStackTrace(); 
		    	Toast.makeText(this, "Error writing image", Toast.LENGTH_LONG).show();                       
	        } catch (IOException e) {                                        
	            e.printStackTrace();                                 
	        } 
		}
		return false;
	}
	
	/**
	 * Builds a date-and-time name such as yyyyMMdd_kkmmss.jpg; names are unique only to the
	 * second.
	 */
	private String GetFilename(){
		return DateFormat.format("yyyyMMdd_kkmmss", new Date().getTime()) + ".jpg";
	}
	
	/**
	 * Settings 1 to 5 map to 0.01, 0.25, 0.50, 0.75 and 1.00 and replace the argument. With
	 * setting 0 nothing is changed unless the argument is 0.30: the back key's call with 0.30 sets
	 * 30%, while the start-up call with 0 leaves the system brightness.
	 */
	private void setBrightness(float brightness){
    	switch (cameraSetup.screenBrightness){
	    	case 1 : brightness = 0.01f;	
	    		break;
	    	case 2 : brightness = 0.25f;	
				break;
			case 3 : brightness = 0.50f;	
				break;
			case 4 : brightness = 0.75f;	
				break;
			case 5 : brightness = 1.00f;	
				break;
    	} 
    	LayoutParams params = getWindow().getAttributes();
    	if (cameraSetup.screenBrightness > 0)
    		params.screenBrightness = brightness;
    	// turn the button brightness off for completely black out/self timer
    	if (cameraSetup.screenBrightness == 1)
    		params.buttonBrightness = 0.0f;
    	else{
    		// Any setting other than blackout gives full button backlight and hides the blank
    		// overlay.
    		params.buttonBrightness = 1.0f;
    		imageViewBlank.setVisibility(View.INVISIBLE);
    	}
    	// This value is used when turning the screen back on
    	if (brightness == 0.30f)
    		params.screenBrightness = brightness;
    	
    	// Keeps the display from sleeping during timers and time lapses.
    	params.flags |= LayoutParams.FLAG_KEEP_SCREEN_ON;
    	getWindow().setAttributes(params);
    	
    }
	// Dims the screen and shows the blank image
	private void turnOffScreen(){
    	// Brightness goes to 0.01 rather than zero, with the black overlay covering the preview.
    	LayoutParams params = getWindow().getAttributes();
		params.buttonBrightness = 0.0f;
    	params.screenBrightness = 0.01f;
    	imageViewBlank.setVisibility(View.VISIBLE);
    	params.flags |= LayoutParams.FLAG_KEEP_SCREEN_ON;
    	getWindow().setAttributes(params);
	}
	
	/**
	 * Static so it can be called without an instance; release errors are ignored and the camera is
	 * left as it was when release throws.
	 */
	public static void closeCamera(){
		if (cameraSetup.camera != null){
			try{
			cameraSetup.camera.release();
			cameraSetup.camera = null;
			}catch(Exception e){}
		}
	}
	
	private void scanMediaFile(String path) {
		// A null MIME type lets the scanner infer the type from the .jpg extension; the completion
		// callback does nothing.
		MediaScannerConnection.scanFile(this, new String[] { path }, null, new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {} });
	}

	/**
	 * Each press steps off, on, auto and back to off, showing the matching button image, then
	 * applies the mode to the camera. A missing camera or an unsupported mode shows a toast.
	 */
	private void setFlashButton(){
	    buttonFlash = (Button) findViewById(R.id.buttonFlash);
        buttonFlash.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (isBlankScreenSet())
					return;
				try {
					Parameters hardwareParams = cameraSetup.camera.getParameters();
					if (flashToggle == 0){
					  buttonFlash.setBackgroundResource(R.drawable.flashbutton_p);
					  hardwareParams.setFlashMode(Parameters.FLASH_MODE_ON);
					  flashToggle++;
					}else if (flashToggle == 1){
					  buttonFlash.setBackgroundResource(R.drawable.flashbutton_pp);
					  hardwareParams.setFlashMode(Parameters.FLASH_MODE_AUTO);
					  flashToggle++;
					}else if (flashToggle == 2){
					  buttonFlash.setBackgroundResource(R.drawable.flashbutton);
					  hardwareParams.setFlashMode(Parameters.FLASH_MODE_OFF);
					  flashToggle = 0;
					} 
					cameraSetup.camera.setParameters(hardwareParams);
					
				}catch (Exception ex){
					Toast.makeText(CameraActivity.this, "Flash not supported.", Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	/**
	 * The sensor button works only when at least one light, sound or angle trigger is configured;
	 * it then cycles one shot, continuous and off.
	 */
	private void setSensorButton(){
	    buttonSensors = (Button) findViewById(R.id.buttonSensors);
        buttonSensors.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (isBlankScreenSet())
					return;
				if(!checkSensorSettings()){
					Toast.makeText(CameraActivity.this, "Sensor settings are off.", Toast.LENGTH_LONG).show();
					return;
				}
				if (sensorToggle == 0){
					buttonSensors.setBackgroundResource(R.drawable.sensorbutton_p);
					sensorToggle++;
					Toast.makeText(CameraActivity.this, "Sensor one shot", Toast.LENGTH_SHORT).show();
				} else if (sensorToggle == 1){
					buttonSensors.setBackgroundResource(R.drawable.sensorbutton_pp);
					sensorToggle++;
					Toast.makeText(CameraActivity.this, "Sensor continuous", Toast.LENGTH_SHORT).show();
				} else if (sensorToggle == 2){
					buttonSensors.setBackgroundResource(R.drawable.sensorbutton);
					sensorToggle = 0;
				}
			}
        });
	}
	
	/**
	 * The timer button works only when a self timer or interval is configured; it then cycles self
	 * timer, time lapse and off.
	 */
	private void setTimerButton(){
	    buttonTimer = (Button) findViewById(R.id.buttonTimer);
        buttonTimer.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (isBlankScreenSet())
					return;
				if(!checkTimerSettings()){
					Toast.makeText(CameraActivity.this, "Timer settings are off.", Toast.LENGTH_LONG).show();
					return;
				}
				if (timerToggle == 0){
					buttonTimer.setBackgroundResource(R.drawable.timerbutton_p);
					timerToggle++;
					Toast.makeText(CameraActivity.this, "Self Timer", Toast.LENGTH_SHORT).show();
				} else if (timerToggle == 1){
					buttonTimer.setBackgroundResource(R.drawable.timerbutton_pp);
					timerToggle++;
					Toast.makeText(CameraActivity.this, "Intervalometer", Toast.LENGTH_SHORT).show();
				} else if (timerToggle == 2){
					buttonTimer.setBackgroundResource(R.drawable.timerbutton);
					timerToggle = 0;
				}
			}
        });
	}
	
	/**
	 * The first press schedules a screen-off after 5000 ms; a second press before then removes the
	 * pending task. After the task has run, this button is blocked by isBlankScreenSet, and only
	 * the back key restores the screen.
	 */
	private void setScreenDispButton(){
	    buttonDispScreen = (Button) findViewById(R.id.buttonDispScreen);
        buttonDispScreen.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (isBlankScreenSet())
					return;
				if (screenDispToggle == 0){
					buttonDispScreen.setBackgroundResource(R.drawable.screendispbutton_p);
					screenDispToggle++;
					isScreenTurningOff = true; 
					Toast.makeText(CameraActivity.this, "Screen will turn OFF in 5 sec.", Toast.LENGTH_LONG).show();
					scrnOffRunnable = new Runnable() {
						   public void run() { 
							   if(isScreenTurningOff)
								 turnOffScreen();
							   screenOffButtonOff = true;
						   }
						};
					// A fresh handler is made for each countdown, and the second press removes the
					// task from that same handler.
					screenDisplayHandler = new Handler();
					screenDisplayHandler.postDelayed(scrnOffRunnable, 5000);
			
				} else if (screenDispToggle == 1){
					buttonDispScreen.setBackgroundResource(R.drawable.screendispbutton);
					screenDispToggle = 0;
					Toast.makeText(CameraActivity.this, "Screen ON.", Toast.LENGTH_LONG).show();
					isScreenTurningOff = false;
					screenDisplayHandler.removeCallbacks(scrnOffRunnable);
				} 
			}
        });
	}
	
	/**
	 * The dialog opens on finger release; the cyan tint shows only while pressed.
	 */
	private void setMenuButton(){
		buttonMenu = (ImageButton) findViewById(R.id.menuButton);
		buttonMenu.setBackgroundColor(Color.TRANSPARENT);
		buttonMenu.setVisibility(View.VISIBLE);
		buttonMenu.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) { 
					if (isBlankScreenSet())
						return false;
				// Returning false lets the button's own touch handling continue.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (isBlankScreenSet())
						return false;
					buttonMenu.setColorFilter(Color.CYAN);
				} else 
				if (event.getAction() == MotionEvent.ACTION_UP) {
					buttonMenu.clearColorFilter();
					MenuDialog menuD = new MenuDialog(CameraActivity.this, R.style.DialogSlideAnim);
					menuD.show();
				}
				return false;
			}
		});
	}

	/**
	 * Cycles the standard spiral through its four orientations. setRotateGuideButtonSt installs
	 * the same cycle with the alternate spiral images on the same button, and whichever was called
	 * last handles touches.
	 */
	private void setRotateGuideButton(){
		buttonRotateGuide.setVisibility(View.VISIBLE);
		buttonRotateGuide.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) { 
					if (isBlankScreenSet())
						return false;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					buttonRotateGuide.setColorFilter(Color.CYAN);
					if (isBlankScreenSet())
						return false;
					
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (rotateToggle == 0){
						imageViewGuides.setImageResource(R.drawable.golden_spiral_n);
						rotateToggle++;
					}else if (rotateToggle == 1){
						imageViewGuides.setImageResource(R.drawable.golden_spiral_m);
						rotateToggle++;
					}else if (rotateToggle == 2){
						imageViewGuides.setImageResource(R.drawable.golden_spiral_mm);
						rotateToggle++;
					}else if (rotateToggle == 3){
						imageViewGuides.setImageResource(R.drawable.golden_spiral);
						rotateToggle = 0;
					}
					// Clear color filter there
					buttonRotateGuide.clearColorFilter();
				}
				return false;
			}
		});
		
	}

	/**
	 * Same four-step cycle as setRotateGuideButton, using the images for guide mode 4.
	 */
	private void setRotateGuideButtonSt(){
		buttonRotateGuide.setVisibility(View.VISIBLE);
		buttonRotateGuide.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) { 
					if (isBlankScreenSet())
						return false;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					buttonRotateGuide.setColorFilter(Color.CYAN);
					if (isBlankScreenSet())
						return false;
					
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (rotateToggle == 0){
						imageViewGuides.setImageResource(R.drawable.golden_spiral_n_s);
						rotateToggle++;
					}else if (rotateToggle == 1){
						imageViewGuides.setImageResource(R.drawable.golden_spiral_m_s);
						rotateToggle++;
					}else if (rotateToggle == 2){
						imageViewGuides.setImageResource(R.drawable.golden_spiral_mm_s);
						rotateToggle++;
					}else if (rotateToggle == 3){
						imageViewGuides.setImageResource(R.drawable.golden_spiral_s);
						rotateToggle = 0;
					}
					// Clear color filter there
					buttonRotateGuide.clearColorFilter();
				}
				return false;
			}
		});	
	}
	
	/**
	 * The arrows exist only when a guide mode is set in the settings. setScreenOSD runs first and
	 * sets divineGuidesToggle, so the arithmetic below starts from a valid mode.
	 */
	private void setLeftRightArrows(){
		if (cameraSetup.divineProportions != 0){
		ImageButton buttonLeft = (ImageButton) findViewById(R.id.buttonLeft);
		buttonLeft.setVisibility(View.VISIBLE);
		buttonLeft.setBackgroundColor(Color.TRANSPARENT);
		buttonLeft.setOnTouchListener(new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) { 
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (isBlankScreenSet())
					return false;
				buttonLeft.setColorFilter(Color.CYAN);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (isBlankScreenSet())
					return false;
				// Steps back with wrap-around; for example, mode 1 gives 0, which becomes 5.
				int nextProportion = divineGuidesToggle - 1;
				if (nextProportion == 0){
						nextProportion = 5;
				}
				setDivineProportions(nextProportion);
				buttonLeft.clearColorFilter();
			}
			return false;
			}
		});
		
		ImageButton buttonRight = (ImageButton) findViewById(R.id.buttonRight);
		buttonRight.setVisibility(View.VISIBLE);
		buttonRight.setBackgroundColor(Color.TRANSPARENT);
		buttonRight.setOnTouchListener(new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) { 
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (isBlankScreenSet())
					return false;
				buttonRight.setColorFilter(Color.CYAN);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (isBlankScreenSet())
					return false;
				// Steps forward with wrap-around; for example, mode 5 gives 6, which becomes 1.
				int nextProportion = divineGuidesToggle + 1;
				if (nextProportion == 6){
						nextProportion = 1;
				}
				setDivineProportions(nextProportion);
				buttonRight.clearColorFilter();
			}
			return false;
			}
		});
		}
	}
	
	private void setSensorTextViews(){
		textViewLightSense = (TextView) findViewById(R.id.textViewLightSense);
		textViewAudioSense = (TextView) findViewById(R.id.textViewAudioSense);
		textViewLightSense.setText("");
		textViewAudioSense.setText("");
		// Each text view gets its own instance of the rotation, and fill-after keeps the text at
		// the final angle.
		RotateAnimation rotate = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.textrotate);
		rotate.setFillAfter(true);
		textViewLightSense.startAnimation(rotate);
		RotateAnimation rotate2 = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.textrotate);
		rotate2.setFillAfter(true);
		textViewAudioSense.startAnimation(rotate2);
	}
	
	/**
	 * Skipped for intent captures; setRingerOn is skipped in the same case, so the pair stays
	 * balanced.
	 */
	private void setRingerOff(){
		if (isAnIntent)
			return; // no ringer problems!
		AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		ringerVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
		ringerMode = mAudioManager.getRingerMode();
		// Mode and volume are saved before silencing, and setRingerOn restores both.
		mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
	}
	
	// Gives back the ringer mode and volume that setRingerOff saved
	private void setRingerOn(){
		if (isAnIntent)
			return;
		AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mAudioManager.setRingerMode(ringerMode);
		mAudioManager.setStreamVolume(AudioManager.STREAM_RING, ringerVolume, 0);	
	}
	
	/**
	 * Shows the horizon and grid overlays only when enabled, then applies the configured guide
	 * mode.
	 */
	private void setScreenOSD(){
		if (cameraSetup.isHorizonOn)
			imageViewHorizon.setVisibility(View.VISIBLE);
		if (cameraSetup.isGridOn)
			imageViewGrid.setVisibility(View.VISIBLE);
		setDivineProportions(cameraSetup.divineProportions);
	}
	
	/**
	 * The rotate button is hidden first, and only modes 3 and 4 show it again. Other values,
	 * including 0, leave the guide image unchanged but are still stored as the current mode.
	 */
	private void setDivineProportions(int pMode){
		buttonRotateGuide.setVisibility(View.INVISIBLE);
		switch (pMode){
			case 1:imageViewGuides.setImageResource(R.drawable.golden_sections);
				break;
			case 2:imageViewGuides.setImageResource(R.drawable.golden_triangles);
				break;
			case 3:setRotateGuideButton();
				imageViewGuides.setImageResource(R.drawable.golden_spiral);
				break;
			case 4:setRotateGuideButtonSt();
				imageViewGuides.setImageResource(R.drawable.golden_spiral_s);
				break;
			case 5:imageViewGuides.setImageResource(R.drawable.faceproportion);
				break;
		}
		divineGuidesToggle = pMode;
	}
	
	/**
	 * The capture lock was already taken by TakePictureNow, so nothing else can shoot during the
	 * countdown; for example, 10 gives a picture after 10000 ms.
	 */
	private void startSelfTimer(){
		if (aidSelfTimer != 0){
			Handler handler = new Handler(); 
			handler.postDelayed(new Runnable() {
			public void run() { 
				OnImageCapture();
			} 
			}, aidSelfTimer *1000);
		}
	}
		
	/**
	 * Shoots every aidTimeInterval seconds for aidDuration minutes on a background thread. With 1
	 * minute and 10 seconds, i runs 0, 10000 and so on up to 60000, giving 7 pictures, and the
	 * pass at 60000 clears the flag. A duration of 0 gives one picture.
	 */
	private void startIntervalometer(){
		if (aidTimeInterval != 0){
			isIntervalometer = true;
			new Thread(new Runnable() {   
			public void run() {    
				// For every Interval in milisecond unit
				for (int i = 0; i <= (aidDuration * 60 * 1000); i+= (aidTimeInterval * 1000)){
					// The user can stop a run through TakePictureNow, which clears
					// isIntervalometer; the check here and in the wait loop ends the thread.
					if(isIntervalometer == false)
						return;
					try{
						// Stop after the last picture that fits in the duration
						if (i + (aidTimeInterval * 1000) > (aidDuration * 60 * 1000))
							isIntervalometer = false;
						// Each picture takes the capture lock, which its review gives back
						isCameraFinish = false;
						// Camera hardware Takes Picture here  
						OnImageCapture();
						// The next picture comes after the interval, and not before the preview
						// has restarted
						Thread.sleep(aidTimeInterval * 1000);
						// If a review takes longer than the interval, the next shot waits in 50 ms
						// steps until jpegCallback releases the lock.
						while (!isCameraFinish && isIntervalometer)
							Thread.sleep(50);
					}catch(InterruptedException e){
		    			e.printStackTrace();
		    		}
		    	}
		    }
		}).start();
		}
	}

	/**
	 * True after the screen-off countdown has run, or in blackout mode, setting 1; most touch
	 * handlers return early while it holds.
	 */
	private boolean isBlankScreenSet(){
		if ((screenOffButtonOff) || (cameraSetup.screenBrightness == 1))
			return true;
		else
			return false;
	}
	
	private void loadSensorSettings(){
		String settings = new UserData().ReadSettings(CameraActivity.this, "sensorsettings.dat");
		// Expects at least nine comma-separated fields, with field 0 not read here. For example,
		// fields 1 to 8 of 5,Off,Off,300,Off,45,1,0 give a 5 s self timer, no interval or
		// duration, a 300 lux light trigger, no sound trigger, a 45-degree angle trigger, base
		// orientation 1 and auto-off disabled.
		String[] explodedLine = settings.split(",");
		aidSelfTimer = 0;
		if (!explodedLine[1].contentEquals("Off"))
			aidSelfTimer = Integer.parseInt(explodedLine[1]);
		aidTimeInterval = 0;
		if (!explodedLine[2].contentEquals("Off"))
			aidTimeInterval = Integer.parseInt(explodedLine[2]);
		aidDuration = 0;
		if (!explodedLine[3].contentEquals("Off"))
			aidDuration = Integer.parseInt(explodedLine[3]);
		aidLightTrigger = 0;
		if (!explodedLine[4].contentEquals("Off"))
			aidLightTrigger = Integer.parseInt(explodedLine[4]);
		aidSoundTrigger = 0;
		if (!explodedLine[5].contentEquals("Off"))
			aidSoundTrigger = Integer.parseInt(explodedLine[5]);
		aidAngleTrigger = -1;
		if (!explodedLine[6].contentEquals("Off"))
			aidAngleTrigger = Integer.parseInt(explodedLine[6]);
		// Field 7 is always parsed as a number and has no "Off" form.
		aidBaseOrientation = Integer.parseInt(explodedLine[7]);
		isCameraOffReady = false;
		if (explodedLine[8].contentEquals("1"))
			isCameraOffReady = true;
	}

	/**
	 * The angle trigger counts as set at 0 degrees because its off value is -1.
	 */
	private boolean checkSensorSettings(){
		if (aidLightTrigger != 0 || aidSoundTrigger != 0 || aidAngleTrigger != -1)
			return true;
		else 
			return false;
	}
	
	private boolean checkTimerSettings(){
		if (aidSelfTimer != 0 || aidTimeInterval != 0)
			return true;
		else 
			return false;
	}
	
	/**
	 * The sensor manager is fetched again on each call because stopAllSensors sets it to null, and
	 * setAccelerometerSensor needs it.
	 */
	private void InitializeSensors(){
		sensorManagerMain = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// The listeners of an earlier call are unregistered before new ones replace them
		sensorManagerMain.unregisterListener(sensorLightlistener);
		sensorManagerMain.unregisterListener(sensorRotationlistener);
		// Light and audio are started only for positive thresholds; the accelerometer is always
		// registered.
		if (aidLightTrigger > 0)
			startLightSensor();
		if (aidSoundTrigger > 0)
			startAudioSensor();
		setAccelerometerSensor();
	}
	
	/**
	 * Clearing isMicRunning and nulling mRecordInstance both end the audio loop, which checks each
	 * on every pass. The recorder is stopped and released here rather than in its thread.
	 */
	private void stopAllSensors(){
		if (sensorManagerMain != null){
		sensorManagerMain.unregisterListener(sensorLightlistener);
		lightSensor = null;
		sensorLightlistener = null;
		sensorManagerMain.unregisterListener(sensorRotationlistener);
		rotationSensor = null;
		sensorRotationlistener = null;
		sensorManagerMain = null;
		}
		// Also, stop audio sensor
		isMicRunning = false;
		if (mRecordInstance !=null){
				mRecordInstance.stop();
				mRecordInstance.release();
				mRecordInstance = null;
		}
		// Stop Orientation Listener
		orientationListener.disable();
	}
	
	/**
	 * Registers at the fastest rate and fires whenever lux reaches the threshold. For example,
	 * with a threshold of 300, a reading of 320 calls TakePictureSensor, which captures only when
	 * armed and free.
	 */
	private void startLightSensor(){
		if (sensorManagerMain != null){
			textViewLightSense.setText("");
			if (aidLightTrigger > 0){
				sensorLightlistener = new SensorEventListener(){
				public void onSensorChanged(SensorEvent event){
					lightQuantity = event.values;
					if (event.sensor.getType() == Sensor.TYPE_LIGHT){
						textViewLightSense.setText(String.valueOf(event.values[0]) + " lux");
						   // Trigger Condition, execute Here
						if (event.values[0] >= aidLightTrigger){
							TakePictureSensor();
						}
					}
				}
				
				public void onAccuracyChanged(Sensor sensor, int accuracy){ 
				  // Do something when accuracy change
				}
			};
			lightSensor = sensorManagerMain.getDefaultSensor(Sensor.TYPE_LIGHT);
			sensorManagerMain.registerListener(sensorLightlistener, lightSensor, SensorManager.SENSOR_DELAY_FASTEST);
			// The placeholder reading stays until the first sensor event replaces it.
			textViewLightSense.setText(10 + " lux");
		} 
	  }
	}
	
	// Sensitivity 0 uses the slowest sensor rate, 3 the fastest
	private void setAccelerometerSensor(){
		if (sensorManagerMain != null){
			// The listener ignores the values it receives, so this registration only sets the
			// sampling rate.
			sensorRotationlistener = new SensorEventListener(){
				public void onSensorChanged(SensorEvent event){
					event.sensor.getType();
				}
				
				public void onAccuracyChanged(Sensor sensor, int accuracy){
					 // Do something here if sensor accuracy changes. 
				}
			};
			int sensorSpeed;
			// Sensitivity values other than 0 to 3 fall back to the normal rate.
			switch (cameraSetup.sensorSensitivity){
 				case 0: sensorSpeed = SensorManager.SENSOR_DELAY_NORMAL;	
					break;
				case 1: sensorSpeed = SensorManager.SENSOR_DELAY_UI;
					break;
				case 2: sensorSpeed = SensorManager.SENSOR_DELAY_GAME;
					break;
				case 3: sensorSpeed = SensorManager.SENSOR_DELAY_FASTEST;
					break;
				default: sensorSpeed = SensorManager.SENSOR_DELAY_NORMAL;
			}
			rotationSensor = sensorManagerMain.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			sensorManagerMain.registerListener(sensorRotationlistener, rotationSensor, sensorSpeed);
		} 
	}
	
	/**
	 * At most one recorder runs at a time. Each loop pass reads a full buffer, computes the RMS
	 * and its dB level, sends a trigger message when the level reaches aidSoundTrigger, then sends
	 * the value and sleeps 500 ms.
	 */
	private void startAudioSensor(){
		if (mRecordInstance == null){
			textViewAudioSense.setText("");
			isMicRunning = true;
			// The minimum size is in bytes. The recorder is given twice that, and bufferSize is then
			// doubled again for use as a short count. bufferSize is volatile because the recording
			// thread reads it.
			bufferSize = AudioRecord.getMinBufferSize(FREQUENCY, CHANNEL, ENCODING);
			mRecordInstance = new AudioRecord(AudioSource.MIC,FREQUENCY,CHANNEL,ENCODING, bufferSize *2);
			bufferSize = AudioRecord.getMinBufferSize(FREQUENCY, CHANNEL, ENCODING) * 2;
			// The thread keeps its own recorder and ends once stopAllSensors has let it go
			final AudioRecord record = mRecordInstance;
			// The recording thread is not a UI thread, so results reach the screen only through
			// audioHandler.
			new Thread(new Runnable() {   
				 public void run() {    
					 record.startRecording();
					 double rmsValue = 0.0f;
					 int size = bufferSize;
			     short [] tempBuffer = new short [size];
			     while(isMicRunning == true && record == mRecordInstance) {
			      // The blocking read fills all size shorts before the RMS is computed.
			      record.read(tempBuffer,0,size);
			      rmsValue = 0;
			      // Each square is at most 32768 squared, which fits in an int, and the sum
			      // accumulates in a double.
			      for (int i= 0; i < size; i++){
			    	  rmsValue += (tempBuffer[i] * tempBuffer[i]);
			      }
			      // For example, if every sample is 1000, the RMS is 1000 and the level is 20
			      // times log10 of 1000, which is 60 dB; a 70 dB trigger needs an RMS of about
			      // 3162. Silence gives an RMS of 0 and a level of negative infinity.
			      rmsValue = Math.sqrt(rmsValue /size);
			      // Convert to Db
	    			double splValue = (20 * Math.log10(rmsValue));
	    			splValue = round (splValue,2);
					if (splValue >= aidSoundTrigger){
						Message msg = audioHandler.obtainMessage(1, "AudioTrigger");
						audioHandler.sendMessage(msg);
					}
		    	   	Message msg = audioHandler.obtainMessage(1, splValue);
					audioHandler.sendMessage(msg);
					try{
			    			Thread.sleep(500);
			    	}catch(InterruptedException e){
			    			e.printStackTrace();
			    	}
			  	}
			    }
			}).start();
		} 
	}
	
	private double round (double value, int decimalPlace){
		// BigDecimal cannot hold NaN or infinity (the log of a silent buffer): they pass through.
		if (Double.isNaN(value) || Double.isInfinite(value))
			return value;
		BigDecimal bd = new BigDecimal(Double.toString(value));
		// Half-up rounding to the given number of places; for example, 63.456 becomes 63.46.
		bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
		return bd.doubleValue();
	}
	
	/**
	 * Ends the process only when auto-off is set, the timer is in time-lapse mode and the run has
	 * stopped, either after its last picture or because the user stopped it.
	 */
	private void AutoTurnOffCamera(){
		if (isCameraOffReady)
			if (timerToggle == 2 && aidTimeInterval > 0 && isIntervalometer == false){
				finish();
				System.exit(0);
			}
	}
	
	public int getImageOrientation(){
	    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    // Maps display rotation 0 to 3 to 0, 90, 180 or 270 degrees; any other value returns 0.
	    int orientation = display.getOrientation();
	    int degrees = 0;
		if (orientation == 0)
			degrees = 0; 
		else
		if (orientation == 1)
			degrees = 90;
		else
		if (orientation == 2)
			degrees = 180;
		else
		if (orientation == 3)
			degrees = 270;
	    return degrees;
	}
	
	/**
	 * On release the icon goes back to its connection color, the session is set up and started,
	 * and the device list screen opens; if setup fails, only a toast is shown.
	 */
	private void setBluetoothButton(){
		buttonBluetooth = (ImageButton) findViewById(R.id.imageButtonBluetooth);
		buttonBluetooth.setBackgroundColor(Color.TRANSPARENT);
		buttonBluetooth.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) { 
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (isBlankScreenSet())
						return false;
					buttonBluetooth.setColorFilter(Color.CYAN);
				} else if (event.getAction() == MotionEvent.ACTION_UP){
			        if (isBtConnected)
			        	buttonBluetooth.setColorFilter(Color.GREEN);
			        else
			        	buttonBluetooth.clearColorFilter();
			        if (bluetoothConnection.setup() == false){
	                   Toast.makeText(CameraActivity.this, "Bluetooth not supported.", Toast.LENGTH_SHORT).show();
	                   return false;
			        }
	                // Start the Bluetooth services
	                bluetoothConnection.start();
	                bluetoothConnection.resume();
	                Intent serverIntent = new Intent(CameraActivity.this, DeviceListActivity.class);
	                startActivity(serverIntent);
				}
				return false;
			}
		});
	}
	
	/**
	 * Static so the menu or other screens can request discoverable mode without an instance.
	 */
	public static void makeDiscoverable(){
		bluetoothConnection.ensureDiscoverable();
	}
	
	/**
	 * Maps remote commands to the same actions as the on-screen controls; unknown commands are
	 * ignored.
	 */
	private void bluetoothTriggers(String triggerCommand){
		if (triggerCommand.equals("btxShutter")){
			TakePictureNow();
		}else if (triggerCommand.equals("btxFocus")){
			isCameraFocused = false;
			StartAutoFocus();
		}else if (triggerCommand.equals("btxFlash")){
		// Follows the same off, on, auto cycle as the flash button and keeps flashToggle and the
		// button image in step with it.
		try {
		 	Camera.Parameters hardwareParams = cameraSetup.camera.getParameters();
		    if (flashToggle == 0){
		       buttonFlash.setBackgroundResource(R.drawable.flashbutton_p);
		       hardwareParams.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
		       flashToggle++;
		    }else if (flashToggle == 1){
		       buttonFlash.setBackgroundResource(R.drawable.flashbutton_pp);
		       hardwareParams.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
		       flashToggle++;
		    }else if (flashToggle == 2){
		    	buttonFlash.setBackgroundResource(R.drawable.flashbutton);
		    	hardwareParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		    	flashToggle = 0;
		    } 
		    	cameraSetup.camera.setParameters(hardwareParams);	
		    }catch (Exception ex){
		 	     Toast.makeText(CameraActivity.this, "Flash not supported.", Toast.LENGTH_LONG).show();
		    }
		}
	}
	
	/**
	 * Messages are sent only when Bluetooth is enabled, a chat service exists and a device is
	 * connected; otherwise they are dropped.
	 */
	private void sendBtMessage(String message){
   	 	if (cameraSetup.isBluetoothOn && bluetoothConnection.mChatService != null && isBtConnected){
	       bluetoothConnection.sendMessage(message);
	  	}
	}
	
	/**
	 * Sends nothing itself: the next preview frame is passed once to previewCallback, which
	 * converts and sends it.
	 */
	public void sendPreviewBitmap(){
		if (cameraSetup.isBluetoothOn && bluetoothConnection.mChatService != null && isBtConnected){
	       cameraSetup.camera.setOneShotPreviewCallback (previewCallback);
	  	}
	}
	
	/**
	 * Every activity result is passed to the Bluetooth session.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		bluetoothConnection.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Converts an NV21-style frame into opaque ARGB pixels. The first width*height bytes hold
	 * luma, followed by interleaved V and U bytes at half resolution in both directions. A luma
	 * byte of 16 and neutral chroma of 128 give y, u and v of 0, which is opaque black.
	 */
	public int[] decodeYUV420SP(byte[] yuv420sp, int width, int height) {
	final int frameSize = width * height;
	int[] rgba = new int[width * height];
	for (int j = 0, yp = 0; j < height; j++) {
		// Two rows share one chroma row; for example, at 640x480 rows 4 and 5 start reading chroma
		// at 307200 + 2*640 = 308480.
		int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
		for (int i = 0; i < width; i++, yp++) {
		int r, g, b;
		// Luma below 16 is clamped to 0 so that dark pixels cannot go negative.
		int y = (yuv420sp[yp] & 0xff) - 16;
		if (y < 0)
			y = 0;
		// One V/U pair is read on each even column and reused for the odd column after it.
		if ((i & 1) == 0) {
			v = (0xff & yuv420sp[uvp++]) - 128;
			u = (0xff & yuv420sp[uvp++]) - 128;
		}
		int y1192 = 1192 * y;
		r = (y1192 + 1634 * v);
		g = (y1192 - 833 * v - 400 * u);
		b = (y1192 + 2066 * u);
		// Each channel is clamped to 18 bits, 0 to 262143, before its top 8 bits are shifted into
		// place.
		r = r < 0 ? 0 : ((r > 262143) ? 262143 : r);
		g = g < 0 ? 0 : ((g > 262143) ? 262143 : g);
		b = b < 0 ? 0 : ((b > 262143) ? 262143 : b);
		// The shifts move bits 10 to 17 of each channel into the red, green and blue bytes: r by
		// 6, g by 2 and b by 10.
		rgba[yp] = 0xff000000 | ((r << 6) & 0xff0000)
		| ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
		}
		}
   return rgba;
	}
	
	/**
	 * Sends the captured JPEG scaled down by resizeBitmapImage and recompressed at quality 75; the
	 * header carries fixed 640 and 480 values, not the decoded bitmap's size.
	 */
	private void sendCapturedPreview(byte[] data){
	  	 if (cameraSetup.isBluetoothOn && bluetoothConnection.mChatService != null  && isBtConnected){
			 Bitmap mBitmap = resizeBitmapImage(data, 480, 480);
		    ByteArrayOutputStream stream = new ByteArrayOutputStream();
		    mBitmap.compress(CompressFormat.JPEG, 75, stream);
		    byte[] byteArray = stream.toByteArray();
		    byte[] bytesEof = "EOF".getBytes();
		    ByteArrayBuffer arrayWithEof = new ByteArrayBuffer(byteArray.length + bytesEof.length);
		    arrayWithEof.append(byteArray, 0, byteArray.length);
		    arrayWithEof.append(bytesEof, 0, bytesEof.length);
		    byte[] byteArrayEof = arrayWithEof.toByteArray();
		    bluetoothConnection.sendMessage("previewSize," + "640," + "480," + byteArray.length + ",0,0,0,0");
		    bluetoothConnection.sendBytes(byteArrayEof);
		}
	}
	
	/**
	 * First reads only the image bounds, then decodes with a power-of-two sample size. For
	 * example, a 2592x1944 image against 480x480 scales by width because 2112 exceeds 1464;
	 * 2592/480 is 5, which rounds down to 4 and decodes to 648x486.
	 */
	private Bitmap resizeBitmapImage(byte[] data, int targetWidth, int targetHeight) { 
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inTempStorage = new byte[128];
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeByteArray(data, 0, data.length, options);
	    double sampleSize = 0;
	    // The side further from its target decides the ratio.
	    boolean scaleByHeight = Math.abs(options.outHeight - targetHeight) >= Math.abs(options.outWidth - targetWidth);
	    if(options.outHeight * options.outWidth * 2 >= 1638){
	        sampleSize = scaleByHeight ? options.outHeight / targetHeight : options.outWidth / targetWidth;
	        // Integer division and a floor of log2 give the largest power of two not above the
	        // ratio. An image smaller than the target gives a ratio of 0, log of 0 is negative
	        // infinity, and the power gives 0.
	        sampleSize = (int)Math.pow(2d, Math.floor(Math.log(sampleSize)/Math.log(2d)));
	    }   
	    try{
	        options.inTempStorage = new byte[16*1024];
	        options.inJustDecodeBounds = false;
	        // BitmapFactory treats a sample size of 0 or 1 as full size.
	        options.inSampleSize=(int)sampleSize;
	        bitMapImage = BitmapFactory.decodeByteArray(data, 0, data.length, options);
	    } catch(Exception ex){
	        try{
	            sampleSize = sampleSize * 2;
	        }catch(Exception ex1){}
	    }
	    // The bitmap is also kept in bitMapImage, and decodeByteArray yields null for data it
	    // cannot decode.
	    return bitMapImage;
	}
	
	// It's Orientation Listener handler 
	private class OrientationListener extends OrientationEventListener{	
		/**
		 * Receives device angles in degrees, 0 to 359, and keeps the horizon overlay, the JPEG
		 * rotation and the angle trigger in step with how the device is held.
		 */
		public OrientationListener(Context context){
			super(context);
		}
		
		@Override
		public void onOrientationChanged(int orientation){
		int horizonAngle = 0;
		// Tablets use the raw angle; phones offset it by 270 for the horizon and by 135 instead of
		// 45 for rotation, because their layout is in portrait.
		if (isTabletMode){
		  horizonAngle = -orientation;
		  // Rounds to the nearest quarter turn; for example, 300 gives 345/90 = 3, so 270, and 350
		  // gives 4, so 360, which wraps to 0.
		  imageRotation = ((orientation + 45) / 90) * 90;     
		  imageRotation = imageRotation % 360;
		} else{ 
		  horizonAngle = -orientation + 270;
		  // For example, 0 gives 135/90 = 1, so 90, and 100 gives 2, so 180.
		  imageRotation = ((orientation + 135) / 90) * 90;
		  imageRotation = imageRotation % 360;
		}
		// The user's bias shifts the horizon and all angle trigger comparisons below.
		horizonAngle += cameraSetup.horizonBias;
		if (cameraSetup.isHorizonOn == true){
		 // Start and end angles are equal, so the animation holds the image at a fixed rotation
		 // around its centre, and infinite repeat keeps that rotation applied.
		 RotateAnimation anim = new RotateAnimation(horizonAngle, horizonAngle, imageViewHorizon.getMeasuredWidth()/2,
				imageViewHorizon.getMeasuredHeight() / 2);
					anim.setInterpolator(new LinearInterpolator());
					anim.setRepeatCount(Animation.INFINITE);
			// Green marks exact level positions: any multiple of 90 from -360 to 360.
			if (horizonAngle == 360 || horizonAngle == 270 || horizonAngle == 180 || horizonAngle == 90 || horizonAngle == 0 
					|| horizonAngle == -360 || horizonAngle == -270 || horizonAngle == -180 || horizonAngle == -90 ){
				imageViewHorizon.setColorFilter(Color.GREEN);
			}
			else{
				imageViewHorizon.clearColorFilter();
			}
		  imageViewHorizon.startAnimation(anim);
		}
		 
		// Triggers need exact whole-degree equality with horizonAngle, and TakePictureSensor still
		// requires an armed sensor mode and a free camera.
		if (aidAngleTrigger > -1){
			if (aidBaseOrientation == 1){
				if (isTabletMode){
					if ((270 - aidAngleTrigger) == horizonAngle || ((270 - aidAngleTrigger) * -1) == horizonAngle ){ 
						imageViewHorizon.setColorFilter(Color.GREEN);
						TakePictureSensor();
					}
				}else{
					// For example, on a phone with base orientation 1, a 45-degree trigger and no
					// bias, this matches 225 or -45, which is a reported angle of 45 or 315.
					if ((270 - aidAngleTrigger) == horizonAngle || ((90 - aidAngleTrigger) * -1) == horizonAngle ){ 
						imageViewHorizon.setColorFilter(Color.GREEN);
						TakePictureSensor();
					}
				}
			}else{
				// A 90-degree trigger also accepts -270.
				if (aidAngleTrigger == 90){
					if (aidAngleTrigger == horizonAngle || -270 == horizonAngle ){ 
						imageViewHorizon.setColorFilter(Color.GREEN);
						TakePictureSensor();
					}
				}else{	
					// Any other trigger matches its own value or its negative; for example, 30
					// fires at 30 or -30.
					if (aidAngleTrigger == horizonAngle || (aidAngleTrigger * -1) == horizonAngle ){ 
						imageViewHorizon.setColorFilter(Color.GREEN);
						TakePictureSensor();
					}
				}
			}
		}
	  }
	}
}
