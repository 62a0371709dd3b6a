/*
 * The remote's jobs, run from MainActivity with the real application class under Robolectric; the
 * robot is Robolectric's Bluetooth shadows: two paired devices and a socket whose output is read.
 */
package com.ixtenor.yura.ecobot_rc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test starts MainActivity itself through start() or connect(), so the Bluetooth shadows set
 * up in pairTwoDevices are in place before any activity reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The default adapter, shared by both activities under test.
	 */
	private BluetoothAdapter adapter;
	private BluetoothDevice robot, other;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void pairTwoDevices() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		other = adapter.getRemoteDevice("66:77:88:99:AA:BB");
		robot = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(other).setName("Other");
		shadowOf(robot).setName("Ecobot");
		// A LinkedHashSet keeps the insertion order, so the picker lists Other at position 0 and
		// Ecobot at position 1, which is why every tap below uses position 1.
		shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(other, robot)));
	}

	private void start() {
		// setup() runs create, start, resume and visible, so the activity's start-up checks and
		// toasts have already happened when this returns.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private int shown(int id) {
		ImageView view = activity.findViewById(id);
		// The icons are compared by the resource id that their drawable was inflated from, not by
		// the image.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private void touch(int id, int action) {
		// A touch event at the origin with both times zero; only the action matters to the arrow
		// handlers.
		activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	/**
	 * The connect thread reports through a Handler on the main looper, so each pass idles that
	 * looper to deliver its messages; 500 passes of 10 ms give about five seconds before the final
	 * assertion fails.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static void later(long millis) {
		// Advances the main looper's clock, running delayed posts such as the warning blink
		// without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static boolean toasted(String text) {
		return text.equals(ShadowToast.getTextOfLatestToast());
	}

	/** Taps the Bluetooth icon and returns the picker that it starts. */
	private DeviceSelectActivity openPicker() {
		click(R.id.iv_icon_bluetooth_off);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return Robolectric.buildActivity(DeviceSelectActivity.class, intent).setup().get();
	}

	private void connect() throws InterruptedException {
		start();
		// Position 1 is the robot, so the app opens its socket to that device.
		shadowOf(openPicker().getListView()).performItemClick(1);
		waitFor(() -> shown(R.id.iv_icon_bluetooth_off) == R.drawable.icon_on_color_bluetooth);
	}

	private BluetoothSocket socket() throws IOException {
		// Robolectric hands out one socket for all devices.
		return robot.createRfcommSocketToServiceRecord(null);
	}

	private String sent() throws IOException {
		// The sink holds every byte written to the socket's output stream; reading all that is
		// available drains it, so each call returns only what was written since the previous call,
		// as "S" then "vxwS" shows in the last test.
		InputStream sink = shadowOf(socket()).getOutputStreamSink();
		byte[] bytes = new byte[sink.available()];
		sink.read(bytes);
		return new String(bytes);
	}

	@Test
	public void startShowsTheScreenAndChecksBluetooth() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		start();
		for (int id : new int[] { R.id.iv_icon_bluetooth_off, R.id.iv_icon_off_light,
				R.id.iv_icon_sound_off, R.id.iv_icon_warning_off, R.id.iv_control_up,
				R.id.iv_control_down, R.id.iv_control_left, R.id.iv_control_right }) {
			assertNotNull(activity.findViewById(id));
		}
		// With Bluetooth unsupported, the screen still inflates all eight controls and only
		// toasts.
		assertTrue(toasted("Bluetooth not available."));

		ShadowBluetoothAdapter.setIsBluetoothSupported(true);
		shadowOf(adapter).setEnabled(false);
		start();
		// With Bluetooth present but off, start-up asks the user to enable it with request code 1.
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		assertEquals(1, request.requestCode);
	}

	@Test
	public void pickerListsPairedDevicesAndConnectsTheTappedOne() throws Exception {
		start();
		DeviceSelectActivity picker = openPicker();
		ListView list = picker.getListView();
		assertEquals(2, list.getCount());
		assertEquals("Ecobot\n00:11:22:33:44:55", list.getItemAtPosition(1));
		// Any socket asked of the other device is refused, so the link comes up only through the robot.
		shadowOf(other).setShouldThrowSecurityExceptions(true);
		shadowOf(list).performItemClick(1);
		assertTrue(picker.isFinishing());
		waitFor(() -> shown(R.id.iv_icon_bluetooth_off) == R.drawable.icon_on_color_bluetooth);
		// The shared socket reports connected only after the app's background connect succeeded.
		assertTrue(socket().isConnected());
	}

	@Test
	public void pickerIsEmptyWithBluetoothOffOrAbsent() {
		shadowOf(adapter).setEnabled(false);
		assertEquals(0, Robolectric.buildActivity(DeviceSelectActivity.class).setup().get()
				.getListView().getCount());
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertEquals(0, Robolectric.buildActivity(DeviceSelectActivity.class).setup().get()
				.getListView().getCount());
	}

	@Test
	public void connectFailureIsToldAndWritesFailWithoutALink() throws Exception {
		start();
		BluetoothRemoteControlApp app = (BluetoothRemoteControlApp) activity.getApplication();
		// No link has been made yet, so the output stream is null and write returns false.
		assertFalse(app.write("F"));
		// Closing the shared socket before the tap makes the app's connect throw, which takes the
		// path that sends what 3 with the failure text.
		socket().close();
		shadowOf(openPicker().getListView()).performItemClick(1);
		waitFor(() -> toasted("Unable to connect."));
		// The Bluetooth icon stays in its off image after the failure.
		assertEquals(R.drawable.icon_off_bluetooth, shown(R.id.iv_icon_bluetooth_off));
	}

	@Test
	public void arrowsDriveAndVibrate() throws Exception {
		connect();
		int up = R.id.iv_control_up, down = R.id.iv_control_down;
		int left = R.id.iv_control_left, right = R.id.iv_control_right;
		touch(up, MotionEvent.ACTION_DOWN);
		touch(right, MotionEvent.ACTION_DOWN);
		touch(up, MotionEvent.ACTION_UP);
		touch(down, MotionEvent.ACTION_DOWN);
		touch(right, MotionEvent.ACTION_UP);
		touch(left, MotionEvent.ACTION_DOWN);
		touch(down, MotionEvent.ACTION_UP);
		touch(left, MotionEvent.ACTION_UP);
		touch(up, MotionEvent.ACTION_DOWN);
		touch(left, MotionEvent.ACTION_DOWN);
		// Ten touch events, overlapping presses included, yield ten command letters in this order.
		assertEquals("FIRJBHLSFG", sent());
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		// The shadow reports the duration of the last vibration requested.
		assertEquals(100, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void lightAndSoundToggle() throws Exception {
		connect();
		click(R.id.iv_icon_off_light);
		click(R.id.iv_icon_sound_off);
		assertEquals(R.drawable.icon_on_color_light, shown(R.id.iv_icon_off_light));
		assertEquals(R.drawable.icon_on_color_sound, shown(R.id.iv_icon_sound_off));
		click(R.id.iv_icon_off_light);
		click(R.id.iv_icon_sound_off);
		assertEquals(R.drawable._icon_off_light_orig, shown(R.id.iv_icon_off_light));
		assertEquals(R.drawable.icon_off_sound, shown(R.id.iv_icon_sound_off));
		// Two toggles each of light and sound give one letter per click, upper case on the way on
		// and lower case on the way off.
		assertEquals("WVwv", sent());
	}

	@Test
	public void warningTogglesAndBlinks() throws Exception {
		connect();
		click(R.id.iv_icon_warning_off);
		// The blink period is 500 ms: on after the first half second, off after the next.
		later(500);
		assertEquals(R.drawable.icon_on_color_warning, shown(R.id.iv_icon_warning_off));
		later(500);
		assertEquals(R.drawable.icon_off_warning, shown(R.id.iv_icon_warning_off));
		later(500);
		click(R.id.iv_icon_warning_off);
		// After the second click a full second passes with the icon still off, so the blink has
		// stopped.
		later(1000);
		assertEquals(R.drawable.icon_off_warning, shown(R.id.iv_icon_warning_off));
		assertEquals("Xx", sent());
		// Closing the screen while it blinks stops the blink.
		click(R.id.iv_icon_warning_off);
		// Destroying the screen while blinking must cancel the pending blink, or the icon would
		// turn on again at the next tick.
		controller.pause().stop().destroy();
		later(500);
		assertEquals(R.drawable.icon_off_warning, shown(R.id.iv_icon_warning_off));
	}

	@Test
	public void bluetoothIconDisconnects() throws Exception {
		connect();
		click(R.id.iv_icon_off_light);
		click(R.id.iv_icon_bluetooth_off);
		// disconnect posts its message to the Handler, so the looper is idled before checking the
		// toast.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(toasted("Disconnected."));
		assertEquals(R.drawable.icon_off_bluetooth, shown(R.id.iv_icon_bluetooth_off));
		assertEquals(R.drawable._icon_off_light_orig, shown(R.id.iv_icon_off_light));
		// The light off command goes out before the socket closes, then no more writes reach the
		// sink.
		assertEquals("Ww", sent());
		assertFalse(socket().isConnected());
		click(R.id.iv_icon_bluetooth_off);
		assertNotNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void lostLinkResetsTheScreen() throws Exception {
		connect();
		click(R.id.iv_icon_off_light);
		click(R.id.iv_icon_sound_off);
		click(R.id.iv_icon_warning_off);
		// Closing the feeder ends the socket's input, so listen's read returns -1 and it sends
		// what 3 and then what 4.
		shadowOf(socket()).getInputStreamFeeder().close();
		waitFor(() -> toasted("Connection lost."));
		// The short sleep and idle let the message that follows the toast arrive before the screen
		// is checked.
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.icon_off_bluetooth, shown(R.id.iv_icon_bluetooth_off));
		assertEquals(R.drawable._icon_off_light_orig, shown(R.id.iv_icon_off_light));
		assertEquals(R.drawable.icon_off_sound, shown(R.id.iv_icon_sound_off));
		later(1000);
		assertEquals(R.drawable.icon_off_warning, shown(R.id.iv_icon_warning_off));
		// listen clears the output stream before sending its messages, so nothing written after
		// the drop reaches the sink and only the three turn-on letters remain.
		assertEquals("WVX", sent());
		// The connected flag is cleared, so the icon opens the picker again.
		click(R.id.iv_icon_bluetooth_off);
		assertNotNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void pauseStopsAndCloseSwitchesAllOff() throws Exception {
		connect();
		controller.pause();
		// Pausing writes the stop command.
		assertEquals("S", sent());
		controller.stop().destroy();
		// Closing writes the off commands for sound, warning and light, then stop, even though
		// none of them had been switched on.
		assertEquals("vxwS", sent());
	}
}
