/*
 * Shows a full-width menu panel pinned to the bottom of the screen over an Activity, whose buttons
 * close the panel and then either open another screen or show an about dialog. onCreate inflates
 * the layout and attaches a touch listener to each of six image buttons. onAttachedToWindow then
 * sizes and positions the window from the screen size held statically in CameraActivity. Every
 * button highlights in cyan on press and acts on release. The four navigation buttons set
 * CameraActivity.activityDisplayed, finish the host and start their target, so the context passed
 * in must be an Activity.
 */
package com.draronix.bigol.sensorcamera;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageButton;

public class MenuDialog extends Dialog {

	/**
	 * Kept from the constructor; it is cast to Activity to finish the host and update the window
	 * layout, so a context that is not an Activity fails with ClassCastException on those paths.
	 */
	private Context mContext;

	private ImageButton imageButtonMenu;
	private ImageButton imageButtonOptions;
	private ImageButton imageButtonSensors;
	private ImageButton imageButtonImages;
	private ImageButton imageButtonGuide;
	private ImageButton imageButtonAbout;

	private GridView mGrid;

	/**
	 * theme is a style resource id passed straight to Dialog.
	 */
	public MenuDialog (Context context, int theme) {
		super(context, theme);
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content must be set before the button setup calls, since each one looks up its
		// button by id in this layout and would get null otherwise.
		setContentView(R.layout.menudialog);
		setMenuButton();
		setOptionsButton();
		setSensorsButton();
		setImagesButton();
		setGuideButton();
		setAboutButton();
	}

	@Override
	public boolean onKeyDown (int pKeyCode, KeyEvent pEvent) {
		boolean lReturnValue;
		// The Menu key closes the dialog and is reported as handled; every other key, Back
		// included, keeps Dialog's default handling.
		if (pKeyCode == KeyEvent.KEYCODE_MENU) {
			this.cancel();
			lReturnValue = true;
		}
		else {
			lReturnValue = super.onKeyDown(pKeyCode, pEvent);
		}
		return lReturnValue;
	}
	
	/**
	 * Layout can only be changed once the window is attached; its height is measured at the given
	 * width. For example, a screen height of 800 and a window height of 120 give y = 680, which
	 * puts the dialog flush with the bottom edge at full screen width.
	 */
	@Override
	public void onAttachedToWindow () {
		super.onAttachedToWindow();
		View lView = this.getWindow().getDecorView();
		WindowManager.LayoutParams lParams = (WindowManager.LayoutParams)lView.getLayoutParams();
		// Top-left gravity makes x and y absolute offsets from the screen's top-left corner
		// instead of offsets from a centred position.
		lParams.gravity = Gravity.TOP | Gravity.LEFT;
		lParams.x = 0;
		// Width is forced to the screen width, while height may grow only up to the screen height,
		// so the measured height is the content's own height.
		lView.measure(View.MeasureSpec.makeMeasureSpec(CameraActivity.screenWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(CameraActivity.screenHeight, View.MeasureSpec.AT_MOST));
		lParams.y = CameraActivity.screenHeight-lView.getMeasuredHeight();
		lParams.width = CameraActivity.screenWidth;
		((Activity)mContext).getWindowManager().updateViewLayout(lView, lParams);
	}

	private void setMenuButton () {
		imageButtonMenu = (ImageButton) findViewById(R.id.imageButtonMenu);

		// This button tints its image with a colour filter, unlike the others, which change their
		// background, and on release it only closes the menu.
		imageButtonMenu.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					imageButtonMenu.setColorFilter(Color.CYAN);
				}

				else if (event.getAction() == MotionEvent.ACTION_UP) {
					imageButtonMenu.clearColorFilter();
					cancel();
				}
				// Returning false leaves the event unconsumed, so the button's own touch handling
				// still runs after this listener.
				return false;
			}
		});
	}

	private void setSensorsButton () {
		imageButtonSensors = (ImageButton) findViewById(R.id.imageButtonSensors);

		imageButtonSensors.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					imageButtonSensors.setBackgroundColor(Color.CYAN);
				}

				else if (event.getAction() == MotionEvent.ACTION_UP) {
					imageButtonSensors.setBackgroundColor(Color.TRANSPARENT);
					// Set before the host is finished; the menu and about buttons leave this
					// static flag untouched.
					CameraActivity.activityDisplayed = true;
					cancel();
					((Activity)mContext).finish();
					// finish only asks the host to close, so mContext can still start the next
					// activity here.
					Intent sensorsIntent = new Intent(mContext, SensorsActivity.class);
					mContext.startActivity(sensorsIntent);
				}
				return false;
			}
		});
	}

	private void setOptionsButton () {
		imageButtonOptions = (ImageButton) findViewById(R.id.imageButtonOptions);

		imageButtonOptions.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					imageButtonOptions.setBackgroundColor(Color.CYAN);
				}

				else if (event.getAction() == MotionEvent.ACTION_UP) {
					imageButtonOptions.setBackgroundColor(Color.TRANSPARENT);
					// Same sequence as the sensors button: set the flag, close the dialog, finish
					// the host, then launch the target.
					CameraActivity.activityDisplayed = true;
					cancel();
					((Activity)mContext).finish();
					Intent optionsIntent = new Intent(mContext, OptionsActivity.class);
					mContext.startActivity(optionsIntent);
				}
				return false;
			}
		});
	}

	private void setImagesButton () {
		imageButtonImages = (ImageButton) findViewById(R.id.imageButtonImages);

		imageButtonImages.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					imageButtonImages.setBackgroundColor(Color.CYAN);
				}

				else if (event.getAction() == MotionEvent.ACTION_UP) {
					imageButtonImages.setBackgroundColor(Color.TRANSPARENT);
					// Same sequence again, with GalleryActivity as the target.
					CameraActivity.activityDisplayed = true;
					cancel();
					((Activity)mContext).finish();
					Intent galleryIntent = new Intent(mContext, GalleryActivity.class);
					mContext.startActivity(galleryIntent);
				}
				return false;
			}
		});
	}

	private void setGuideButton () {
		imageButtonGuide = (ImageButton) findViewById(R.id.imageButtonGuide);

		imageButtonGuide.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					imageButtonGuide.setBackgroundColor(Color.CYAN);
				}

				else if (event.getAction() == MotionEvent.ACTION_UP) {
					imageButtonGuide.setBackgroundColor(Color.TRANSPARENT);
					// Same sequence again, with HelpActivity as the target.
					CameraActivity.activityDisplayed = true;
					cancel();
					((Activity)mContext).finish();
					Intent helpIntent = new Intent(mContext, HelpActivity.class);
					mContext.startActivity(helpIntent);
				}
				return false;
			}
		});
	}

	private void setAboutButton () {
		imageButtonAbout = (ImageButton) findViewById(R.id.imageButtonAbout);

		imageButtonAbout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					imageButtonAbout.setBackgroundColor(Color.CYAN);
				}

				else if (event.getAction() == MotionEvent.ACTION_UP) {
					imageButtonAbout.setBackgroundColor(Color.TRANSPARENT);
					// The about dialog is shown before this one is cancelled; unlike the
					// navigation buttons, the host Activity stays open and activityDisplayed is
					// not set.
					AboutDialog aboutDialog = new AboutDialog(mContext, R.style.CustomAboutTheme);
					aboutDialog.show();
					cancel();
				}
				return false;
			}
		});
	}

}
