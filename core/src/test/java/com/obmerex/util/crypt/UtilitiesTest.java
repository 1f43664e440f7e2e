/*
 * Exercises CryptMachine's DES key handling, runs the main methods of several utility classes with
 * standard output captured, and checks the hex, charset, wrapping and arithmetic helpers. For
 * CryptMachine, a primary key is set per system id and the working key is handed over encrypted
 * under that primary key. Terminal keys and MAC keys are derived from the same system id.
 */
package com.obmerex.util.crypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

import com.obmerex.util.BCDASCIIConvertor;
import com.obmerex.util.BaseStringFun;
import com.obmerex.util.algorithm.Arithmetic;
import com.obmerex.util.algorithm.RandomStringUtils;
import com.obmerex.util.charset.Decode;
import com.obmerex.util.charset.Encode;
import com.obmerex.util.convertor.StringConvertor;

/**
 * CryptMachine keys and MAC, the utility mains and the string helpers.
 */
public class UtilitiesTest {

	@Test
	public void cryptMachineWorkingKeysAndMac() throws Exception {
		byte[] primary = "12345678".getBytes();
		byte[] data = "transfer 100.00 to 6222".getBytes();
		CryptMachine machine = new CryptMachine();
		machine.setPrimaryKey("sys", primary);
		machine.setWorkingKey("sys", new Des().encrypt(primary, "87654321".getBytes()));
		byte[] cipher = machine.encrypt("sys", data);
		assertFalse(Arrays.equals(data, cipher));
		assertArrayEquals(new Des().encrypt("87654321".getBytes(), data), cipher);
		assertArrayEquals(data, machine.decrypt("sys", cipher));

		// getWorkingKey for terminal t1 returns that terminal's key encrypted under the primary
		// key, so it is decrypted here to encrypt data as the terminal would.
		byte[] terminalKey = new Des().decrypt(primary, machine.getWorkingKey("sys", "t1"));
		assertArrayEquals(data, machine.decrypt("sys", "t1", new Des().encrypt(terminalKey, data)));
		// reEncrypt turns data enciphered with t1's key into the same bytes as encrypting under
		// sys's working key.
		assertArrayEquals(cipher, machine.reEncrypt("sys", "t1", "sys", new Des().encrypt(terminalKey, data)));

		machine.getMACKey("sys", "t1");
		byte[] mac = machine.getMAC("sys", "t1", data);
		// validateMAC gives 0 when the MAC matches and -1 when the data differs.
		assertEquals(0, machine.validateMAC("sys", "t1", data, mac));
		assertEquals(-1, machine.validateMAC("sys", "t1", "transfer 900.00 to 6222".getBytes(), mac));
	}

	@Test
	public void mainsRun() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// The mains print to System.out, so it is swapped for a buffer and restored in finally
		// even if a main throws.
		System.setOut(new PrintStream(buf, true));
		try {
			CryptSample.main(new String[0]);
			BCDASCIIConvertor.main(new String[0]);
			Arithmetic.main(new String[0]);
			RandomStringUtils.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String text = buf.toString();
		assertTrue(text, text.contains("Decrypt String:\nTest Src for DES encrypt 王小二\n"));
		assertFalse(text, text.contains("Compare the digest failed!"));
		assertTrue(text, text.contains("\nFF\n"));
		// "3(4)" multiplies implicitly and extra spaces are skipped: 3*4/5.0 = 2.4, times 6 is
		// 14.4, then 1+2+14.4-7 = 10.4, and -10.4*8 = -83.2.
		assertEquals(-(1 + 2 + 3 * 4 / 5.0 * 6 - 7) * 8, Arithmetic.compute("-(1 +  2+3(4)/5*6-7)*8"), 1e-9);
		// Nested brackets after a number also multiply: 2*3 = 6.
		assertEquals(6, Arithmetic.compute("2((1+2))"), 1e-9);
	}

	@Test
	public void stringHelpers() throws Exception {
		// With false, bytes come out as uppercase hex joined by spaces; collapsing runs of spaces
		// keeps the padding width out of the check.
		assertEquals("41 42 0A ", StringConvertor.ByteToHexString("AB\n".getBytes(), false).replaceAll(" +", " "));
		assertEquals("0FA0", Encode.toHexString(new byte[] {0x0f, (byte) 0xa0}));
		// "@@" followed by four hex digits becomes that character, and "@@zz" is not hex, so it
		// stays as written.
		assertEquals("A中b@@zz", Decode.decode("@@0041@@4e2db@@zz"));
		// The line breaks at the space before the width of 8, giving "aaa bbb " on the first line.
		assertEquals("aaa bbb \nccc", BaseStringFun.wrapString("aaa bbb ccc", 8).trim());
		assertEquals("12.5", String.valueOf(Arithmetic.compute("10+2.5")));
	}
}
