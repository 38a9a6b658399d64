/*
 * Drives the BLController plugin through a faked Bluetooth adapter. Bonded devices come from the
 * adapter, found devices and discovery and bond changes from system broadcasts sent here, and each
 * plugin action's reply is checked as text or JSON.
 */
package com.elsano.bind;

import static android.bluetooth.BluetoothDevice.BOND_BONDED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.elsano.patient.App;
import com.elsano.patient.MainActivity;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class BLControllerTest {
	/**
	 * Robolectric's shadowed default adapter, the same one the plugin sees.
	 */
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	/** The system's object for an address, as the adapter hands it out. */
	public static BluetoothDevice device(String address, String name) {
		// getRemoteDevice gives the adapter's object for the address; the name is set on its
		// shadow so the plugin can read it.
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	/** A Bluetooth broadcast as the system sends it to the app. */
	public static void broadcast(String action, BluetoothDevice device) {
		// Idling right after sending lets the registered receivers run before the next check.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String status(MainActivity activity, String action) throws Exception {
		return App.exec(activity, "BLController", action).message();
	}

	@Test
	public void listsBondedDevicesFindsUnbondedOnesAndPairs() throws Exception {
		MainActivity activity = App.start();
		BluetoothDevice named = device("00:11:22:33:44:01", "Scale"), unnamed = device("00:11:22:33:44:02", null);
		shadowOf(named).setBondState(BOND_BONDED);
		shadowOf(unnamed).setBondState(BOND_BONDED);
		// One bonded device has a name and the other has none, so both naming paths are covered.
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(named, unnamed)));

		App.Callback list = App.exec(activity, "BLController", "DEVICELIST");
		assertTrue(list.handled);
		JSONArray paired = new JSONArray(list.message());
		assertEquals(2, paired.length());
		for (int i = 0; i < paired.length(); i++) {
			JSONObject d = paired.getJSONObject(i);
			String address = d.getString("DEVICEADDR");
			// A device without a name is listed under a fixed text that ends with its address in
			// brackets.
			assertEquals(address.endsWith("01") ? "Scale" : "未知设备(" + address + ")", d.getString("DEVICENAME"));
			assertEquals(1, d.getInt("DEVICEBOND"));
		}
		// DEVICELIST also starts a discovery scan.
		assertTrue(adapter.isDiscovering());

		// DISCOVERSTATUS reads "-1" before a scan has started, "0" while it runs and "1" after it
		// finishes.
		assertEquals("-1", status(activity, "DISCOVERSTATUS"));
		broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
		assertEquals("0", status(activity, "DISCOVERSTATUS"));
		// A bonded device and the same new device twice are found, yet the unpaired list below
		// holds the new one only once.
		broadcast(BluetoothDevice.ACTION_FOUND, named);
		broadcast(BluetoothDevice.ACTION_FOUND, device("00:11:22:33:44:03", "ECG-A"));
		broadcast(BluetoothDevice.ACTION_FOUND, device("00:11:22:33:44:03", "ECG-A"));
		broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
		assertEquals("1", status(activity, "DISCOVERSTATUS"));
		assertEquals("[{\"DEVICENAME\":\"ECG-A\",\"DEVICEADDR\":\"00:11:22:33:44:03\",\"DEVICEBOND\":0}]",
				status(activity, "FETCHUNPAIRED"));

		assertTrue(App.exec(activity, "BLController", "EXECPAIR", "00:11:22:33:44:03").ok());
		// After EXECPAIR the bond status stays "0" until a broadcast reports the device bonded.
		assertEquals("0", status(activity, "BONDSTATUS"));
		BluetoothDevice found = device("00:11:22:33:44:03", "ECG-A");
		shadowOf(found).setBondState(BOND_BONDED);
		broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, found);
		assertEquals("1", status(activity, "BONDSTATUS"));
	}

	@Test
	public void withoutAnAdapterDeviceListIsNotSupported() throws Exception {
		// With no Bluetooth support, DEVICELIST fails with the fixed message.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		App.Callback list = App.exec(App.start(), "BLController", "DEVICELIST");
		assertFalse(list.ok());
		assertEquals("当前手机不支持蓝牙功能", list.message());
	}
}
