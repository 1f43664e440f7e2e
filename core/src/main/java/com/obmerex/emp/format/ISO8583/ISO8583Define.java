/*
 * Lookup table for ISO 8583 fields 1 to 192, giving each field's type code, length and descriptive
 * name. A static initializer fills three parallel arrays once, when the class loads, using
 * inclusive ranges. Instances only read these shared tables through public getters, which a
 * subclass can override to supply a different definition.
 */
package com.obmerex.emp.format.ISO8583;

/**
 * ISO 8583(1987)域定义表：域1至192的类型、长度和名称。
 * 定长类型为1至2个字符(N 数字右对齐补0, AN/A 左对齐补空格, FN 补\0, H 二进制不转码)；
 * 变长类型为LLVAR/LLLVAR，长度为最大长度。可继承本类并由ISO8583PkgFmt的formatDefine属性指定。
 */
public class ISO8583Define {

	/**
	 * Three parallel arrays of 193 entries, so a field number is used directly as the index. Slot
	 * 0 is never assigned and stays null or 0.
	 */
	private static final String[] TYPES = new String[193];

	private static final int[] LENGTHS = new int[193];

	private static final String[] NAMES = new String[193];

	/**
	 * The range is inclusive at both ends: def(4, 6, "N", 12, …) gives fields 4, 5 and 6 the same
	 * type, length and name.
	 */
	private static void def(int from, int to, String type, int length, String name) {
		for (int i = from; i <= to; i++) {
			TYPES[i] = type;
			LENGTHS[i] = length;
			NAMES[i] = name;
		}
	}

	static {
		// Together the ranges cover 1 to 192 without gaps or overlaps, so every field number in
		// that range has an entry.
		def(1, 1, "H", 8, "Secondary bitmap");
		def(2, 2, "LLVAR", 19, "Primary account number");
		def(3, 3, "N", 6, "Processing code");
		def(4, 6, "N", 12, "Amount");
		def(7, 7, "N", 10, "Transmission date and time");
		def(8, 10, "N", 8, "Fee amount / conversion rate");
		def(11, 11, "N", 6, "System trace audit number");
		def(12, 12, "N", 6, "Local transaction time");
		def(13, 18, "N", 4, "Date / merchant type");
		def(19, 24, "N", 3, "Country code / entry mode / NII");
		def(25, 26, "N", 2, "POS condition / capture code");
		def(27, 27, "N", 1, "Authorization id response length");
		def(28, 31, "AN", 9, "Fee amount");
		def(32, 33, "LLVAR", 11, "Institution id code");
		def(34, 34, "LLVAR", 28, "Extended primary account number");
		def(35, 35, "LLVAR", 37, "Track 2 data");
		def(36, 36, "LLLVAR", 104, "Track 3 data");
		def(37, 37, "AN", 12, "Retrieval reference number");
		def(38, 38, "AN", 6, "Authorization id response");
		def(39, 39, "AN", 2, "Response code");
		def(40, 40, "AN", 3, "Service restriction code");
		def(41, 41, "AN", 8, "Card acceptor terminal id");
		def(42, 42, "AN", 15, "Card acceptor id code");
		def(43, 43, "AN", 40, "Card acceptor name/location");
		def(44, 44, "LLVAR", 25, "Additional response data");
		def(45, 45, "LLVAR", 76, "Track 1 data");
		def(46, 48, "LLLVAR", 999, "Additional data");
		def(49, 51, "AN", 3, "Currency code");
		def(52, 52, "H", 8, "PIN data");
		def(53, 53, "N", 16, "Security related control information");
		def(54, 54, "LLLVAR", 120, "Additional amounts");
		def(55, 63, "LLLVAR", 999, "Reserved");
		def(64, 64, "H", 8, "Message authentication code");
		def(65, 65, "H", 8, "Tertiary bitmap");
		def(66, 66, "N", 1, "Settlement code");
		def(67, 67, "N", 2, "Extended payment code");
		def(68, 70, "N", 3, "Country code / network management code");
		def(71, 72, "N", 4, "Message number");
		def(73, 73, "N", 6, "Action date");
		def(74, 81, "N", 10, "Number of transactions");
		def(82, 85, "N", 12, "Fee amount");
		def(86, 89, "N", 16, "Amount");
		def(90, 90, "N", 42, "Original data elements");
		def(91, 91, "AN", 1, "File update code");
		def(92, 92, "AN", 2, "File security code");
		def(93, 93, "AN", 5, "Response indicator");
		def(94, 94, "AN", 7, "Service indicator");
		def(95, 95, "AN", 42, "Replacement amounts");
		def(96, 96, "H", 8, "Message security code");
		def(97, 97, "AN", 17, "Net settlement amount");
		def(98, 98, "AN", 25, "Payee");
		def(99, 100, "LLVAR", 11, "Institution id code");
		def(101, 101, "LLVAR", 17, "File name");
		def(102, 103, "LLVAR", 28, "Account identification");
		def(104, 104, "LLLVAR", 100, "Transaction description");
		def(105, 127, "LLLVAR", 999, "Reserved");
		def(128, 128, "H", 8, "Message authentication code");
		def(129, 192, "LLLVAR", 999, "Reserved");
	}

	public String getFieldType(int idx) {
		// An idx of 0 gives null, and an idx outside 0 to 192 throws
		// ArrayIndexOutOfBoundsException; the other getters behave the same way.
		return TYPES[idx];
	}

	public int getFieldLength(int idx) {
		return LENGTHS[idx];
	}

	public String getFieldName(int idx) {
		return NAMES[idx];
	}
}
