/*
 * Drives the BLHB plugin against a faked Bluetooth stack and feeds it a synthetic ECG. Setup
 * installs the algorithm, connects to a scanned device, hands the plugin's GATT client a service
 * with a notifying characteristic, and starts collecting. ecg builds samples, frame packs and
 * encrypts them as EncryptDecode expects, and notify delivers each frame as a characteristic
 * change. seq and t carry over between calls within a test, so frame numbers and signal time keep
 * running.
 */
package com.brimedex.smct;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import com.brimedex.smct.ble.EncryptDecode;
import com.elsano.brimedex.EcgCollectView;
import com.elsano.patient.App;
import com.elsano.patient.MainActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Heart belt (BLHB): the algorithm sits behind the licence check, so SmctShare is set up here. */
@RunWith(RobolectricTestRunner.class)
public class BLHBTest {
	static final byte[] KEY = {0x5A, (byte) 0xC3, 0x17, 0x6E}; // EncryptDecode's fixed key
	MainActivity activity;
	BluetoothGatt gatt;
	BluetoothGattCallback gattCallback;
	BluetoothGattCharacteristic ffe2;
	int seq, t;

	@Before
	public void connect() throws Exception {
		// Set before App.start, so the algorithm is in place when the app comes up.
		SmctShare.instance = new SmctShare();
		SmctShare.instance.mSmctAlgo = new EcgAlgo();
		activity = App.start();
		BluetoothManager manager = activity.getSystemService(BluetoothManager.class);
		shadowOf(manager.getAdapter()).setEnabled(true);
		BluetoothDevice device = manager.getAdapter().getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName("HB-01");
		shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
		// The scan result lets the CONNECT scan find the device by its name.
		shadowOf(manager.getAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
		exec("CONNECT", "HB-01|x");

		// The client the plugin opened on CONNECT; its callback is the one used below to fake the
		// stack's events.
		gatt = shadowOf(device).getBluetoothGatts().get(0);
		gattCallback = shadowOf(gatt).getGattCallback();
		// Service ffe0 carries the notifying ffe2 characteristic and its 0x2902 client
		// configuration descriptor, where notifications are enabled.
		BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), 0);
		ffe2 = new BluetoothGattCharacteristic(UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb"),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		ffe2.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
				BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(ffe2);
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).allowCharacteristicNotification(ffe2);
		gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		exec("COLLECT", "1");
	}

	@Test
	public void collectsHeartRateFromTheBelt() throws Exception {
		// Eight seconds at 500 Hz is 4000 samples, sent as 500 frames of eight.
		ecg(8, 72, -1);
		JSONObject status = status();
		assertEquals(101, status.getInt("STATUS"));
		// The plugin's heart rate, minimum and maximum may each be off by one from the 72 bpm
		// generated.
		assertEquals(72, status.getInt("tvHeartRate"), 1);
		assertEquals(72, status.getInt("tvHeartRate_min"), 1);
		assertEquals(72, status.getInt("tvHeartRate_max"), 1);
		// STIME appears once collecting starts; ETIME appears only after COLLECT "2".
		assertTrue(status.has("STIME") && !status.has("ETIME"));

		exec("COLLECT", "2");
		assertTrue(status().getLong("ETIME") >= status.getLong("STIME"));

		assertEquals("call success", exec("SHOWCANVAS").message());
		ecg(1, 72, -1);
		// After SHOWCANVAS, one more second of data leaves the latest dialog showing.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void countsPrematureBeatDropsBadPacketAndRefusesLicence() throws Exception {
		// Ten seconds at 60 bpm with beat number 8 arriving 40% early, which the algorithm is
		// expected to count as one premature beat.
		ecg(10, 60, 8);
		JSONObject status = status();
		assertEquals(1, status.getInt("tvPbeat"));
		assertEquals(1, status.getInt("tvArr"));
		assertEquals(0, status.getInt("tvMbeat"));

		int last = status.getInt("tvEcgData");
		byte[] bad = frame(new int[] {last + 77});
		// XOR is bitwise, so flipping a bit of the encrypted checksum flips the same bit after
		// decryption; the frame fails the check and tvEcgData keeps its old value.
		bad[bad.length - 1] ^= 1;
		notify(bad);
		assertEquals(last, status().getInt("tvEcgData"));

		try {
			// Building the algorithm with this string must be refused with
			// IllegalArgumentException.
			new EcgAlgo("com.elsano.patient");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void connectingAgainClosesTheOldClientAndOnlyEnablesNotifications() throws Exception {
		exec("DISCONNECT");
		exec("CONNECT", "HB-01|x");
		assertTrue(shadowOf(gatt).isClosed());
		// The second client, opened by the new CONNECT.
		BluetoothGatt again = shadowOf(gatt.getDevice()).getBluetoothGatts().get(1);
		// The stack takes one request at a time: a write right behind another is refused.
		List<byte[]> writes = new ArrayList<>();
		BluetoothGattCallback plugin = shadowOf(again).getGattCallback();
		// Service discovery still reaches the plugin, but descriptor writes are only recorded, so
		// the plugin never hears that a write completed.
		shadowOf(again).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				plugin.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				writes.add(d.getValue());
			}
		});
		shadowOf(again).addDiscoverableService(ffe2.getService());
		shadowOf(again).allowCharacteristicNotification(ffe2);
		plugin.onConnectionStateChange(again, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		assertEquals(1, writes.size());
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, writes.get(0));
	}

	@Test
	public void eachSweepOfTheTraceTakesItsBaselineAtItsStart() throws Exception {
		EcgCollectView view = new EcgCollectView(activity);
		// One sweep of the trace is taken as five quarters of the view's width in samples; 50 more
		// push into the next sweep.
		int sweep = view.mWidth * 5 / 4;
		for (int i = 0; i <= sweep + 50; i++) view.start(i, 200);
		view.draw(new Canvas(Bitmap.createBitmap(view.mWidth, view.mHeight, Bitmap.Config.ARGB_8888)));
		Field delta = EcgCollectView.class.getDeclaredField("m_iDelta");
		delta.setAccessible(true);
		// The private baseline array is read by reflection; its first entry must equal the
		// constant 200 fed in.
		assertEquals(200, ((int[]) delta.get(view))[0]);
	}

	App.Callback exec(String action, String... args) throws Exception {
		App.Callback callback = App.exec(activity, "BLHB", action, (Object[]) args);
		// Idling the main looper lets posted work finish before the test checks anything.
		shadowOf(Looper.getMainLooper()).idle();
		return callback;
	}

	JSONObject status() throws Exception {
		return new JSONObject(exec("GETSTATUS").message());
	}

	/** Seconds of ECG at 500 Hz (narrow QRS, T wave); beat number premature (if >= 0) comes 40% early. */
	void ecg(int seconds, int bpm, int premature) {
		// Beat interval in milliseconds: 72 bpm gives 833.3.
		double rr = 60000.0 / bpm;
		int[] samples = new int[8];
		for (int end = t + seconds * 500; t < end; ) {
			for (int k = 0; k < 8; k++, t++) {
				double v = 2000;
				// Only the current beat and its two neighbours can reach this sample, since each
				// wave dies out well within one interval.
				for (int b = (int) (t * 2 / rr) - 1; b <= (int) (t * 2 / rr) + 1; b++) {
					// d is the distance in ms from beat b's QRS peak at b*rr + 300, moved 0.4*rr
					// earlier for the premature beat; the T wave peaks 250 ms after it. At t 150,
					// t*2 is 300, so beat 0 has d 0 and adds the full 1000 to the 2000 baseline.
					double d = t * 2 - b * rr - 300 + (b == premature ? 0.4 * rr : 0), tw = (d - 250) / 40;
					v += 1000 * Math.exp(-d * d / 128) + 200 * Math.exp(-tw * tw / 2);
				}
				samples[k] = (int) v;
			}
			// t advances in whole frames of eight samples.
			notify(frame(samples));
		}
	}

	byte[] frame(int[] samples) {
		// Eight samples make 19 bytes: header, sequence, 16 sample bytes and checksum, an odd
		// length as Decrypts requires.
		byte[] f = new byte[3 + 2 * samples.length];
		f[0] = EncryptDecode.HEADER;
		// The sequence number keeps only its low 8 bits, so it wraps after 255.
		f[1] = (byte) seq++;
		for (int i = 0; i < samples.length; i++) {
			f[2 + 2 * i] = (byte) (samples[i] >> 8);
			f[3 + 2 * i] = (byte) samples[i];
		}
		// Byte additions wrap, so the last byte ends up as the sum of the others modulo 256.
		for (int i = 0; i < f.length - 1; i++) f[f.length - 1] += f[i];
		// Encrypts with the key repeated from byte 0, so Decrypts' XOR restores the frame.
		for (int i = 0; i < f.length; i++) f[i] ^= KEY[i % KEY.length];
		return f;
	}

	void notify(byte[] frame) {
		ffe2.setValue(frame);
		// Calls the client callback directly, as the stack would on a notification, then idles so
		// the plugin's posted work runs.
		gattCallback.onCharacteristicChanged(gatt, ffe2);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
