package com.draronix.bigol.sensorcamera;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Saved records, one comma-separated line each, in the app's private files. A record that was
 * never saved reads as its default: the options' default preset and every sensor setting off.
 */
public class UserData {

	public String ReadSettings(Context context, String name) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(name)));
			String data = reader.readLine();
			reader.close();
			return data;
		} catch (IOException e) {
			if (name.contentEquals("camsettings.dat"))
				return "INIT,2,640x480," + Environment.getExternalStorageDirectory() + "/BwPictures,90,true,false,0,"
						+ "true,true,0,true,false,false,640x480,0,0,false,0,0,0,0,0,false,0,0,0,0,0,0,0,0,0,0,END";
			if (name.contentEquals("sensorsettings.dat"))
				return "SENSOR,Off,Off,5,Off,Off,Off,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,END";
			return "";
		}
	}

	public void WriteSettings(Context context, String name, String data) {
		try {
			FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
			out.write(data.getBytes());
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
