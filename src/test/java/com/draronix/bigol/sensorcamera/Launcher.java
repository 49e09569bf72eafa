/*
 * Starts the camera activity through CameraHost.startCamera and walks its window's view tree,
 * printing each visible clickable view that has an id as its resource entry name and its text or
 * content description. It then draws the decor view into a bitmap of the same size and writes a
 * PNG. Native graphics mode makes that drawing produce real pixels.
 */
package com.draronix.bigol.sensorcamera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (the README's start command, not part of the test run): the launcher activity as
 * a phone starts it; prints the screen's visible controls and saves target/screenshot.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends CameraHost {

	@Test
	public void start() throws Exception {
		CameraActivity activity = startCamera();
		View screen = activity.getWindow().getDecorView();
		System.out.println("Camera screen, visible controls:");
		print(screen);
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream fails if target does
		// not exist there.
		FileOutputStream out = new FileOutputStream("target/screenshot.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/screenshot.png");
	}

	private static void print(View view) {
		// A view that is not visible is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view.isClickable() && view.getId() != View.NO_ID) {
			// A TextView, and so any button, prints its text; other views print their content
			// description.
			CharSequence word = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
			System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + ": " + word);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
