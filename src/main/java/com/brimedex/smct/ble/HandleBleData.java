package com.brimedex.smct.ble;

import com.brimedex.smct.SmctConstant;

/**
 * Splits one decrypted, checked heart belt frame (see EncryptDecode) into ECG samples.
 *
 * Frame: byte 0 header 0xA5, byte 1 sequence number (0 to 255, wrapping), then N samples of
 * 16 bits each, signed, big-endian (high byte first), sampled at 500 Hz, then 1 checksum byte.
 * Each sample reaches the callback in order as bleData(SmctConstant.BLE_ECG_DATA, sample).
 */
public class HandleBleData {
	public static void HandleData(byte[] data, IBleOperateCallback callback) {
		for (int i = 2; i + 1 < data.length - 1; i += 2) {
			callback.bleData(SmctConstant.BLE_ECG_DATA, (short) ((data[i] << 8) | (data[i + 1] & 0xFF)));
		}
	}
}
