package com.elsano.blyred;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;

import com.elsano.patient.App;
import com.elsano.patient.Ble;
import com.elsano.patient.MainActivity;

import java.lang.reflect.Field;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The blood-pressure meter (service fff0: commands to fff2, readings notified on fff1), one test per variant. */
@RunWith(RobolectricTestRunner.class)
public class BLYREDTest {
	/** The meter's address: BLYRED2 connects to it, the others find the meter by its name. */
	static final String ADDRESS = "00:11:22:33:44:AB";
	static final String FFF0 = "0000fff0-0000-1000-8000-00805f9b34fb";
	static final String FFF1 = "0000fff1-0000-1000-8000-00805f9b34fb";
	static final String FFF2 = "0000fff2-0000-1000-8000-00805f9b34fb";

	@Test
	public void blyredScansForTheFirstNameIgnoringCase() throws Exception {
		meter("BLYRED", "yred|other", null);
	}

	@Test
	public void blyred2ConnectsToTheAddress() throws Exception {
		meter("BLYRED2", ADDRESS, "success");
	}

	@Test
	public void blyredOkScansForTheName() throws Exception {
		meter("BLYRED_OK", "YRED", "success");
	}

	@Test
	public void copyOfBlyredScansForTheName() throws Exception {
		meter("CopyOfBLYRED", "yred|other", null);
	}

	/** Below Android 5.0 BLYRED_OK scans with the adapter's LE scan, and connects the meter it finds there too. */
	@Test
	public void blyredOkConnectsBelowAndroid5() throws Exception {
		MainActivity activity = App.start();
		BluetoothDevice meter = Ble.meter(ADDRESS, "YRED", FFF0, FFF1, FFF2);
		int sdk = Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
		try {
			App.exec(activity, "BLYRED_OK", "CONNECT", "YRED");
			shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(meter, -60, new byte[0]);
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		assertTrue(shadowOf(Ble.gatt(meter)).isConnected());
		assertEquals(101, Ble.status(activity, "BLYRED_OK").getInt("STATUS"));
	}

	/**
	 * CONNECT (its reply: "success", or none from BLYRED and CopyOfBLYRED), then the meter's notifications,
	 * COLLECT's frames on fff2, the readings in GETSTATUS, DISCONNECT, and a CONNECT again.
	 */
	private static void meter(String service, String connectArg, String connected) throws Exception {
		MainActivity activity = App.start();
		BluetoothDevice meter = Ble.meter(ADDRESS, "YRED", FFF0, FFF1, FFF2);
		App.Callback connect = App.exec(activity, service, "CONNECT", connectArg);
		Ble.advertise(meter); // the scanning variants find it now
		assertEquals(connected, connect.message());
		BluetoothGatt gatt = Ble.gatt(meter);
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
				Ble.characteristic(gatt, FFF1).getDescriptor(Ble.CLIENT_CONFIG).getValue());
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

		refused(App.exec(activity, service, "COLLECT", "1", "300")); // nothing heard from the meter yet
		Ble.notify(gatt, FFF1, 0xFD, 0xFD, 0xFB, 0x00, 0x50, 0x0D, 0x0A); // cuff pressure: alive
		assertEquals("success", App.exec(activity, service, "COLLECT", "1", "300").message());
		assertArrayEquals(Ble.bytes(0xFD, 0xFD, 0xFA, 0x05, 0x00, 300 & 0xFF, 0x0D, 0x0A), shadowOf(gatt).getLatestWrittenBytes());
		App.exec(activity, service, "COLLECT", "0", "0");
		assertArrayEquals(Ble.bytes(0xFD, 0xFD, 0xFE, 0x06, 0x0D, 0x0A), shadowOf(gatt).getLatestWrittenBytes());

		long before = System.currentTimeMillis();
		Ble.notify(gatt, FFF1, 0xFD, 0xFD, 0xFC, 0x7B, 0x4A, 0x90, 0x0D, 0x0A);
		long after = System.currentTimeMillis();
		JSONObject status = Ble.status(activity, service);
		assertEquals(101, status.getInt("STATUS"));
		assertEquals("123/74/144", status.getString("SBP") + "/" + status.getString("DBP") + "/" + status.getString("PUL"));
		assertTrue(status.getLong("TIME") >= before && status.getLong("TIME") <= after);
		assertFalse(status.has("ERR"));

		Ble.notify(gatt, FFF1, 0xFD, 0xFD, 0xFD, 0x0E, 0x0D, 0x0A);
		assertEquals(1, Ble.status(activity, service).getInt("ERR"));

		// The plugins read the wall clock, not Robolectric's: the last notification is made 5.1 s old.
		CordovaPlugin plugin = App.plugin(activity, service);
		Field stamp = plugin.getClass().getDeclaredField("characteristic_changed_timestamp");
		stamp.setLong(plugin, stamp.getLong(plugin) - 5100);
		refused(App.exec(activity, service, "COLLECT", "1", "300"));

		assertEquals("success", App.exec(activity, service, "DISCONNECT", ADDRESS).message());
		assertFalse(shadowOf(gatt).isConnected());
		App.exec(activity, service, "CONNECT", connectArg);
		Ble.advertise(meter);
		assertTrue(shadowOf(gatt).isClosed()); // the new connection replaces the old one, which is released
	}


	private static void refused(App.Callback collect) {
		assertFalse(collect.handled);
		assertEquals("-1", collect.last().getMessage());
	}

	@Test
	public void aNameOfOnlyABarIsRefused() throws Exception {
		MainActivity activity = App.start();
		for (String service : new String[] {"BLYRED", "BLYRED_OK", "CopyOfBLYRED"}) {
			App.Callback connect = App.exec(activity, service, "CONNECT", "|");
			assertFalse(connect.ok());
			assertEquals("该设备名称设定，无法启用！", connect.message());
		}
	}

	@Test
	public void anAddressThatFailsTheCheckIsRefused() throws Exception {
		MainActivity activity = App.start();
		String[][] calls = {{"BLYRED2", "CONNECT"}, {"BLYRED2", "DISCONNECT"}, {"BLYRED_OK", "DISCONNECT"}};
		for (String[] call : calls) {
			App.Callback c = App.exec(activity, call[0], call[1], ADDRESS.toLowerCase());
			assertFalse(c.handled);
			assertEquals("该设备当前无法识别", c.message());
		}
	}
}
