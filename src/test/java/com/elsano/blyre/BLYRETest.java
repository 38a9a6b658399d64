/*
 * Exercises the BLYRE blood-pressure plugin against a BLE meter built by Ble, with service FFF0
 * notifying on FFF1 and taking writes on FFF2. The first test walks one session: CONNECT by name,
 * COLLECT command frames (seen through getLatestWrittenBytes), notifications parsed into
 * GETSTATUS, DISCONNECT, and a reconnect. The second covers CONNECT's refusals, a name that only
 * contains the one asked for, the scan timeout, and missing Bluetooth support.
 */
package com.elsano.blyre;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;

import com.elsano.patient.App;
import com.elsano.patient.Ble;
import com.elsano.patient.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class BLYRETest {
	/**
	 * Which of the characteristics notifies and which takes writes is fixed by the order of
	 * Ble.meter's arguments.
	 */
	static final String FFF0 = "0000fff0-0000-1000-8000-00805f9b34fb";
	static final String FFF1 = "0000fff1-0000-1000-8000-00805f9b34fb";
	static final String FFF2 = "0000fff2-0000-1000-8000-00805f9b34fb";

	@Test
	public void blyreMeasuresBloodPressure() throws Exception {
		MainActivity activity = App.start();
		BluetoothDevice meter = Ble.meter("00:11:22:33:44:66", "YRE-BP", FFF0, FFF1, FFF2);
		assertEquals("-1", App.exec(activity, "BLYRE", "COLLECT", "1").message()); // nothing connected yet
		// Advertising before CONNECT means the scan the plugin starts picks the meter up from the
		// scanner's stored results.
		Ble.advertise(meter);
		// the whole name, in any case
		assertTrue(App.exec(activity, "BLYRE", "CONNECT", "yre-bp|x").handled);
		BluetoothGatt gatt = Ble.gatt(meter);
		assertTrue(shadowOf(gatt).isConnected());
		// The last write after connecting enables notifications through the client configuration
		// descriptor.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

		assertEquals("success", App.exec(activity, "BLYRE", "COLLECT", "1").message());
		// COLLECT 1 writes the start frame FD FD FA 05 0D 0A to the meter.
		assertArrayEquals(Ble.bytes(0xFD, 0xFD, 0xFA, 0x05, 0x0D, 0x0A), shadowOf(gatt).getLatestWrittenBytes());
		long before = System.currentTimeMillis();
		// A result frame: FD FD FC followed by systolic, diastolic and pulse bytes (120, 80, 72),
		// which GETSTATUS reports as strings with status 101.
		Ble.notify(gatt, FFF1, 0xFD, 0xFD, 0xFC, 120, 80, 72, 0x0D, 0x0A);
		JSONObject status = Ble.status(activity, "BLYRE");
		assertEquals(101, status.getInt("STATUS"));
		assertEquals("120", status.getString("SBP"));
		assertEquals("80", status.getString("DBP"));
		assertEquals("72", status.getString("PUL"));
		long time = status.getLong("TIME");
		// TIME is wall-clock millis taken while the frame is parsed, so it lies between before and
		// now.
		assertTrue(time >= before && time <= System.currentTimeMillis());
		// a later result after the same COLLECT keeps the first TIME; bytes are unsigned
		Thread.sleep(5);
		Ble.notify(gatt, FFF1, 0xFD, 0xFD, 0xFC, 0x8C, 90, 70, 0x0D, 0x0A);
		status = Ble.status(activity, "BLYRE");
		assertEquals("140", status.getString("SBP"));
		assertEquals(time, status.getLong("TIME"));

		// any other mode sends the second frame and clears the last reading; an error frame gives ERR
		App.exec(activity, "BLYRE", "COLLECT", "2");
		// COLLECT 2 writes FD FD FE 06 0D 0A.
		assertArrayEquals(Ble.bytes(0xFD, 0xFD, 0xFE, 0x06, 0x0D, 0x0A), shadowOf(gatt).getLatestWrittenBytes());
		// An error frame FD FD FD 0E sets ERR to 1.
		Ble.notify(gatt, FFF1, 0xFD, 0xFD, 0xFD, 0x0E, 0x0D, 0x0A);
		status = Ble.status(activity, "BLYRE");
		assertEquals(1, status.getInt("ERR"));
		assertFalse(status.has("SBP") || status.has("TIME"));

		assertEquals("success", App.exec(activity, "BLYRE", "DISCONNECT").message());
		// DISCONNECT drops the link but does not close the GATT object; only the next CONNECT
		// does.
		assertFalse(shadowOf(gatt).isConnected());
		App.exec(activity, "BLYRE", "CONNECT", "YRE-BP");
		assertTrue(shadowOf(gatt).isClosed()); // the new connection replaces the old one, which is released
	}

	@Test
	public void connectRefusesSeparatorsOnlyBluetoothOffOrMissingAndTimesOut() throws Exception {
		MainActivity activity = App.start();
		// A bare bar leaves no name, so the call is not handled and gives the name-setting
		// message.
		App.Callback refused = App.exec(activity, "BLYRE", "CONNECT", "|");
		assertFalse(refused.handled);
		assertEquals("该设备名称设定，无法启用！", refused.message());

		// With the adapter off, the plugin refuses and asks for Bluetooth through an
		// ACTION_REQUEST_ENABLE activity started for result.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		App.Callback off = App.exec(activity, "BLYRE", "CONNECT", "YRE-BP");
		assertFalse(off.handled);
		assertEquals("已开启蓝牙功能，请重新连接！", off.message());
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
				shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

		// a meter whose name only contains the one asked for is not taken
		BluetoothDevice other = Ble.meter("00:11:22:33:44:77", "YRE-BP2", FFF0, FFF1, FFF2);
		Ble.advertise(other);
		App.exec(activity, "BLYRE", "CONNECT", "YRE-BP");
		// Only YRE-BP2 advertises, so the scan stays at 99; after ten seconds of looper time it
		// ends at 103 with no GATT opened to the other meter.
		assertEquals(99, Ble.status(activity, "BLYRE").getInt("STATUS"));
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals(103, Ble.status(activity, "BLYRE").getInt("STATUS"));
		assertEquals(null, Ble.gatt(other));

		// With Bluetooth unsupported, CONNECT answers with its not-supported message.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertEquals("您的移动设备不支持蓝牙功能！", App.exec(activity, "BLYRE", "CONNECT", "YRE-BP").message());
	}

}
