package com.obmerex.emp.web.dynpassword;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Random key orders for the soft keyboards, verify pins, and decoding of soft keyboard input:
 * key p of the keyboard image shows layout[serial[p]], the client posts layout[p].
 */
public class DynamicPasswordBean {

	private static final String FULL_KEYS = "`1234567890-=qwertyuiop[]\\asdfghjkl;'zxcvbnm,./"; //$NON-NLS-1$
	private static final String FULL_KEYS_CAPS = "~!@#$%^&*()_+QWERTYUIOP{}|ASDFGHJKL:\"ZXCVBNM<>?"; //$NON-NLS-1$
	private static final String NUM_KEYS = "1234567890"; //$NON-NLS-1$

	private Random random = new SecureRandom();

	/**
	 * A random permutation of 0..n-1.
	 */
	public int[] generateRadomSerial(int n) {
		int[] serial = new int[n];
		for (int i = 0; i < n; i++)
			serial[i] = i;
		for (int i = n - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int t = serial[i];
			serial[i] = serial[j];
			serial[j] = t;
		}
		return serial;
	}

	public String generateCertifyPin(int len, String chars) {
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++)
			sb.append(chars.charAt(random.nextInt(chars.length())));
		return sb.toString();
	}

	public static String getPassword(int[] keySerial, String input) {
		if (keySerial == null || input == null)
			return input;
		StringBuilder sb = new StringBuilder(input.length());
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			String layout = keySerial.length == NUM_KEYS.length() ? NUM_KEYS
					: (FULL_KEYS.indexOf(c) != -1 ? FULL_KEYS : FULL_KEYS_CAPS);
			int p = layout.indexOf(c);
			sb.append(p == -1 || p >= keySerial.length ? c : layout.charAt(keySerial[p]));
		}
		return sb.toString();
	}
}
