/*
 * Checks the message formats defined in the webapp settings through pack and unpack operations.
 * filled builds a context with an account, a name, an amount, header values and two item rows. A
 * pack operation writes msg, and the matching unpack operation reads msg into a fresh empty
 * context whose values are then compared. Other tests inspect the raw message: fixed-width
 * padding, ISO bitmaps and length prefixes, EBCDIC bytes and XML escaping. They also cover the
 * "-1" result for bad input and a DOM package assembled in code. All tests share one factory,
 * built once under the name the format contexts refer to.
 */
package com.obmerex.emp.format;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.util.EBCDIC2GBKConvertor;

/**
 * Runs the operations of the webapp's biz/formats.xml (formats of conf/emp/format.xml) through the factory built
 * from the webapp's settings: a filled context is formatted, and the message unformatted into an empty context.
 */
public class FormatsTest {

	static final String SETTINGS = "../webapp/src/main/webapp/WEB-INF/conf/emp/EMPFlowComponent.xml";

	static EMPFlowComponentFactory factory;

	@BeforeClass
	public static void build() {
		factory = new EMPFlowComponentFactory();
		factory.setName("CMISBiz"); // the name of web.xml, as the contexts of formats.xml name it
		factory.setRootContextName("rootCtx");
		factory.initializeComponentFactory("CMISBiz", SETTINGS);
	}

	/**
	 * Returns a clone of the formats flow's context with nothing set; it is the target of every
	 * unpack.
	 */
	static Context empty() throws Exception {
		return (Context) factory.getEMPFlow("formats").getContext().clone();
	}

	static String run(Context ctx, String op) throws Exception {
		return factory.getEMPFlow("formats").execute(ctx, op);
	}

	/**
	 * traceNo keeps its leading zeros as "000042". The two item rows are clones of the
	 * collection's template, numbered 1 and 2 with names item1 and item2.
	 */
	static Context filled() throws Exception {
		Context ctx = empty();
		ctx.setDataValue("acctNo", "6222020200001234567");
		ctx.setDataValue("custName", "张三");
		ctx.setDataValue("amount", "12345");
		ctx.setDataValue("traceNo", "000042");
		ctx.setDataValue("termId", "T0001");
		ctx.setDataValue("netCode", "301");
		ctx.setDataValue("respCode", "00");
		ctx.setDataValue("head.tranCode", "TR0001");
		IndexedCollection items = (IndexedCollection) ctx.getDataElement("items");
		for (int i = 1; i <= 2; i++) {
			KeyedCollection row = (KeyedCollection) items.getDataElement().clone();
			row.setDataValue("itemNo", "" + i);
			row.setDataValue("itemName", "item" + i);
			items.add(row);
		}
		return ctx;
	}

	/** Packs a filled context with op "pack"+family and unpacks the message into an empty context. */
	static Context roundTrip(String family) throws Exception {
		// Only msg crosses from the packed context to the fresh one, so every value read back has
		// to come from the message itself.
		Context ctx = filled();
		// Both steps must return "0"; a format error gives "-1", as badInputGivesMinusOne shows.
		assertEquals("0", run(ctx, "pack" + family));
		Context back = empty();
		back.setDataValue("msg", ctx.getDataValue("msg"));
		assertEquals("0", run(back, "unpack" + family));
		return back;
	}

	/**
	 * Besides the size of two, only the second row's fields are compared.
	 */
	static void assertItems(Context ctx) throws Exception {
		IndexedCollection items = (IndexedCollection) ctx.getDataElement("items");
		assertEquals(2, items.size());
		assertEquals("2", ((KeyedCollection) items.getElementAt(1)).getDataValue("itemNo"));
		assertEquals("item2", ((KeyedCollection) items.getElementAt(1)).getDataValue("itemName"));
	}

	@Test
	public void fixedLengthRoundTrip() throws Exception {
		// The Chinese name must come back whole, even though the fixed format counts it in
		// columns; paddingAndAlignment shows the width rule.
		Context back = roundTrip("Fixed");
		assertEquals("6222020200001234567", back.getDataValue("acctNo"));
		assertEquals("张三", back.getDataValue("custName"));
		assertEquals("12345", back.getDataValue("amount"));
		assertItems(back);
	}

	@Test
	public void isoRoundTrip() throws Exception {
		// procCode is never set by filled, yet it comes back as "300000", so the pack itself
		// supplies that value.
		Context back = roundTrip("Iso");
		assertEquals("6222020200001234567", back.getDataValue("acctNo"));
		assertEquals("300000", back.getDataValue("procCode"));
		assertEquals("12345", back.getDataValue("amount"));
		assertEquals("张三", back.getDataValue("custName"));
		assertEquals("301", back.getDataValue("netCode"));
		assertItems(back);
		// The EBCDIC variant is a second, separate round trip from its own filled context.
		Context eb = roundTrip("IsoEbcdic");
		assertEquals("6222020200001234567", eb.getDataValue("acctNo"));
		assertEquals("00", eb.getDataValue("respCode"));
	}

	@Test
	public void xmlRoundTrip() throws Exception {
		Context back = roundTrip("Xml");
		assertEquals("6222020200001234567", back.getDataValue("acctNo"));
		assertEquals("张三", back.getDataValue("custName"));
		assertEquals("12345", back.getDataValue("amount"));
		assertItems(back);

		// markup in a full or hashing tag's value is escaped in the message and read back as it was
		Context ctx = filled();
		ctx.setDataValue("custName", "Tom & Jerry <b>");
		ctx.setDataValue("amount", "1<2");
		assertEquals("0", run(ctx, "packXml"));
		// custName is a whole element and amount sits in a value child, and both must show &amp;,
		// &lt; and &gt; in the message text.
		assertTrue(((String) ctx.getDataValue("msg")).contains("<custName>Tom &amp; Jerry &lt;b&gt;</custName>"));
		assertTrue(((String) ctx.getDataValue("msg")).contains("<value>1&lt;2</value>"));
		back = empty();
		back.setDataValue("msg", ctx.getDataValue("msg"));
		assertEquals("0", run(back, "unpackXml"));
		// Unpacking must turn the escapes back into the original characters.
		assertEquals("Tom & Jerry <b>", back.getDataValue("custName"));
		assertEquals("1<2", back.getDataValue("amount"));
	}

	@Test
	public void domRoundTrip() throws Exception {
		Context back = roundTrip("Dom");
		assertEquals("TR0001", back.getDataValue("head.tranCode"));
		// head.channel was never set by filled; the value comes from the format's default for a
		// null value, as xmlCheckRules also shows.
		assertEquals("EMP", back.getDataValue("head.channel"));
		assertEquals("张三", back.getDataValue("custName"));
		assertItems(back);
	}

	@Test
	public void actionsOnAKCollJoinAndSave() throws Exception {
		// The Head round trip must restore the nested head.tranCode.
		Context back = roundTrip("Head");
		assertEquals("TR0001", back.getDataValue("head.tranCode"));

		Context ctx = filled();
		assertEquals("0", run(ctx, "join"));
		// join must build a msg element whose first child is version 1.0.
		assertTrue(((String) ctx.getDataValue("joined")).startsWith("<msg><version>1.0</version>"));

		// save writes a file whose name it leaves in fileName. The file is read as UTF-8 and
		// deleted before the asserts, so a failing assert still leaves no file behind.
		assertEquals("0", run(ctx, "save"));
		File saved = new File((String) ctx.getDataValue("fileName"));
		String content = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		saved.delete();
		assertTrue(content.startsWith("FX01"));
		// Each item is its number zero-padded to four digits and its name space-padded to ten
		// columns, then ";", as in "0001item1     ;".
		assertTrue(content.endsWith("12345|0001item1     ;0002item2     ;"));
	}

	/**
	 * There is one failure per family, each on its own context, and each must come back as the
	 * result "-1" rather than as an exception.
	 */
	@Test
	public void badInputGivesMinusOne() throws Exception {
		Context ctx = empty();
		ctx.setDataValue("msg", "FX01notADate");
		assertEquals("-1", run(ctx, "unpackFixed"));

		ctx = filled();
		ctx.setDataValue("acctNo", "6".repeat(100)); // field 2 is LLVAR: two length digits
		assertEquals("-1", run(ctx, "packIso"));

		ctx = empty();
		ctx.setDataValue("msg", "<msg><custName>x</custName></msg>"); // acctNo is required
		assertEquals("-1", run(ctx, "unpackXml"));

		ctx = filled();
		ctx.setDataValue("custName", null); // checkNull="1" on the package
		assertEquals("-1", run(ctx, "packDom"));
	}

	@Test
	public void paddingAndAlignment() throws Exception {
		// The alignment names where the value sits: "right" pads in front, "left" pads behind, and
		// "center" puts the smaller half in front, so "AB" in five columns gets 1 of its 3 spaces
		// before it.
		assertEquals("00012", new String(com.obmerex.emp.format.String.FixedLenFormat.toFixedLen("12".getBytes(), 5, (byte) '0', "right")));
		assertEquals("12   ", new String(com.obmerex.emp.format.String.FixedLenFormat.toFixedLen("12".getBytes(), 5, (byte) ' ', "left")));
		assertEquals(" AB  ", new String(com.obmerex.emp.format.String.FixedLenFormat.toFixedLen("AB".getBytes(), 5, (byte) ' ', "center")));
		// A value longer than the field is cut; with right alignment the leftmost bytes go, so
		// "ABCDEF" in four becomes "CDEF".
		assertEquals("CDEF", new String(com.obmerex.emp.format.String.FixedLenFormat.toFixedLen("ABCDEF".getBytes(), 4, (byte) ' ', "right")));

		Context ctx = filled();
		assertEquals("0", run(ctx, "packFixed"));
		String msg = (String) ctx.getDataValue("msg");
		// 4 constant + 14 time stamp + 19 account; a char above 255 takes two columns of the 12
		assertEquals("张三        ", msg.substring(37, 47));
		// The name before this field fills 10 chars: 张三 takes four columns and 8 spaces complete
		// the 12. The amount 12345 is then right-aligned in 12 columns with spaces and followed by
		// "|", 13 chars ending at 60.
		assertEquals("       12345|", msg.substring(47, 60));
	}

	@Test
	public void isoLengthsAndBitmaps() throws Exception {
		Context ctx = filled();
		assertEquals("0", run(ctx, "packIso"));
		// The message is binary: four type bytes, then an eight-byte primary bitmap at 4 to 11.
		// With bit 1 set, the secondary bitmap fills 12 to 19 and field 2 starts at 20.
		byte[] withSecond = (byte[]) ctx.getDataValue("msg");
		assertEquals(0x80, withSecond[4] & 0x80); // bit 1: a second bitmap follows
		// Byte 12 covers fields 65 to 72, high bit first, so 0x04 is the sixth of them, field 70,
		// and no other bit of that byte is set.
		assertEquals(0x04, withSecond[12] & 0xFF); // field 70
		// "19" is the account's length in two digits, followed by the 19 digits themselves: 21
		// bytes in all.
		assertEquals("196222020200001234567", new String(withSecond, 20, 21)); // LLVAR
		assertTrue(new String(withSecond, StandardCharsets.UTF_8).contains("006张三")); // LLLVAR counts bytes

		// Without netCode no field above 64 is present, so bit 1 and the secondary bitmap drop out
		// and field 2 moves up to byte 12.
		ctx.setDataValue("netCode", null);
		assertEquals("0", run(ctx, "packIso"));
		byte[] primaryOnly = (byte[]) ctx.getDataValue("msg");
		assertEquals(0, primaryOnly[4] & 0x80);
		assertEquals("196222020200001234567", new String(primaryOnly, 12, 21));

		// one format instance: the bits of the message before must not be read again
		FormatElement iso = ctx.getFormat("isoFmt");
		// The first unformat reads the message that has field 70 into a throwaway context. The
		// second unformat, on the primary-only message, must then report no netCode.
		iso.unFormat(withSecond, empty());
		Context second = empty();
		iso.unFormat(primaryOnly, second);
		assertNull(second.getDataValue("netCode"));
		assertEquals("12345", second.getDataValue("amount"));

		ctx = filled();
		assertEquals("0", run(ctx, "packIsoEbcdic"));
		byte[] ebcdic = (byte[]) ctx.getDataValue("msg");
		// The type 0210 is converted byte by byte, and its first byte 0xF0 is the EBCDIC digit
		// zero.
		assertArrayEquals(EBCDIC2GBKConvertor.GBK2EBCDIC("0210".getBytes()), new byte[] { ebcdic[0], ebcdic[1], ebcdic[2], ebcdic[3] });
		assertEquals((byte) 0xF0, ebcdic[0]);
	}

	@Test
	public void isoNumericFieldWithOneSignificantDigit() throws Exception {
		// In the message, netCode "9" becomes "009" and amount "0" becomes twelve zeros. Read
		// back, netCode drops its zeros while the all-zero amount stays twelve zeros instead of
		// becoming empty.
		Context ctx = filled();
		ctx.setDataValue("netCode", "9"); // field 70, N 3: "009"
		ctx.setDataValue("amount", "0"); // field 4, N 12: only pad bytes
		assertEquals("0", run(ctx, "packIso"));
		assertEquals("9", ctx.getDataValue("unpacked.netCode")); // unpacked into a kColl
		assertEquals("000000000000", ctx.getDataValue("unpacked.amount")); // kept whole
		Context back = empty();
		back.setDataValue("msg", ctx.getDataValue("msg"));
		assertEquals("0", run(back, "unpackIso"));
		assertEquals("9", back.getDataValue("netCode")); // unpacked into the context
	}

	@Test
	public void xmlCheckRules() throws Exception {
		Context ctx = filled();
		assertEquals("0", run(ctx, "packDom"));
		String msg = (String) ctx.getDataValue("msg");
		assertTrue(msg.indexOf("<Memo") == -1); // checkNull="3": a null memo is left out
		assertTrue(msg.contains("<Channel>EMP</Channel>")); // dftValue for a null value

		ctx = empty();
		// Only the AcctNo element is removed from a valid message, so the "-1" comes from that
		// missing element alone.
		ctx.setDataValue("msg", msg.replace("<AcctNo>6222020200001234567</AcctNo>", ""));
		assertEquals("-1", run(ctx, "unpackDom")); // checkExist="1" on the package
	}

	@Test
	public void valuesWithMarkupOrManyWideCharsComeBackWhole() throws Exception {
		Context ctx = filled();
		ctx.setDataValue("acctNo", "A&B<\"C\">"); // an xmlTag value attribute: escaped, then read back unescaped
		assertEquals("0", run(ctx, "packXml"));
		Context back = empty();
		back.setDataValue("msg", ctx.getDataValue("msg"));
		assertEquals("0", run(back, "unpackXml"));
		assertEquals("A&B<\"C\">", back.getDataValue("acctNo"));

		ctx = filled();
		ctx.setDataValue("custName", "一二三四五六七八九十百千万"); // 26 columns for a field of 12: cut to 6 chars
		assertEquals("0", run(ctx, "packFixed"));
		String msg = (String) ctx.getDataValue("msg");
		// Six wide chars fill the 12 columns exactly, a seventh would need 14, so no padding
		// follows and the amount field starts at 43.
		assertEquals("一二三四五六       12345|", msg.substring(37, 56));
		back = empty();
		back.setDataValue("msg", msg);
		assertEquals("0", run(back, "unpackFixed"));
		assertEquals("一二三四五六", back.getDataValue("custName"));
	}

	/**
	 * The DOM package is built in code rather than from the settings: two field formats make a
	 * keyed record, an indexed format for the Items tag names each record Item plus its position,
	 * and a package with root T holds it. Unformatting from offset 0 must read Item0 and Item1
	 * into items in that order.
	 */
	@Test
	public void domRecordsWithOneTagNamePerPosition() throws Exception {
		com.obmerex.emp.format.xml.dom.XMLKeyedFormat item = new com.obmerex.emp.format.xml.dom.XMLKeyedFormat();
		for (String name : new String[] { "itemNo", "itemName" }) {
			com.obmerex.emp.format.xml.dom.XMLFieldFormat field = new com.obmerex.emp.format.xml.dom.XMLFieldFormat();
			field.setTagName(name);
			field.setDataName(name);
			item.addXMLFormat(field);
		}
		com.obmerex.emp.format.xml.dom.XMLIndexedFormat list = new com.obmerex.emp.format.xml.dom.XMLIndexedFormat();
		list.setTagName("Items");
		list.setDataName("items");
		list.setXMLKeyedFormat(item);
		list.setTagNamer((config, dftName, pos, kColl) -> "Item" + pos); // <Item0>, <Item1>, ...
		com.obmerex.emp.format.xml.dom.XMLPackage pkg = new com.obmerex.emp.format.xml.dom.XMLPackage();
		pkg.setRootTagName("T");
		pkg.addXMLFormat(list);

		Context back = empty();
		pkg.unformat("<T><Items><Item0><itemNo>1</itemNo><itemName>item1</itemName></Item0>"
				+ "<Item1><itemNo>2</itemNo><itemName>item2</itemName></Item1></Items></T>", 0, back);
		assertItems(back);
	}
}
