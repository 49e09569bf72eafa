package com.draronix.bigol.sensorcamera;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;

/**
 * The app's name and version; a touch or Back closes it.
 */
public class AboutDialog extends Dialog {

	public AboutDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		cancel();
		return true;
	}
}
