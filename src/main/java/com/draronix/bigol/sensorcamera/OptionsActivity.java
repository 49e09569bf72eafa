/*
 * Presents a screen of camera settings, fills its widgets from a comma-separated settings file
 * when it opens and writes them back to that file when the BACK key leaves it. onCreate binds
 * every widget, wires the JPEG quality bar and the link buttons, sets up two advertisement helpers
 * and then calls LoadSettings. LoadSettings also reads a second file to build the resolution list.
 * The settings string is positional: SaveSettings writes fields 0 to 33 plus an END marker, and
 * LoadSettings reads them back by the same indexes, so the two methods must change together.
 * Options menu presets only change widget states, and they reach the file only through a later
 * BACK-key save.
 */
package com.draronix.bigol.sensorcamera;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;

/**
 * The widget fields below are null until onCreate binds them, and every load, save and preset
 * method relies on that binding having happened.
 */
public class OptionsActivity extends SherlockActivity {
		private Spinner spinnerReview;
		private Spinner spinnerResolution;
		private EditText editTextSaveDir;
		private TextView TextViewJpgQuality;
		private ToggleButton ToggleButtonSound;
		private ToggleButton ToggleButtonVibration;
		private Spinner spinnerLcdBrightness;
		private ToggleButton ToggleButtonGrid;
		private ToggleButton ToggleButtonHorizon;
		private Spinner spinnerDivineProp;
		private ToggleButton ToggleButtonHardCamButton;
		private ToggleButton ToggleButtonVolumeP;
		private ToggleButton ToggleButtonVolumeM;
		private ToggleButton ToggleButtonGeoTag;
		private Spinner spinnerSensorSensitivity;
		private EditText editTextHorizonBias;
		private ToggleButton ToggleButtonBluetooth;
		private SeekBar seekBarJpegQuality;
		private Button buttonFacebook;
		private Button buttonTwitter;
		private Button buttonPro;
		private Button buttonRating;
		/**
		 * Both helpers are built on the same view id and differ only in the boolean flag; only the
		 * second gets interstitial setup and is shown on BACK.
		 */
		private AdMob mAdvertisement;
		private AdMob mAdvertInterstitial;
		
		/**
		 * Holds field 14 of the settings string as loaded and writes it back unchanged, because no
		 * widget on this screen edits it.
		 */
		private String previewSize;


	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.options);
	        
	        //Review
	        spinnerReview = (Spinner) findViewById(R.id.spinnerReview);
	        //Resolution
	        spinnerResolution = (Spinner) findViewById(R.id.spinnerResolution);
	        //Save Directory
	        editTextSaveDir = (EditText) findViewById(R.id.editTextSaveDir);
	        //Jpeg image quality SeekBar
	        seekBarJpegQuality = (SeekBar) findViewById(R.id.seekBarJpegQuality);
	        TextViewJpgQuality = (TextView) findViewById(R.id.TextViewJpgQuality);
	        // The listener is installed before the maximum is set, giving a range of 0 to 100; the
	        // saved progress is restored later by LoadSettings.
	        InitializeImageQualityBar();
	        seekBarJpegQuality.setMax(100);
	        //Sound
	        ToggleButtonSound = (ToggleButton) findViewById(R.id.ToggleButtonSound);
	        //Vibration
	        ToggleButtonVibration = (ToggleButton) findViewById(R.id.ToggleButtonVibration);
	        //Backlight
	        spinnerLcdBrightness = (Spinner) findViewById(R.id.spinnerLcdBrightness);
	        //Grid
	        ToggleButtonGrid = (ToggleButton) findViewById(R.id.ToggleButtonGrid);
	        //HorizonLine
	        ToggleButtonHorizon = (ToggleButton) findViewById(R.id.ToggleButtonHorizon);
	        //Divine Proportion
	        spinnerDivineProp = (Spinner) findViewById(R.id.spinnerDivineProp);
	        //hard Cam Button
	        ToggleButtonHardCamButton = (ToggleButton) findViewById(R.id.ToggleButtonHardCamButton);
	        //Volume +
	        ToggleButtonVolumeP = (ToggleButton) findViewById(R.id.ToggleButtonVolumeP);
	        //Volume -
	        ToggleButtonVolumeM = (ToggleButton) findViewById(R.id.ToggleButtonVolumeM);
	        //GeoTag
	        ToggleButtonGeoTag = (ToggleButton) findViewById(R.id.ToggleButtonGeoTag);
	        //Sensor Sensitivity
	        spinnerSensorSensitivity = (Spinner) findViewById(R.id.spinnerSensorSensitivity);
	        //Horizon Bias
	        editTextHorizonBias = (EditText) findViewById(R.id.editTextHorizonBias);
	        
	        ToggleButtonBluetooth = (ToggleButton) findViewById(R.id.ToggleButtonBluetooth);
	        ToggleButtonBluetooth.setOnClickListener(new View.OnClickListener() {
	        	
	            public void onClick(View v) {
	            }

	        });
	        
	        spinnerReview.setOnItemSelectedListener(new ReviewSelectedListener());

	        spinnerResolution.setOnItemSelectedListener(new ResolutionSelectedListener());
	        
	        buttonFacebook = (Button) findViewById(R.id.buttonFacebook);
	        buttonFacebook.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
		        	// Each link button sends its address with ACTION_VIEW and lets the system pick
		        	// the handling app; if no installed app matches, startActivity throws
		        	// ActivityNotFoundException.
		        	startActivity(
		        		new Intent(
		        			Intent.ACTION_VIEW, 
		        			Uri.parse("http://social.example/pages/camera-app")
		        		)
		        	);
	        	}
			});
	        	
	        buttonTwitter = (Button) findViewById(R.id.buttonTwitter);
	        buttonTwitter.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
	        		startActivity(
	        			new Intent(
	        				Intent.ACTION_VIEW, 
	        				Uri.parse("https://twitter.com/intent/tweet?related=SensorCamera&text=I%27m+using+%23SensorCamera+on+my+Android%21+Check+it+out+at+https%3A%2F%2Fmarket.android.com/details?id=com.draronix.bigol.sensorcamera")
	        			)
	        		);
	        	}
			});
	        
	        buttonRating = (Button) findViewById(R.id.buttonRating);
	        buttonRating.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
		        	startActivity(
		        		new Intent(
		        			Intent.ACTION_VIEW, 
		        			Uri.parse("market://details?id=com.draronix.bigol.sensorcamera")
		        		)
		        	);
	        	}
			});
	        	        
	        // Keeps the soft keyboard closed on entry, even though the form contains text fields.
	        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	
	        // The banner is shown and the interstitial prepared here, so the BACK handler only has
	        // to show the interstitial.
	        mAdvertisement = new AdMob(this, R.id.game_ad, true);
	        mAdvertInterstitial= new AdMob(this, R.id.game_ad, false);
	        mAdvertInterstitial.initInterstitialAds();
	        showAd();
	        
	        // Must come last, because it fills the widgets bound above; the resolution spinner
	        // also gets its adapter only inside this call.
	        LoadSettings();
	    }

	    /** Handle the BACK button: save the options and return to the camera */
	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        boolean bHasUsedEvent = false;
	          
	        if(keyCode == KeyEvent.KEYCODE_BACK)
	        {
	        	// Order matters: settings are written before the camera activity starts and this
	        	// one finishes, so the file already holds the current widget state when the next
	        	// screen runs.
	        	showInterstAd();
	        	SaveSettings(); //Save Options
	            Intent cameraIntent = new Intent(OptionsActivity.this, CameraActivity.class);
	            startActivity(cameraIntent);
	            this.hideAd();
	        	finish(); //Terminate OptionsActivity
	            // Returning true consumes BACK, so the superclass's own BACK handling does not run
	            // as well.
	            bHasUsedEvent = true;
	        }
	        else bHasUsedEvent = super.onKeyDown(keyCode, event);
			
	        return bHasUsedEvent;
	    } 
	   
	    @Override
	    public boolean onCreateOptionsMenu(Menu menu) { 
	       super.onCreateOptionsMenu(menu);
	       getSupportMenuInflater().inflate(R.menu.optionmenu, menu);
	        return true;
	    }
	   
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        boolean resp = true;
	        // Returns true for the five handled menu items and otherwise passes the superclass's
	        // answer through.
	        switch(item.getItemId()) {
	        case R.id.menuquit:
	        	// Ends the process directly without calling SaveSettings, so widget changes made
	        	// since opening are not written.
	        	finish();
	        	System.exit(0);
	        	break;
	        case R.id.menuspy:
	        	presetSpy();
	        	break;
	        case R.id.menucompose:
	        	presetCompose();
	        	break;
	        case R.id.menubright:
	        	presetBright();
	        	break;
	        case R.id.menudefault:
	        	presetDefault();
	        	break;
	        default:
	            resp= super.onOptionsItemSelected(item);
	            break;            
	       }
	    return resp;
	   	}
	    
		//**** Advert Methods ****
		protected void showAd(){
			mAdvertisement.showAdvertisement();
		}
		
		protected void hideAd(){
			mAdvertisement.hideAdvertisement();
		}
		
		protected void showInterstAd(){
			mAdvertInterstitial.showInterstitial();
		}
		
		/**
		 * Reads camsettings.dat, splits it on commas and pushes each positional field into its
		 * widget; field 0 is skipped. The file must contain at least 24 fields, because indexes up
		 * to 23 are read and nothing here catches index or number-format errors.
		 */
		private void LoadSettings(){
			UserData userData = new UserData();
			String cSettings;
			String[] settings;
			cSettings = userData.ReadSettings(this, "camsettings.dat");
			settings = cSettings.split(",");
					
			// Spinner fields are parsed as selection positions, taken from the number SaveSettings
			// wrote through getSelectedItemId.
			spinnerReview.setSelection(Integer.parseInt(settings[1]));
			
			cSettings = userData.ReadSettings(this, "picsizes.dat"); 
			int index = cSettings.indexOf("END");
			// Drops the first 8 characters and the one character just before END. For example,
			// with eight leading characters followed by "640x480,320x240,END", END sits at 24, so
			// substring(8, 23) yields "640x480,320x240".
			String sizes = cSettings.substring(8, index - 1);
			String[] size = sizes.split(",");
			
			// The adapter is rebuilt from the file on every load, so the resolution choices come
			// from picsizes.dat rather than from the layout.
			ArrayAdapter<?> adapter = new ArrayAdapter<Object>(this, android.R.layout.simple_spinner_item, size);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerResolution.setAdapter(adapter); 
			
			index = 0;
			// Picks the last list entry equal to field 2, and if nothing matches the index stays
			// 0, so the first size is selected. For example, sizes {640x480, 320x240} with field 2
			// equal to 320x240 gives index 1.
			for (int i=0; i<size.length; i++){
				if (size[i].contentEquals(settings[2])) index = i;
			} 
			spinnerResolution.setSelection(index);
	     
			editTextSaveDir.setText(settings[3]); 
			editTextSaveDir.setPressed(false);
		        
			seekBarJpegQuality.setProgress(Integer.parseInt(settings[4]));
			// The label is set straight from the stored text; setProgress may also fire
			// onProgressChanged, which writes the same label for values above 0.
			TextViewJpgQuality.setText("JPEG Quality (" + settings[4] + ")");
			
			// Boolean fields are stored as the text true or false, and any other text, including a
			// different case, reads as unchecked.
			ToggleButtonSound.setChecked(settings[5].contentEquals("true"));
			
			ToggleButtonVibration.setChecked(settings[6].contentEquals("true"));
			
			spinnerLcdBrightness.setSelection(Integer.parseInt(settings[7]));
			
			ToggleButtonGrid.setChecked(settings[8].contentEquals("true"));
			
			ToggleButtonHorizon.setChecked(settings[9].contentEquals("true"));
			
			spinnerDivineProp.setSelection(Integer.parseInt(settings[10]));
			
			ToggleButtonHardCamButton.setChecked(settings[11].contentEquals("true"));
			
			ToggleButtonVolumeP.setChecked(settings[12].contentEquals("true"));
			
			ToggleButtonVolumeM.setChecked(settings[13].contentEquals("true"));
			
			previewSize = settings[14];
			
			spinnerSensorSensitivity.setSelection(Integer.parseInt(settings[15]));
			
			editTextHorizonBias.setText(settings[16]);
			
			ToggleButtonGeoTag.setChecked(settings[17].contentEquals("true"));
			
			// Only field 23 is read from the later range; fields 18 to 22 and 24 to 33 are padding
			// with no widget behind them.
			ToggleButtonBluetooth.setChecked(settings[23].contentEquals("true"));
		}
		
		private void CheckPictureDir(String strDirectory){
			// mkdirs creates the directory along with any missing parents; a failure is only
			// logged, so the caller carries on with the path as typed.
			File directory = new File(strDirectory);
			//Check if the directory needs to be created then create the directory.
			if(!directory.exists() && !directory.mkdirs()){
				Log.e("SensorCamera", "Error creating:"+strDirectory);
			}
		}   
		
		private void SaveSettings(){
			// Builds the same positional string that LoadSettings parses, one comma-prefixed field
			// per widget with its index noted beside it, then hands the whole string over to be
			// written to camsettings.dat.
			String cSettings = "INIT"; 			//0
			
			long intReview = spinnerReview.getSelectedItemId();
			cSettings += ("," + intReview); 	//1
			
			String strImageSize = spinnerResolution.getSelectedItem().toString();
			cSettings += ("," + strImageSize); //2
			
			String strSaveDir = editTextSaveDir.getText().toString();
			cSettings += ("," + strSaveDir); 	//3
			// The directory is created after its path is appended, so a path that cannot be
			// created is still stored.
			CheckPictureDir(strSaveDir);
			
			int imageQuality = seekBarJpegQuality.getProgress();
			// Quality 0 is stored as 1, matching the label the seek bar listener shows; for
			// example, progress 0 saves 1 and progress 85 saves 85.
			if (imageQuality == 0) imageQuality = 1;
			cSettings += ("," + imageQuality);	//4
			
			boolean isSoundOn = ToggleButtonSound.isChecked();
			cSettings += ("," + isSoundOn); 	//5	
			
			boolean isVibrationOn = ToggleButtonVibration.isChecked();
			cSettings += ("," + isVibrationOn); //6
			
			long intBacklight = spinnerLcdBrightness.getSelectedItemId();
			cSettings += ("," + intBacklight); 	//7
			
			boolean isScreenGridOn = ToggleButtonGrid.isChecked();
			cSettings += ("," + isScreenGridOn);//8
			
			boolean isScreenHorizonOn = ToggleButtonHorizon.isChecked();
			cSettings += ("," + isScreenHorizonOn); //9	
			
			long intDivProp = spinnerDivineProp.getSelectedItemId();
			cSettings += ("," + intDivProp); //10	
			
			boolean isCamButtonOn = ToggleButtonHardCamButton.isChecked();
			cSettings += ("," + isCamButtonOn); //11
			
			boolean isVolumePOn = ToggleButtonVolumeP.isChecked();
			cSettings += ("," + isVolumePOn); 	//12
			
			boolean isVolumeMOn = ToggleButtonVolumeM.isChecked();
			cSettings += ("," + isVolumeMOn); 	//13
			
			cSettings += ("," + previewSize); 	//14
			
			cSettings += ("," + spinnerSensorSensitivity.getSelectedItemId()); 	//15
			
			int horizonBias = 0;
			// Blank or non-integer text, such as an empty field or 12.5, falls back to 0, so field
			// 16 always holds an integer.
			try {  
			    horizonBias = Integer.parseInt(editTextHorizonBias.getText().toString());  
			  } catch(Exception e) {  
				  horizonBias = 0; 
			  }  
			cSettings += ("," + horizonBias); 					//16
			
			cSettings += ("," + ToggleButtonGeoTag.isChecked()); //17
			
			// These five zeros keep field 23 at its index, so LoadSettings finds the bluetooth
			// flag where it expects it.
			cSettings += ",0,0,0,0,0"; 		//18,19,20,21,22
			
			boolean isBluetoothOn = ToggleButtonBluetooth.isChecked();
			cSettings += ("," + isBluetoothOn); 	//23
			
			// END follows field 33, giving 35 comma-separated tokens in all.
			cSettings += ",0,0,0,0,0,0,0,0,0,0,END";	//24,25,26,27,28,29,30,31,32,33
			
			new UserData().WriteSettings(this, "camsettings.dat", cSettings);
		}
		
		public class ReviewSelectedListener implements AdapterView.OnItemSelectedListener {

		    @Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id){
		    	
		    }
		    @Override
			public void onNothingSelected(AdapterView<?> parent) {
		      // Do Nothing
		    }
		}
		
		public class ResolutionSelectedListener implements AdapterView.OnItemSelectedListener {

		    @Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		    	
		    }
		    @Override
			public void onNothingSelected(AdapterView<?> parent) {
		      // Do Nothing
		    }
		}
		
		/**
		 * Keeps the label in step with the bar: any progress above 0 shows its own value, and
		 * releasing the bar at 0 shows 1, the value SaveSettings actually stores.
		 */
		private void InitializeImageQualityBar(){
			//Define a SeekBar to set picture quality.
			SeekBar.OnSeekBarChangeListener seekbarImageQualityListener = 
				new SeekBar.OnSeekBarChangeListener() { 
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {	 
						// onProgressChanged never writes the label for progress 0, so the label is
						// corrected here when the user lets go at 0.
						if(seekBar.getProgress() == 0)
						{
							TextViewJpgQuality.setText("JPEG Quality (1)");
						}
					} 
					@Override 
					public void onStartTrackingTouch(SeekBar seekBar) {
						
					}          
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						//progress = set picture quality.
						if(progress > 0){	
							TextViewJpgQuality.setText("JPEG Quality (" + progress + ")");
						}
					} 
				};
				seekBarJpegQuality.setOnSeekBarChangeListener(seekbarImageQualityListener);
		}
		//**** Menu Presets *****	
		private void presetCompose(){
			// Compose, Bright and Spy only set the capture-behaviour widgets, so resolution, save
			// directory, JPEG quality, sensor sensitivity, horizon bias and bluetooth keep their
			// current values. Compose and Bright differ only in the brightness spinner position, 0
			// against 5.
			spinnerReview.setSelection(2);
			ToggleButtonSound.setChecked(true);
			ToggleButtonVibration.setChecked(false);
			spinnerLcdBrightness.setSelection(0);
			spinnerDivineProp.setSelection(2);
			ToggleButtonGrid.setChecked(true);
			ToggleButtonHorizon.setChecked(true);
			ToggleButtonHardCamButton.setChecked(true);
			ToggleButtonVolumeP.setChecked(false);
			ToggleButtonVolumeM.setChecked(false);
			ToggleButtonGeoTag.setChecked(true);
			Toast.makeText(OptionsActivity.this, "Composition preset selected.", Toast.LENGTH_LONG).show();
		}
		private void presetBright(){
			spinnerReview.setSelection(2);
			ToggleButtonSound.setChecked(true);
			ToggleButtonVibration.setChecked(false);
			spinnerLcdBrightness.setSelection(5);
			spinnerDivineProp.setSelection(2);
			ToggleButtonGrid.setChecked(true);
			ToggleButtonHorizon.setChecked(true);
			ToggleButtonHardCamButton.setChecked(true);
			ToggleButtonVolumeP.setChecked(false);
			ToggleButtonVolumeM.setChecked(false);
			ToggleButtonGeoTag.setChecked(true);
			Toast.makeText(OptionsActivity.this, "Bright preset selected.", Toast.LENGTH_LONG).show();
		}
		private void presetSpy(){
			// Turns sound off and vibration on, enables both volume toggles and disables the
			// hardware camera button toggle; the toast points the user to the volume keys as the
			// shutter.
			spinnerReview.setSelection(0);
			ToggleButtonSound.setChecked(false);
			ToggleButtonVibration.setChecked(true);
			spinnerLcdBrightness.setSelection(1);
			spinnerDivineProp.setSelection(0);
			ToggleButtonGrid.setChecked(true);
			ToggleButtonHorizon.setChecked(false);
			ToggleButtonHardCamButton.setChecked(false);
			ToggleButtonVolumeP.setChecked(true);
			ToggleButtonVolumeM.setChecked(true);
			ToggleButtonGeoTag.setChecked(true);
			Toast.makeText(OptionsActivity.this, "Spy Cam preset selected.\n" + "Note: Screen is Blank, use Volume buttons as shutter control.", Toast.LENGTH_LONG).show();
			}
		private void presetDefault(){
			spinnerReview.setSelection(2);
			// Default also resets the save directory, sensor sensitivity and horizon bias, which
			// the other presets leave alone. The directory is built from the external storage root
			// and is created only when SaveSettings runs later.
			String defaultSaveDir = Environment.getExternalStorageDirectory() + "/BwPictures";
			editTextSaveDir.setText(defaultSaveDir);
		    editTextSaveDir.setPressed(false);
			ToggleButtonSound.setChecked(true);
			ToggleButtonVibration.setChecked(false);
			spinnerLcdBrightness.setSelection(0);
			spinnerDivineProp.setSelection(0);
			ToggleButtonGrid.setChecked(true);
			ToggleButtonHorizon.setChecked(true);
			ToggleButtonHardCamButton.setChecked(true);
			ToggleButtonVolumeP.setChecked(false);
			ToggleButtonVolumeM.setChecked(false);
			ToggleButtonGeoTag.setChecked(false);
			spinnerSensorSensitivity.setSelection(0);
			editTextHorizonBias.setText("0");
			Toast.makeText(OptionsActivity.this, "Default preset selected.", Toast.LENGTH_LONG).show();
		}
}
