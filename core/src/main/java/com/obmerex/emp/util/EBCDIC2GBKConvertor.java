/*
 * Both methods decode the whole array into a String and encode it in the other charset, so
 * unmappable or malformed input becomes replacement characters instead of an error.
 */
package com.obmerex.emp.util;

import java.nio.charset.Charset;

/**
 * GBK与EBCDIC(简体中文, IBM935)字节之间的转换；中文字符在EBCDIC中带SO/SI移位字节，结果可能比输入长
 */
public class EBCDIC2GBKConvertor {

	private static final Charset GBK = Charset.forName("GBK");

	private static final Charset EBCDIC = Charset.forName("x-IBM935");

	public static byte[] GBK2EBCDIC(byte[] gbk) {
		return new String(gbk, GBK).getBytes(EBCDIC);
	}

	public static byte[] EBCDIC2GBK(byte[] ebcdic) {
		return new String(ebcdic, EBCDIC).getBytes(GBK);
	}
}
