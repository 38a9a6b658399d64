package com.brimedex.smct.ble;

/**
 * Checks and decrypts one FFE2 notification payload of the heart belt.
 *
 * Scheme: every byte of the frame is XORed with the fixed key KEY, repeated from the frame's
 * first byte. Decrypting is the same XOR. The decrypted frame (see HandleBleData) passes the
 * check when it is at least 3 bytes long and of odd length, starts with HEADER, and its last
 * byte equals the sum of all bytes before it, modulo 256. A frame failing the check gives null.
 */
public class EncryptDecode {
	public static final byte HEADER = (byte) 0xA5;
	private static final byte[] KEY = {0x5A, (byte) 0xC3, 0x17, 0x6E};

	public byte[] Decrypts(byte[] data) {
		if (data == null || data.length < 3 || data.length % 2 == 0) return null;
		byte[] out = new byte[data.length];
		int sum = 0;
		for (int i = 0; i < data.length; i++) {
			out[i] = (byte) (data[i] ^ KEY[i % KEY.length]);
			if (i < data.length - 1) sum += out[i];
		}
		if (out[0] != HEADER || (byte) sum != out[data.length - 1]) return null;
		return out;
	}
}
