/*
 * Keeps at most one Bluetooth link to a remote, made either by accepting on an RFCOMM server
 * socket or by connecting out, and runs each blocking accept, connect and read on a thread of its
 * own. Every stop() bumps a counter that each thread captured when it began, so a thread whose
 * link was replaced or closed finds its number stale and ends without touching the state or
 * posting anything. Events reach the caller only as handler messages, with the code in what and
 * the text or device name in obj.
 */
package com.draronix.bigol.sensorcamera;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The link to one remote: listens on an RFCOMM server socket, or connects to a chosen device, then
 * passes the text it reads to the handler and writes what it is given. A link that breaks, or a
 * listen or connection that fails, is reported once as lost; one closed by stop() is not.
 */
public class BluetoothService {
	static final UUID SERVICE_UUID = UUID.fromString("6f1c9a3e-5b2d-4e8a-9c1f-2d7b3e4a5c60");
	/**
	 * The values getState() reports; BluetoothConnect starts listening only from STATE_NONE.
	 */
	static final int STATE_NONE = 0;
	static final int STATE_LISTEN = 1;
	static final int STATE_CONNECTING = 2;
	static final int STATE_CONNECTED = 3;
	/**
	 * Codes carried in Message.what; BluetoothConnect's handler switches on these three.
	 */
	static final int MESSAGE_CONNECTED = 1;
	static final int MESSAGE_READ = 2;
	static final int MESSAGE_LOST = 3;

	private BluetoothAdapter mAdapter;
	private Handler mHandler;
	private int mState = STATE_NONE;
	private BluetoothServerSocket mServerSocket;
	private BluetoothSocket mSocket;
	/**
	 * Generation of the current listen or connect; stop() increments it, and connected() and
	 * lost() drop work that belongs to any other generation.
	 */
	private int mAttempt = 0;

	public BluetoothService(BluetoothAdapter adapter, Handler handler) {
		mAdapter = adapter;
		mHandler = handler;
	}

	public synchronized int getState() {
		return mState;
	}

	public synchronized void listen() {
		// stop() comes first, so the old link closes and the number captured just below is already
		// the new generation.
		stop();
		try {
			mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord("SensorCamera", SERVICE_UUID);
		} catch (IOException e) {
			e.printStackTrace();
			// If the server socket cannot be opened, the state stays STATE_NONE as stop() left it,
			// and nothing is posted.
			return;
		}
		mState = STATE_LISTEN;
		final BluetoothServerSocket server = mServerSocket;
		final int attempt = mAttempt;
		new Thread(new Runnable() {
			public void run() {
				try {
					// accept() blocks until a remote connects or the server socket is closed; a
					// close by stop() ends in lost(), which sees a stale attempt and stays silent.
					connected(server.accept(), attempt);
				} catch (IOException e) {
					lost(attempt);
				}
			}
		}).start();
	}

	public synchronized void connect(final BluetoothDevice device) {
		stop();
		mState = STATE_CONNECTING;
		final int attempt = mAttempt;
		new Thread(new Runnable() {
			public void run() {
				try {
					// The outgoing socket is held only by this thread until connected(), so stop()
					// cannot close it mid-connect; if the attempt went stale meanwhile,
					// connected() closes it.
					BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERVICE_UUID);
					socket.connect();
					connected(socket, attempt);
				} catch (IOException e) {
					lost(attempt);
				}
			}
		}).start();
	}

	private void connected(final BluetoothSocket socket, final int attempt) throws IOException {
		synchronized (this) {
			if (attempt != mAttempt) {
				socket.close();
				return;
			}
			// Once one link is up, no further remotes are accepted.
			closeServer();
			mSocket = socket;
			mState = STATE_CONNECTED;
		}
		BluetoothDevice remote = socket.getRemoteDevice();
		// Falls back to the address when the remote's name is unknown, so the status text is never
		// null.
		mHandler.obtainMessage(MESSAGE_CONNECTED, remote.getName() != null ? remote.getName() : remote.getAddress()).sendToTarget();
		byte[] buffer = new byte[1024];
		InputStream in = socket.getInputStream();
		try {
			int count;
			// read() returns -1 at end of stream, which ends the loop; each chunk becomes its own
			// MESSAGE_READ, so one command may arrive split and several may arrive joined.
			while ((count = in.read(buffer)) > 0)
				mHandler.obtainMessage(MESSAGE_READ, new String(buffer, 0, count)).sendToTarget();
		} catch (IOException e) {
			// the link broke
		}
		// Reached on end of stream and on a broken read alike.
		lost(attempt);
	}

	private void lost(int attempt) {
		synchronized (this) {
			if (attempt != mAttempt)
				return;
			// stop() inside the lock bumps the generation, so a second lost() for the same attempt
			// returns early and the link is reported once.
			stop();
		}
		mHandler.obtainMessage(MESSAGE_LOST).sendToTarget();
	}

	public void write(byte[] bytes) {
		OutputStream out;
		try {
			synchronized (this) {
				if (mState != STATE_CONNECTED)
					return;
				// Only the stream is fetched under the lock; the write itself runs unlocked, so a
				// slow write does not block the other synchronized calls.
				out = mSocket.getOutputStream();
			}
			out.write(bytes);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Closes the link and the server socket; whatever they were doing is not reported. */
	public synchronized void stop() {
		// Every stop() starts a new generation, including the ones made by listen(), connect() and
		// lost().
		mAttempt++;
		closeServer();
		close(mSocket);
		mSocket = null;
		mState = STATE_NONE;
	}

	private void closeServer() {
		close(mServerSocket);
		mServerSocket = null;
	}

	/**
	 * Accepts null; a failing close is only printed.
	 */
	private static void close(Closeable socket) {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
