/*
 * Tests the BLBENE and BLBENE2 glucose plugins: BLBENE finds the meter by an LE scan and BLBENE2
 * by classic discovery, after which both take the same readings path. The meter is faked with a
 * Glucose service, its measurement characteristic and RACP, and readings arrive as notifications
 * built from raw bytes. Further tests cover refused CONNECT calls, timeouts, reconnecting, and
 * toasts raised from threads other than the UI thread.
 */
package com.elsano.blbene;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.elsano.patient.App;
import com.elsano.patient.Ble;
import com.elsano.patient.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class BLBENETest {
	/**
	 * Standard Bluetooth UUIDs: Glucose service 0x1808, Glucose Measurement 0x2A18, Record Access
	 * Control Point 0x2A34.
	 */
	static final String GLUCOSE = "00001808-0000-1000-8000-00805f9b34fb";
	static final String MEASUREMENT = "00002a18-0000-1000-8000-00805f9b34fb";
	static final String RACP = "00002a34-0000-1000-8000-00805f9b34fb";

	@Test
	public void blbeneFindsTheMeterByLeScan() throws Exception {
		MainActivity activity = App.start();
		BluetoothDevice meter = Ble.meter("00:11:22:33:44:55", "Glucose BN-1", GLUCOSE, MEASUREMENT, RACP);
		Ble.advertise(meter);
		assertTrue(App.exec(activity, "BLBENE", "CONNECT", "BN-1|x").handled);
		readings(activity, "BLBENE", Ble.gatt(meter));
	}

	@Test
	public void blbene2FindsTheMeterByDiscovery() throws Exception {
		MainActivity activity = App.start();
		BluetoothDevice meter = Ble.meter("00:11:22:33:44:55", "Glucose BN-1", GLUCOSE, MEASUREMENT, RACP);
		assertTrue(App.exec(activity, "BLBENE2", "CONNECT", "BN-1|x").handled);
		// BLBENE2's CONNECT starts a discovery and stops it once the meter has been found.
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		Ble.found(activity, meter);
		assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		readings(activity, "BLBENE2", Ble.gatt(meter));
	}

	/** Connected, notifications enabled; one reading in kg/L (shown as mg/dl), one in mol/L (mmol/l). */
	private static void readings(MainActivity activity, String service, BluetoothGatt gatt) throws Exception {
		assertTrue(shadowOf(gatt).isConnected());
		// The last write on the client must be the notification enable on the measurement
		// characteristic.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
		// flags 02: concentration present, kg/L; sequence 7; base time; SFLOAT 95e-5; type/location
		long before = System.currentTimeMillis();
		Ble.notify(gatt, MEASUREMENT, 0x02, 7, 0, 0xE8, 0x07, 5, 17, 9, 30, 0, 0x5F, 0xB0, 0x11);
		JSONObject status = Ble.status(activity, service);
		assertEquals(101, status.getInt("STATUS"));
		assertEquals(7, status.getInt("TYPE"));
		// SFLOAT 0xB05F has exponent -5 and mantissa 95, so 95e-5 kg/L, which is 95 mg/dL.
		assertEquals(95, status.getDouble("VALU"), 1e-3);
		assertEquals("mg/dl", status.getString("UNIT"));
		// TYPE follows the sequence number, and TIME is when the reading arrived, not the meter's
		// base time.
		assertTrue(status.getLong("TIME") >= before && status.getLong("TIME") <= System.currentTimeMillis());
		// flags 07: time offset present, mol/L; sequence 8; SFLOAT 53e-4
		Ble.notify(gatt, MEASUREMENT, 0x07, 8, 0, 0xE8, 0x07, 5, 17, 9, 35, 0, 0, 0, 0x35, 0xC0, 0x11);
		status = Ble.status(activity, service);
		assertEquals(8, status.getInt("TYPE"));
		// SFLOAT 0xC035 has exponent -4 and mantissa 53, so 53e-4 mol/L, which is 5.3 mmol/L.
		assertEquals(5.3, status.getDouble("VALU"), 1e-3);
		assertEquals("mmol/l", status.getString("UNIT"));
		assertEquals("success", App.exec(activity, service, "DISCONNECT", "00:11:22:33:44:55").message());
		// DISCONNECT replies with a fixed success text and drops the link.
		assertFalse(shadowOf(gatt).isConnected());
	}

	@Test
	public void connectRefusesSeparatorsOnlyBluetoothOffOrMissingAndTimesOut() throws Exception {
		MainActivity activity = App.start();
		for (String service : new String[] {"BLBENE", "BLBENE2"}) {
			// A name made only of the separator is refused unhandled, with a fixed message.
			App.Callback refused = App.exec(activity, service, "CONNECT", "|");
			assertFalse(refused.handled);
			assertEquals("该设备名称设定，无法启用！", refused.message());
		}
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		for (String service : new String[] {"BLBENE", "BLBENE2"}) {
			App.Callback off = App.exec(activity, service, "CONNECT", "BN-1");
			assertFalse(off.handled);
			assertEquals("已开启蓝牙功能，请重新连接！", off.message());
			// With Bluetooth off, CONNECT is unhandled and asks the system to turn it on, for a
			// result.
			assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
					shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		}
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		App.exec(activity, "BLBENE", "CONNECT", "BN-1");
		// No meter is advertised, so after ten seconds BLBENE's scan gives up and the status
		// becomes 103.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals(103, Ble.status(activity, "BLBENE").getInt("STATUS"));
		App.exec(activity, "BLBENE2", "CONNECT", "BN-1");
		// Discovery ending without the meter also leads to 103 for BLBENE2.
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		ShadowLooper.idleMainLooper();
		assertEquals(103, Ble.status(activity, "BLBENE2").getInt("STATUS"));

		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		// Without Bluetooth support, CONNECT answers with its own fixed message.
		assertEquals("您的移动设备不支持蓝牙功能！", App.exec(activity, "BLBENE", "CONNECT", "BN-1").message());
	}

	/** A later CONNECT closes the earlier client; BLBENE2's receiver is registered once, so the meter is connected once. */
	@Test
	public void connectAgainClosesTheEarlierClient() throws Exception {
		MainActivity activity = App.start();
		BluetoothDevice meter = Ble.meter("00:11:22:33:44:55", "Glucose BN-1", GLUCOSE, MEASUREMENT, RACP);
		for (String service : new String[] {"BLBENE", "BLBENE2"}) {
			for (int i = 0; i < 2; i++) {
				App.exec(activity, service, "CONNECT", "BN-1");
				if (service.equals("BLBENE")) Ble.advertise(meter); else Ble.found(activity, meter);
				App.exec(activity, service, "DISCONNECT", "00:11:22:33:44:55");
			}
		}
		List<BluetoothGatt> gatts = shadowOf(meter).getBluetoothGatts();
		// Four clients mean each round connected exactly once; the last one stays open, since
		// DISCONNECT alone does not close it.
		assertEquals(4, gatts.size());
		assertTrue(shadowOf(gatts.get(0)).isClosed());
		assertTrue(shadowOf(gatts.get(2)).isClosed());
		assertFalse(shadowOf(gatts.get(3)).isClosed());
	}

	/** Connection changes come on a binder thread, CONNECT on the bridge's: their toasts are shown on the UI thread. */
	@Test
	public void toastsFromOtherThreads() throws Exception {
		MainActivity activity = App.start();
		BluetoothDevice meter = Ble.meter("00:11:22:33:44:55", "Glucose BN-1", GLUCOSE, MEASUREMENT, RACP);
		App.exec(activity, "BLBENE2", "CONNECT", "BN-1");
		Ble.found(activity, meter);
		BluetoothGatt gatt = Ble.gatt(meter);
		App.plugin(activity, "BLBENE");
		int toasts = ShadowToast.shownToastCount();
		Throwable[] thrown = new Throwable[1];
		Thread thread = new Thread(() -> {
			try {
				shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
				App.exec(activity, "BLBENE", "CONNECT", "BN-1");
			} catch (Throwable t) {
				thrown[0] = t;
			}
		});
		thread.start();
		thread.join();
		assertNull(thrown[0]);
		// The disconnect already shows as 102 before the main looper runs.
		assertEquals(102, Ble.status(activity, "BLBENE2").getInt("STATUS"));
		ShadowLooper.idleMainLooper();
		// The two toasts appear only once the main looper runs, and the scanning text from CONNECT
		// comes last.
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
		assertEquals("扫描中...", ShadowToast.getTextOfLatestToast());
	}
}
