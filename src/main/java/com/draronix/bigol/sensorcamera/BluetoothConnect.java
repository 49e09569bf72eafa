package com.draronix.bigol.sensorcamera;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The camera's side of the Bluetooth remote: asks for Bluetooth and for discoverability, runs the
 * connection service and hands its events to the bt* methods, which the caller overrides, on the
 * main thread.
 */
public class BluetoothConnect {
	private static final int REQUEST_ENABLE_BT = 1;
	private static final int REQUEST_DISCOVERABLE = 2;
	private Activity mActivity;
	private BluetoothAdapter mAdapter;
	public BluetoothService mChatService = null;

	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BluetoothService.MESSAGE_CONNECTED:
				btConnectionStatus((String) msg.obj);
				break;
			case BluetoothService.MESSAGE_READ:
				btMessageReceived((String) msg.obj);
				break;
			case BluetoothService.MESSAGE_LOST:
				btConnectionStatus("Not Connected");
				btConnectionLost();
				break;
			}
		}
	};

	public BluetoothConnect(Activity activity) {
		mActivity = activity;
	}

	public void btMessageReceived(String message) {}

	public void btConnectionStatus(String deviceName) {}

	public void btPermission(boolean grant) {}

	public void btDiscoverable(boolean grant) {}

	public void btConnectionLost() {}

	/** False when the device has no Bluetooth; when it is off, asks the user to turn it on. */
	public boolean setup() {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mAdapter == null)
			return false;
		if (!mAdapter.isEnabled())
			mActivity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
		return true;
	}

	public void start() {
		if (mChatService == null)
			mChatService = new BluetoothService(mAdapter, mHandler);
	}

	/** Listens for a remote unless the service already listens or is connected. */
	public void resume() {
		if (mChatService != null && mAdapter.isEnabled() && mChatService.getState() == BluetoothService.STATE_NONE)
			mChatService.listen();
	}

	public void connect(BluetoothDevice device) {
		mChatService.connect(device);
	}

	public void destroy() {
		if (mChatService != null) {
			mChatService.stop();
			mChatService = null;
		}
	}

	public void sendMessage(String message) {
		sendBytes(message.getBytes());
	}

	public void sendBytes(byte[] bytes) {
		if (mChatService != null)
			mChatService.write(bytes);
	}

	public void ensureDiscoverable() {
		if (mAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverable = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverable.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 180);
			mActivity.startActivityForResult(discoverable, REQUEST_DISCOVERABLE);
		}
	}

	/** The discoverable request answers with its duration when granted. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ENABLE_BT)
			btPermission(resultCode == Activity.RESULT_OK);
		else if (requestCode == REQUEST_DISCOVERABLE)
			btDiscoverable(resultCode != Activity.RESULT_CANCELED);
	}
}
