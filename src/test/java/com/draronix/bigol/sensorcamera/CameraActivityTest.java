package com.draronix.bigol.sensorcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;

public class CameraActivityTest extends CameraHost {

	@Test
	public void startShowsTheCameraScreenAndRunsThePreview() {
		CameraActivity activity = startCamera();
		CameraSetup preview = preview(activity);
		assertNotNull(preview.camera);
		assertTrue(shadowOf(preview.camera).isPreviewing());
		assertEquals(shadowOf(preview).getFakeSurfaceHolder(), shadowOf(preview.camera).getPreviewDisplay());
		for (int id : new int[] { R.id.buttonClick, R.id.buttonFlash, R.id.buttonSensors, R.id.buttonTimer, R.id.buttonDispScreen, R.id.menuButton })
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
	}
}
