/*
 * Shows a confirm panel anchored to the bottom of the screen over an Activity, with a capture
 * button and an OK button. onCreate wires both buttons. onAttachedToWindow narrows the window by a
 * tenth of the screen height and centres it horizontally. The capture button and the Back key both
 * call CameraActivity.resetCameraIntent, while OK reports RESULT_OK to the host, finishes it and
 * ends the process.
 */
package com.draronix.bigol.sensorcamera;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

public class OkCancelDialog extends Dialog {

	private Context mContext;

	private ImageButton imageButtonCapture;
	private ImageButton imageButtonOk;

	public OkCancelDialog (Context context, int theme) {
		super(context, theme);
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.okcanceldialog);
		setCameraButton();
		setOkButton();
	}

	@Override
	public boolean onKeyDown (int pKeyCode, KeyEvent pEvent) {
		boolean lReturnValue;
		// Menu closes the panel without the reset call; Back calls
		// CameraActivity.resetCameraIntent before the default handling runs.
		if (pKeyCode == KeyEvent.KEYCODE_MENU) {
			this.cancel();
			lReturnValue = true;
		}
		else {
			if (pKeyCode == KeyEvent.KEYCODE_BACK) {
				CameraActivity.resetCameraIntent();
			}
			lReturnValue = super.onKeyDown(pKeyCode, pEvent);
		}
		return lReturnValue;
	}

	@Override
	public void onAttachedToWindow () {
		super.onAttachedToWindow();
		View lView = this.getWindow().getDecorView();
		WindowManager.LayoutParams lParams = (WindowManager.LayoutParams)lView.getLayoutParams();
		lParams.gravity = Gravity.TOP | Gravity.LEFT;
		// Example: a 480x800 screen gives width = 480 - 800*0.1 = 400 and x = (480 - 400) / 2 =
		// 40, leaving equal 40-pixel side margins.
		int width = (int) (CameraActivity.screenWidth-CameraActivity.screenHeight*0.1);
		lParams.x = (CameraActivity.screenWidth - width) / 2;
		lView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(CameraActivity.screenHeight, View.MeasureSpec.AT_MOST));
		// The window's top is placed its measured height above the screen bottom, so it sits flush
		// with the bottom edge.
		lParams.y = CameraActivity.screenHeight-lView.getMeasuredHeight();
		lParams.width = width;
		((Activity)mContext).getWindowManager().updateViewLayout(lView, lParams);
	}

	private void setCameraButton () {
		imageButtonCapture = (ImageButton) findViewById(R.id.imageButtonCapture);

		imageButtonCapture.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					imageButtonCapture.setBackgroundColor(Color.CYAN);
				}

				else if (event.getAction() == MotionEvent.ACTION_UP) {
					imageButtonCapture.setBackgroundColor(Color.TRANSPARENT);
					// The dialog is cancelled first, then the same reset call that the Back key
					// makes is issued.
					cancel();
					CameraActivity.resetCameraIntent();
				}
				// Returning false lets the button's own touch handling continue.
				return false;
			}
		});
	}

	private void setOkButton () {
		imageButtonOk = (ImageButton) findViewById(R.id.imageButtonOk);

		imageButtonOk.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					imageButtonOk.setBackgroundColor(Color.CYAN);
				}

				else if (event.getAction() == MotionEvent.ACTION_UP) {
					imageButtonOk.setBackgroundColor(Color.TRANSPARENT);
					((Activity)mContext).setResult(Activity.RESULT_OK);
					cancel();
					((Activity)mContext).finish();
					// The process is terminated right after the host is asked to finish, so no
					// code after this call runs.
					System.exit(0);
				}
				return false;
			}
		});
	}

}
