package com.elsano.patient;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

/** Robolectric's Bluetooth shadows in a BLE meter's place: its advertisement, its GATT server and its notifications. */
public final class Ble {
	public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private Ble() { }

	/**
	 * A meter offering one service with a notify characteristic (with its client configuration descriptor) and,
	 * unless null, a write characteristic. A client connecting finds the service, and the stack counts the link.
	 * The phone's Bluetooth is on.
	 */
	public static BluetoothDevice meter(String address, String name, String service, String notify, String write) {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// The adapter's own instance, so that a plugin's getRemoteDevice(address) reaches this meter too.
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		BluetoothGattService gattService = new BluetoothGattService(UUID.fromString(service),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic notifying = new BluetoothGattCharacteristic(UUID.fromString(notify),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notifying.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		gattService.addCharacteristic(notifying);
		if (write != null) {
			gattService.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(write),
					BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		}
		shadowOf(device).setGattConnectionInterceptor(gatt -> {
			shadowOf(gatt).addDiscoverableService(gattService);
			shadowOf(gatt).allowCharacteristicNotification(notifying);
			BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication()
					.getSystemService(Context.BLUETOOTH_SERVICE);
			shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
		});
		return device;
	}

	/** The meter advertises: every LE scan running now or started from now on reports it. */
	public static void advertise(BluetoothDevice device) {
		ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
		ScanResult result = new ScanResult(device, null, -60, 0);
		scanner.addScanResult(result);
		for (ScanCallback running : new ArrayList<>(scanner.getScanCallbacks())) {
			running.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
		}
	}

	/** Classic discovery finds the meter: the system's ACTION_FOUND broadcast. */
	public static void found(Context context, BluetoothDevice device) {
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		ShadowLooper.idleMainLooper();
	}

	/** The client's latest connection to the meter, or null. */
	public static BluetoothGatt gatt(BluetoothDevice device) {
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
	}

	public static BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, String uuid) {
		for (BluetoothGattService service : gatt.getServices()) {
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));
			if (characteristic != null) return characteristic;
		}
		return null;
	}

	/** GETSTATUS's reply. */
	public static JSONObject status(MainActivity activity, String service) throws JSONException {
		return new JSONObject(App.exec(activity, service, "GETSTATUS").last().getMessage());
	}

	/** The meter sends a notification on the characteristic, as the stack delivers it to the client's callback. */
	public static void notify(BluetoothGatt gatt, String uuid, int... bytes) {
		byte[] value = bytes(bytes);
		BluetoothGattCharacteristic characteristic = characteristic(gatt, uuid);
		characteristic.setValue(value);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
	}

	/** A frame written as unsigned byte values. */
	public static byte[] bytes(int... values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
		return bytes;
	}
}
