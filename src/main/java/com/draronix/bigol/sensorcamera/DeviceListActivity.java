/*
 * Lists the paired Bluetooth devices. Tapping one asks the camera's shared connection to connect
 * to that device and closes the screen; the button instead asks the camera to become discoverable
 * and closes.
 */
package com.draronix.bigol.sensorcamera;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The paired devices: the chosen one is connected through the camera's Bluetooth connection; the
 * button makes the camera discoverable to a remote that is not paired yet.
 */
public class DeviceListActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.devicelist);
		// The devices are copied into a list so a row's position picks the same device from
		// devices as from names, which is built in that order.
		final ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
		ArrayList<String> names = new ArrayList<String>();
		for (BluetoothDevice device : devices)
			names.add(device.getName() + "\n" + device.getAddress());
		ListView pairedDevices = (ListView) findViewById(R.id.pairedDevices);
		pairedDevices.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		pairedDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Uses the connection that CameraActivity holds statically, so that connection
				// must already exist.
				CameraActivity.bluetoothConnection.connect(devices.get(position));
				finish();
			}
		});
		findViewById(R.id.buttonDiscoverable).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CameraActivity.makeDiscoverable();
				finish();
			}
		});
	}
}
