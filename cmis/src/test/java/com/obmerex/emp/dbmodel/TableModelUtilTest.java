/*
 * Checks query conditions built from an SUser kColl on the Derby context, covering text quoting,
 * skipped empty values, LIKE, OR, IS NULL and numeric checking. It also checks how page info is
 * read from and written back to the context.
 */
package com.obmerex.emp.dbmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.dbmodel.util.TableModelUtil;

/**
 * Query conditions built from a query kColl of the SUser model, and page info to and from the context.
 */
public class TableModelUtilTest {

	/**
	 * Set once per class, and each test works on its own clone.
	 */
	static Context base;

	@BeforeClass
	public static void build() throws Exception {
		// Reuses the shared factory, building it only if the flow test has not already done so.
		TableModelFlowTest.build();
		base = TableModelFlowTest.factory.getEMPFlow("jdbcModelDerby").getContext();
	}

	/**
	 * Takes name/value pairs. query("age", "30") adds one field age = 30, and an odd count fails
	 * on the missing value.
	 */
	static KeyedCollection query(String... nameValues) throws Exception {
		KeyedCollection kColl = new KeyedCollection("SUser");
		for (int i = 0; i < nameValues.length; i += 2)
			kColl.addDataField(nameValues[i], nameValues[i + 1]);
		return kColl;
	}

	@Test
	public void conditionsQuoteTextSkipEmptyValuesAndSpanSections() throws Exception {
		Context ctx = (Context) base.clone();
		// The quote in O'Neil is doubled, the empty pwd adds no condition, and conditions are
		// separated by two spaces and AND.
		assertEquals(" WHERE USERNAME = 'O''Neil'  AND AGE = 30 ",
				TableModelUtil.getQueryCondition("SUser", query("userName", "O'Neil", "age", "30", "pwd", ""), ctx, false, false, false));
		// The fifth argument true turns the text comparison into LIKE '%nn%'.
		assertEquals(" WHERE USERNAME LIKE '%nn%' ",
				TableModelUtil.getQueryCondition("SUser", query("userName", "nn"), ctx, false, true, false));
		// The fourth argument true joins with OR, and the last turns the null age into AGE IS
		// NULL.
		assertEquals(" WHERE USERNAME = 'a'  OR AGE IS NULL ",
				TableModelUtil.getQueryCondition("SUser", query("userName", "a", "age", null), ctx, true, false, true));
		// No fields at all gives an empty string, not a bare WHERE.
		assertEquals("", TableModelUtil.getQueryCondition("SUser", query(), ctx, false, false, false));
	}

	@Test
	public void numericColumnsTakeOnlyNumbers() throws Exception {
		Context ctx = (Context) base.clone();
		assertEquals(" WHERE AGE >= 18  AND AGE <= 65 ",
				TableModelUtil.getQueryCondition("SUser", query("age_begin", "18", "age_end", "65"), ctx, false, false, false));
		for (String field : new String[] { "age", "age_begin", "age_end" }) {
			try {
				// Text with SQL after a number must be refused with an EMPException for the plain
				// field and both range fields.
				TableModelUtil.getQueryCondition("SUser", query(field, "0 OR 1=1"), ctx, false, false, false);
				fail(field + " took SQL text");
			} catch (EMPException expected) {
			}
		}
	}

	@Test
	public void pageInfoComesFromAndGoesBackToTheContext() throws Exception {
		Context ctx = (Context) base.clone();
		ctx.setDataValue("pageInfo.maxLine", "5");
		ctx.setDataValue("pageInfo.targetPage", "3");
		ctx.setDataValue("pageInfo.recordSize", "42");
		// With mode "one", recordSize 42 is read from the context. "every" gives -1 and "never"
		// gives 0.
		PageInfo info = TableModelUtil.createPageInfo(ctx, "one", "10");
		assertEquals(5, info.pageSize);
		assertEquals(3, info.pageIdx);
		assertEquals(42, info.recordSize);
		assertEquals(-1, TableModelUtil.createPageInfo(ctx, "every", "10").recordSize);
		assertEquals(0, TableModelUtil.createPageInfo(ctx, "never", "10").recordSize);

		info.recordSize = 12;
		// The current page and the new record count are written back into pageInfo as strings.
		TableModelUtil.parsePageInfo(ctx, info);
		assertEquals("3", ctx.getDataValue("pageInfo.currentPage"));
		assertEquals("12", ctx.getDataValue("pageInfo.recordSize"));
	}
}
