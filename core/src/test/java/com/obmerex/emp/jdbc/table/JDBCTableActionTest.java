/*
 * Checks how JDBCTableAction and TableAction turn a condition string into SQL against a context
 * whose data collection holds dept and name. An unquoted $dept becomes a ? and its value is
 * appended to the caller's list. A quoted $name is inlined with its quote doubled, and a column
 * list splits on ';' with each name trimmed.
 */
package com.obmerex.emp.jdbc.table;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.data.KeyedCollection;

/**
 * Conditions and column lists of the single and multi table actions: each $dataName ends at the
 * nearest ';', quote or space; outside quotes it becomes a parameter.
 */
public class JDBCTableActionTest {

	static Context context() throws Exception {
		KeyedCollection data = new KeyedCollection("data");
		data.addDataField("dept", "D1");
		data.addDataField("name", "O'Neil");
		Context context = new Context();
		context.setDataElement(data);
		return context;
	}

	@Test
	public void referencesEndAtTheNearestTerminator() throws Exception {
		String src = "DEPTID = $dept and NAME = '$name'";
		String expected = "DEPTID = ? and NAME = 'O''Neil'";
		List values = new ArrayList();
		// Trace: $dept ends at the space, becomes ? and adds D1; $name ends at the closing quote
		// and is inlined as O''Neil, adding nothing to the list.
		assertEquals(expected, new JDBCTableAction().parseConditionStr(context(), src, values));
		assertEquals(Arrays.asList("D1"), values);
		values = new ArrayList();
		assertEquals(expected, new TableAction().parseConditionStr(context(), src, values));
		assertEquals(Arrays.asList("D1"), values);
		assertEquals("DEPTID = ? and NAME = 'O''Neil';", new JDBCTableAction().parseConditionStr(context(), src + ";", new ArrayList()));
		assertEquals("DEPTID = ? and NAME = 'O''Neil';", new TableAction().parseConditionStr(context(), src + ";", new ArrayList()));
	}

	@Test
	public void everyColumnNameIsTrimmed() {
		assertEquals(Arrays.asList("USERID", "NAME"), new JDBCTableAction().parseColumsStr("USERID; NAME"));
	}
}
