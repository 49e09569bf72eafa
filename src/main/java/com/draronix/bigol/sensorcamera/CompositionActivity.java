package com.draronix.bigol.sensorcamera;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * The composition guides in plain words; Back returns to the camera, as the help screen's does.
 */
public class CompositionActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.composition);
	}

	@Override
	public boolean onKeyDown(int pKeyCode, KeyEvent pEvent) {
		if (pKeyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(CompositionActivity.this, CameraActivity.class));
			this.finish();
			return true;
		}
		return super.onKeyDown(pKeyCode, pEvent);
	}
}
