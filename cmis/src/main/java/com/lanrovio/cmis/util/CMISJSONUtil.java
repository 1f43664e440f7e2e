/*
 * Escapes a string for use between JSON double quotes, turning null into an empty string.
 */
package com.lanrovio.cmis.util;

public class CMISJSONUtil {

	/**
	 * 转义为JSON双引号字符串的内容
	 */
	public static String normalizeString(String str) {
		if (str == null)
			return "";
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			// "\/" is a valid JSON escape for the slash.
			case '/': sb.append("\\/"); break;
			case '\b': sb.append("\\b"); break;
			case '\f': sb.append("\\f"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
		}
		return sb.toString();
	}
}
