/*
 * Checks the data types that the webapp settings define. A flow component factory is built from
 * the settings file, and its map of data type definitions is walked against a table of sample
 * inputs. Each type must accept its good input, print its converted value as expected and reject
 * its bad input. The other tests build single types directly, to pin down date parsing, amounts in
 * comma-decimal locales, long decimals and the refusal of trailing text.
 */
package com.obmerex.emp.datatype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

import com.obmerex.emp.component.factory.EMPFlowComponentFactory;

/**
 * Converts and validates with every data type definition of the webapp's dataType/dataTypeDef settings.
 */
public class DataTypeTest {

	/** id, good input, its converted value as text, bad input */
	static final String[][] CASES = {
		{"Age", "42", "42", "200"}, {"Level", "7", "7", "x"}, {"Count", "123456", "123,456", "-1"},
		{"Rate", "2.5", "2.5", "11"}, {"Weight", "70.5", "70.5", "abc"}, {"Price", "12.345", "12.34", "-3"},
		{"Money", "1,234.5", "1,234.50", "abc"}, {"Ratio", "12.5%", "12.50%", "101%"},
		{"Day", "2024-02-29", "2024-02-29", "2024-13-01"}, {"BirthDay", "1990-05-01", "1990-05-01", "1800-01-01"},
		{"CardNo", "12345678", "1234-5678", "1234-567a"}, {"Code", "ABC12", "ABC12", "abc12"},
		{"Tel", "010-12345678", "010-12345678", "12ab"}, {"IdCard", "11010519491231002X", "11010519491231002X", "11010519491231002"}};

	/**
	 * The map must hold exactly as many entries as CASES has rows, so a type added to the settings
	 * without a row here fails the size check. For each row, the good input must validate and
	 * convert, then print back as the third column: Count turns "123456" into "123,456", and Price
	 * turns "12.345" into "12.34". The bad input must raise InvalidDataException.
	 */
	@Test
	public void everyDefinedTypeConvertsAndValidates() throws Exception {
		// The name and root context name are set before initializeComponentFactory, which reads
		// the settings by a path relative to the working directory, so the test must run from the
		// core module.
		EMPFlowComponentFactory factory = new EMPFlowComponentFactory();
		factory.setName("typeFactory");
		factory.setRootContextName("rootCtx");
		factory.initializeComponentFactory("typeFactory", "../webapp/src/main/webapp/WEB-INF/conf/emp/EMPFlowComponent.xml");
		Map types = factory.getDataTypeDefine();
		// Equal sizes plus one lookup per row mean each defined type is tried once; an id missing
		// from the map gives null and fails inside validate with a NullPointerException.
		assertEquals(CASES.length, types.size());
		for (String[] c : CASES) {
			EMPDataType type = (EMPDataType) types.get(c[0]);
			assertTrue(c[0], validate(type, c[1]));
			// Conversion and printing both use Locale.CHINA, whose comma grouping and dot decimal
			// point the expected texts depend on.
			assertEquals(c[0], c[2], type.getStringValue(type.convertFromString(c[1], Locale.CHINA), Locale.CHINA));
			try {
				// Reaching fail means validate returned without throwing, and the message names
				// the type by its row id.
				validate(type, c[3]);
				fail(c[0] + " accepted " + c[3]);
			} catch (InvalidDataException expected) {
			}
		}
	}

	/**
	 * The pattern dd/MM/yyyy reads "03/02/2024" day first, as 3 February 2024. A two-digit year at
	 * the end must be refused, not read as the year 24.
	 */
	@Test
	public void fourDigitYearMayEndTheValue() throws Exception {
		DateTimeType type = new DateTimeType();
		type.setInputFormat("dd/MM/yyyy");
		type.setType("DateType");
		// The expected Date is midnight of 2024-02-03 in the default time zone, which is what
		// SimpleDateFormat gives for a pattern without a time.
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2024-02-03"), type.convertFromString("03/02/2024", Locale.CHINA));
		try {
			type.convertFromString("03/02/24", Locale.CHINA);
			fail("accepted a 2-digit year");
		} catch (InvalidDataException expected) {
		}
	}

	/**
	 * In Locale.GERMANY the dot groups and the comma marks decimals, so "1.234,56" must convert to
	 * 1234.56 and print back unchanged. With keepDot false, the printed "5" becomes "0.05", read
	 * as a count of hundredths.
	 */
	@Test
	public void amountsKeepTheirValueInCommaLocalesAndSmallMinorUnits() throws Exception {
		CurrencyType money = new CurrencyType();
		assertEquals(new BigDecimal("1234.56"), money.convertFromString("1.234,56", Locale.GERMANY));
		assertEquals("1.234,56", money.getStringValue(new BigDecimal("1234.56"), Locale.GERMANY));
		money.setKeepDot(false);
		assertEquals("0.05", money.getStringValue("5", Locale.CHINA));
	}

	/**
	 * The 19 significant digits of 12345678901234567.89 must survive exactly, which a double could
	 * not do. Text after the number, or a space used as a separator, must fail both conversion and
	 * validation.
	 */
	@Test
	public void decimalsKeepEveryDigitAndRefuseTrailingText() throws Exception {
		DecimalType price = new DecimalType();
		assertEquals(new BigDecimal("12345678901234567.89"), price.convertFromString("12,345,678,901,234,567.89", Locale.US));
		for (String bad : new String[] { "12abc", "1 000" }) {
			try {
				price.convertFromString(bad, Locale.US);
				fail("converted " + bad);
			} catch (InvalidDataException expected) {
			}
			try {
				price.validateStringValue(bad, Locale.US);
				fail("accepted " + bad);
			} catch (InvalidDataException expected) {
			}
		}
	}

	@Test
	public void wholeNumbersAndPercentsRefuseTrailingText() throws Exception {
		EMPDataType[] types = { new ByteType(), new IntegerType(), new LongType(), new PercentType() };
		// Types and bad inputs pair up by index. The percent type gets "12%abc", so the refusal
		// has to come from the text after the sign and not from a missing sign.
		String[] bad = { "12abc", "12abc", "12abc", "12%abc" };
		for (int i = 0; i < types.length; i++) {
			try {
				types[i].convertFromString(bad[i], Locale.US);
				fail(types[i].getClass().getSimpleName() + " converted " + bad[i]);
			} catch (InvalidDataException expected) {
			}
			try {
				types[i].validateStringValue(bad[i], Locale.US);
				fail(types[i].getClass().getSimpleName() + " accepted " + bad[i]);
			} catch (InvalidDataException expected) {
			}
		}
	}

	/** DateTimeType checks its inputFormat only without a locale. */
	static boolean validate(EMPDataType type, String value) throws InvalidDataException {
		// Every other type is validated under Locale.CHINA, the same locale the table test
		// converts with.
		return type instanceof DateTimeType ? type.validateStringValue(value) : type.validateStringValue(value, Locale.CHINA);
	}
}
