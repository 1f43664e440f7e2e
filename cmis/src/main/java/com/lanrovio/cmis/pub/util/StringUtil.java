/*
 * Null check where text made only of whitespace also counts as empty.
 */
package com.lanrovio.cmis.pub.util;

public class StringUtil {

	/**
	 * null或空白串
	 */
	public static boolean isStrNull(String str) {
		return str == null || str.trim().length() == 0;
	}
}
