/*
 * Checks the where clause built from a query kColl on the SUser model. It covers search-type
 * prefixes, quoting, range fields, the OR switch, the custom condition, IS NULL handling, and
 * reading and writing page info in the context.
 */
package com.lanrovio.cmis.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanrovio.cmis.base.CMISTestSupport;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.dbmodel.PageInfo;

import org.junit.Test;

/**
 * Query conditions on the webapp's table model SUser (USERID, USERNAME text; AGE number), and
 * paging, in a flow context that has the tableModelLoader service and a pageInfo kColl.
 */
public class TableModelUtilTest {

	/**
	 * The flow's context is cloned so the data fields a test adds do not leak into the shared flow
	 * context or into other tests.
	 */
	private Context context() throws Exception {
		return (Context) CMISTestSupport.factory().getEMPFlow("jdbcModelDB2").getContext().clone();
	}

	@Test
	public void conditionsFollowSearchTypesRangesAndTheCustomCondition() throws Exception {
		Context ctx = context();
		KeyedCollection query = new KeyedCollection("query");
		// "10_ad" yields a prefix like condition on ad, but "12_O'B" on USERNAME is compared
		// whole, with the quote doubled.
		query.addDataField("userId", "10_ad");
		query.addDataField("userName", "12_O'B");
		query.addDataField("age_begin", "18");
		// age_end is not numeric, so it ends up quoted as text ('6x'), while age_begin stays a
		// bare number.
		query.addDataField("age_end", "6x");
		String where = TableModelUtil.getQueryCondition("SUser", query, ctx, false, false, false);
		assertTrue(where, where.startsWith(" WHERE (") && where.endsWith(") "));
		assertTrue(where, where.contains("USERID like 'ad%' "));
		assertTrue(where, where.contains("USERNAME = '12_O''B' "));
		assertTrue(where, where.contains("AGE >= 18 ") && where.contains("AGE <= '6x' "));
		// Four conditions are joined by exactly three AND separators.
		assertEquals(3, where.split(" AND ").length - 1);

		ctx.addDataField(TableModelUtil.SYS_CUSTOM_CONDI_BEHIND, "DEPTID = 'D1'");
		// With the first flag true, the conditions are joined by OR instead of AND.
		assertTrue(TableModelUtil.getQueryCondition("SUser", query, ctx, true, false, false).contains(" OR "));
		// The custom condition from the context is appended after the others as " and (...)".
		assertTrue(TableModelUtil.getQueryCondition("SUser", query, ctx, false, false, false).endsWith(" and (DEPTID = 'D1') "));
		// With no query fields, the clause holds only the custom condition, prefixed by "WHERE "
		// without the leading space.
		assertEquals("WHERE DEPTID = 'D1'", TableModelUtil.getQueryCondition("SUser", new KeyedCollection("q"), ctx, false, false, false));
	}

	@Test
	public void emptyAndNullValuesBecomeIsNullWhenIsNullIsSet() throws Exception {
		KeyedCollection query = new KeyedCollection("query");
		query.addDataField("userId", "");
		query.addDataField("userName", null);
		query.addDataField("age_end", null);
		// The last flag turns the empty string and both nulls into IS NULL conditions. age_end
		// null gives AGE IS NULL, so three conditions are joined by two ANDs.
		String where = TableModelUtil.getQueryCondition("SUser", query, context(), false, false, true);
		assertTrue(where, where.contains("USERID IS NULL ") && where.contains("USERNAME IS NULL ") && where.contains("AGE IS NULL "));
		assertEquals(2, where.split(" AND ").length - 1);
	}

	@Test
	public void pageInfoIsReadFromAndWrittenToTheContext() throws Exception {
		Context ctx = context();
		ctx.setDataValue("pageInfo.maxLine", "20");
		ctx.setDataValue("pageInfo.targetPage", "3");
		// maxLine 20 overrides the default "10", targetPage 3 becomes pageIdx, and the mode
		// "every" leaves recordSize at -1.
		PageInfo pageInfo = TableModelUtil.createPageInfo(ctx, "every", "10");
		assertEquals(20, pageInfo.pageSize);
		assertEquals(3, pageInfo.pageIdx);
		assertEquals(-1, pageInfo.recordSize);
		pageInfo.recordSize = 45;
		// parsePageInfo writes the current page and the record count back into the pageInfo kColl
		// as strings.
		TableModelUtil.parsePageInfo(ctx, pageInfo);
		assertEquals("3", ctx.getDataValue("pageInfo.currentPage"));
		assertEquals("45", ctx.getDataValue("pageInfo.recordSize"));
	}
}
