/*
 * Builds the camera preview view: the constructor loads saved options from camsettings.dat into
 * public fields, opens the camera, applies the saved picture size, preview size and JPEG quality,
 * and records the supported picture sizes in picsizes.dat. The surface callbacks then attach the
 * preview to the view's surface once it exists and start it once its size is known.
 */
package com.draronix.bigol.sensorcamera;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;

/**
 * The preview surface and the camera behind it, opened as the view is made, with the saved options
 * of camsettings.dat read by their index.
 */
public class CameraSetup extends SurfaceView implements SurfaceHolder.Callback {
	public Camera camera;
	public int reviewDuration;
	public String saveDir;
	public boolean isSoundOn;
	public boolean isVibrateOn;
	public int screenBrightness;
	public boolean isGridOn;
	public boolean isHorizonOn;
	public int divineProportions;
	public boolean isDCameraButtonOn;
	public boolean isDVolPButtonOn;
	public boolean isDVolMButtonOn;
	public int sensorSensitivity;
	public int horizonBias;
	public boolean isGeotagOn;
	public boolean isBluetoothOn;

	public CameraSetup(Context context) {
		super(context);
		// Fields are picked by fixed index: 1 review duration, 2 picture size, 3 folder, 4 JPEG
		// quality, 14 preview size, 23 Bluetooth. A record with fewer than 24 fields throws, and
		// so does a non-number in any parsed slot. In UserData's default record, index 23 reads
		// false.
		String[] settings = new UserData().ReadSettings(context, "camsettings.dat").split(",");
		reviewDuration = Integer.parseInt(settings[1]);
		saveDir = settings[3];
		isSoundOn = settings[5].contentEquals("true");
		isVibrateOn = settings[6].contentEquals("true");
		screenBrightness = Integer.parseInt(settings[7]);
		isGridOn = settings[8].contentEquals("true");
		isHorizonOn = settings[9].contentEquals("true");
		divineProportions = Integer.parseInt(settings[10]);
		isDCameraButtonOn = settings[11].contentEquals("true");
		isDVolPButtonOn = settings[12].contentEquals("true");
		isDVolMButtonOn = settings[13].contentEquals("true");
		sensorSensitivity = Integer.parseInt(settings[15]);
		horizonBias = Integer.parseInt(settings[16]);
		isGeotagOn = settings[17].contentEquals("true");
		isBluetoothOn = settings[23].contentEquals("true");
		new File(saveDir).mkdirs();

		camera = Camera.open();
		Camera.Parameters parameters = camera.getParameters();
		// picsizes.dat: 8 characters, the picture sizes, a comma, END (as OptionsActivity reads it)
		String sizes = "PICSIZE,";
		for (Size size : parameters.getSupportedPictureSizes()) {
			sizes += size.width + "x" + size.height + ",";
			// Sizes are matched as "WxH" text against the saved value, so 640 and 480 give
			// "640x480"; with no match, the camera keeps its own size.
			if ((size.width + "x" + size.height).contentEquals(settings[2]))
				parameters.setPictureSize(size.width, size.height);
		}
		for (Size size : parameters.getSupportedPreviewSizes()) {
			if ((size.width + "x" + size.height).contentEquals(settings[14]))
				parameters.setPreviewSize(size.width, size.height);
		}
		parameters.setJpegQuality(Integer.parseInt(settings[4]));
		camera.setParameters(parameters);
		// With sizes 640x480 and 320x240, this writes "PICSIZE,640x480,320x240,END".
		new UserData().WriteSettings(context, "picsizes.dat", sizes + "END");

		getHolder().addCallback(this);
		// Older Android versions need push buffers for a camera preview surface; newer ones set
		// the type themselves.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Runs on every size change, always after surfaceCreated has attached the display.
		camera.startPreview();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
