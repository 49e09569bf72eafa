/*
 * Each test starts the camera with Bluetooth on, has a Remote connect to the camera's listening
 * server socket, and checks the camera's replies and its Bluetooth button color. A Remote writes
 * commands into the socket's input feeder and collects everything from its output sink. until()
 * lets the service threads run while idling the main looper, where BluetoothConnect's handler
 * delivers their events. Server sockets and remotes are recorded so hangUp() can free every
 * blocked accept and reader thread.
 */
package com.draronix.bigol.sensorcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/** A Bluetooth remote drives the camera screen over Robolectric's Bluetooth adapter and sockets. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraHost.PhoneCamera.class)
public class BluetoothRemoteTest extends CameraHost {
	/**
	 * Every Remote adds itself here so hangUp() can end its thread.
	 */
	private final List<Remote> remotes = new ArrayList<>();
	/**
	 * Each server socket handed out by listening(), kept for hangUp().
	 */
	private final List<BluetoothServerSocket> servers = new ArrayList<>();
	private BluetoothAdapter adapter;

	@Before
	public void bluetoothOn() {
		PhoneCamera.jpeg = null;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// Index 23 of camsettings.dat is the Bluetooth option.
		saveOptions(23, true);
	}

	@After
	public void hangUp() throws Exception {
		endProcess(); // the camera's destroy stops its Bluetooth service
		for (BluetoothServerSocket server : servers) // Robolectric's close() leaves accept() waiting
			shadowOf(server).deviceConnected(ShadowBluetoothDevice.newInstance("00:00:00:00:00:00"));
		for (Remote remote : remotes)
			remote.hangUp();
	}

	@Test
	public void onceBluetoothIsTurnedOnARemoteTakesAPictureAndGetsItsPreview() throws Exception {
		// With the adapter off, setup() asks the user to enable it, which appears as the camera's
		// next started activity.
		shadowOf(adapter).setEnabled(false);
		startCamera();
		Intent request = shadowOf(camera).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		shadowOf(adapter).setEnabled(true); // the user says yes
		// RESULT_OK becomes btPermission(true); connect() then asserts that the service is
		// listening before the remote joins.
		shadowOf(camera).receiveResult(request, Activity.RESULT_OK, null);
		shutter(connect("Remote"));
		File[] pictures = new File(saveDir()).listFiles();
		assertEquals(1, pictures.length);
		// The saved file holds exactly the JPEG bytes that the camera shadow produced.
		assertArrayEquals(PhoneCamera.jpeg, Files.readAllBytes(pictures[0].toPath()));
	}

	@Test
	public void aRemoteFocusesGetsThePreviewAndSwitchesTheFlash() throws Exception {
		startCamera();
		Camera lens = preview(camera).camera;
		// Answering the start-up focus first means the check below can only be met by the focus
		// that btxFocus requests.
		shadowOf(lens).invokeAutoFocusCallback(true, lens); // the start-up focus
		Remote remote = connect("Remote");
		remote.send("btxFocus");
		until(() -> shadowOf(lens).hasRequestedAutoFocus());
		shadowOf(lens).invokeAutoFocusCallback(true, lens);
		// 640*480*3/2 = 460800 bytes: a full-size luma plane plus NV21's half-size chroma.
		shadowOf(lens).invokePreviewCallback(new byte[640 * 480 * 3 / 2]); // the next NV21 frame
		until(() -> remote.got().endsWith("EOF"));
		assertPreview(remote.got(), "btxFocused");
		// Each btxFlash moves the flash mode one step: on, then auto, then off.
		for (String mode : new String[] { "on", "auto", "off" }) {
			remote.send("btxFlash");
			until(() -> mode.equals(lens.getParameters().getFlashMode()));
		}
	}

	@Test
	public void theBluetoothButtonsListConnectsAPairedRemoteOrMakesTheCameraDiscoverable() throws Exception {
		BluetoothDevice paired = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(paired).setName("Remote");
		shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
		startCamera();
		listening();
		// a phone's socket knows its device; Robolectric's one shared socket does not
		BluetoothSocket socket = paired.createRfcommSocketToServiceRecord(BluetoothService.SERVICE_UUID);
		// Sets the socket's private device field by reflection so the service can read the
		// remote's name.
		ReflectionHelpers.setField(socket, "mDevice", paired);
		// The Remote is built before the tap because the service connects over this same shared
		// socket.
		Remote remote = new Remote(socket);
		touch(camera.findViewById(R.id.imageButtonBluetooth));
		DeviceListActivity list = over(DeviceListActivity.class);
		shadowOf((ListView) list.findViewById(R.id.pairedDevices)).clickFirstItemContainingText("Remote");
		assertTrue(list.isFinishing());
		back();
		until(() -> shows(Color.GREEN));
		shutter(remote);

		touch(camera.findViewById(R.id.imageButtonBluetooth));
		list = over(DeviceListActivity.class);
		list.findViewById(R.id.buttonDiscoverable).performClick();
		assertTrue(list.isFinishing());
		Intent request = shadowOf(camera).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
		// The discoverable request answers with 180; BluetoothConnect counts any result other than
		// RESULT_CANCELED as granted.
		shadowOf(camera).receiveResult(request, 180, null); // the user allows it
		back();
		assertTrue(shows(Color.YELLOW));
	}

	@Test
	public void aLostLinkShowsNotConnectedAndTheCameraListensAgain() throws Exception {
		startCamera();
		// Closing the remote's feeder ends the camera's read, which posts MESSAGE_LOST; the
		// cleared color filter marks the lost link.
		connect("Remote").hangUp();
		until(() -> ((ImageView) camera.findViewById(R.id.imageButtonBluetooth)).getColorFilter() == null);
		// Passes only if the service listens again, as listening() asserts; a null name exercises
		// the address fallback.
		connect(null); // a remote whose name the phone does not know yet
	}

	@Test
	public void comingBackToTheAppEndsTheOldSessionAndListensAgain() throws Exception {
		startCamera();
		BluetoothConnect before = CameraActivity.bluetoothConnection;
		listening();
		home();
		back();
		// The session from before leaving was destroyed and its service dropped; connect() then
		// uses whatever connection the camera holds after returning.
		assertNull(before.mChatService);
		connect("Remote");
	}

	/** A remote connects to the camera's server socket; the Bluetooth button turns green. */
	private Remote connect(String name) throws Exception {
		// Addresses end in the count of remotes so far, so each remote in a test gets its own.
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:0" + remotes.size());
		shadowOf(device).setName(name);
		// deviceConnected() makes the blocked accept() return a socket for this device, and the
		// Remote attaches to that socket.
		Remote remote = new Remote(shadowOf(listening()).deviceConnected(device));
		until(() -> shows(Color.GREEN));
		return remote;
	}

	/** The remote's btxShutter takes a picture; after the review delay it gets btxCaptureDone and the preview. */
	private static void shutter(Remote remote) throws Exception {
		remote.send("btxShutter");
		until(() -> PhoneCamera.jpeg != null);
		// Advances past the review delay, after which the camera sends its reply.
		idle(2000); // the review delay
		until(() -> remote.got().endsWith("EOF"));
		assertPreview(remote.got(), "btxCaptureDone");
	}

	/** The RFCOMM server socket on which the camera listens for a remote. */
	private BluetoothServerSocket listening() {
		BluetoothService service = CameraActivity.bluetoothConnection.mChatService;
		assertEquals(BluetoothService.STATE_LISTEN, service.getState());
		BluetoothServerSocket server = ReflectionHelpers.getField(service, "mServerSocket");
		servers.add(server);
		return server;
	}

	private boolean shows(int color) {
		ImageView button = (ImageView) camera.findViewById(R.id.imageButtonBluetooth);
		return CameraActivityTest.tinted(button, color);
	}

	/** First the message, then the header "previewSize,640,480,length,0,0,0,0", a JPEG of that length, EOF. */
	private static void assertPreview(String got, String message) {
		// lookingAt() anchors the header at the start of what was received, leaving the image
		// bytes after it.
		Matcher header = Pattern.compile(message + "previewSize,640,480,(\\d+),0,0,0,0").matcher(got);
		assertTrue(got, header.lookingAt());
		// Drops the three-character EOF; ISO-8859-1 maps each byte to one char and back, so the
		// binary JPEG survives the round trip through got().
		byte[] jpeg = got.substring(header.end(), got.length() - 3).getBytes(StandardCharsets.ISO_8859_1);
		assertEquals(Integer.parseInt(header.group(1)), jpeg.length);
		// Decoding to a width of 640 shows the bytes form a real JPEG at the preview size.
		assertEquals(640, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
	}

	/** Lets the Bluetooth threads run and the main thread handle what they post, until done. */
	private static void until(BooleanSupplier done) throws InterruptedException {
		// At most 300 rounds of 10 ms, about three seconds, after which the condition must hold.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** The remote's end of a link: sends commands; its thread reads all that the camera writes. */
	private class Remote extends Thread {
		private final OutputStream out;
		private final InputStream in;
		private final ByteArrayOutputStream got = new ByteArrayOutputStream();

		Remote(BluetoothSocket socket) {
			// The feeder is what the camera reads; the sink is what the camera writes.
			out = shadowOf(socket).getInputStreamFeeder();
			in = shadowOf(socket).getOutputStreamSink();
			remotes.add(this);
			start();
		}

		@Override
		public void run() {
			byte[] buffer = new byte[4096];
			try {
				for (int n; (n = in.read(buffer)) > 0;)
					synchronized (got) {
						// Guarded because got() reads from the test thread while this thread
						// writes.
						got.write(buffer, 0, n);
					}
			} catch (IOException e) {
				// hung up
			}
		}

		void send(String command) throws IOException {
			out.write(command.getBytes());
			out.flush();
		}

		String got() {
			synchronized (got) {
				return new String(got.toByteArray(), StandardCharsets.ISO_8859_1);
			}
		}

		void hangUp() throws Exception {
			// Closing the feeder gives the camera's reader end of stream; the join waits at most a
			// second for this thread.
			out.close();
			interrupt();
			join(1000);
		}
	}
}
