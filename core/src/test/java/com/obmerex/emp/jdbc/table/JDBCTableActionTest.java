package com.obmerex.emp.jdbc.table;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.data.KeyedCollection;

/**
 * Conditions and column lists of the single and multi table actions: each $dataName ends at the
 * nearest ';', quote or space.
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
		String expected = "DEPTID = D1 and NAME = 'O''Neil'";
		assertEquals(expected, new JDBCTableAction().parseConditionStr(context(), src));
		assertEquals(expected, new TableAction().parseConditionStr(context(), src));
		assertEquals("DEPTID = D1 and NAME = 'O''Neil';", new JDBCTableAction().parseConditionStr(context(), src + ";"));
		assertEquals("DEPTID = D1 and NAME = 'O''Neil';", new TableAction().parseConditionStr(context(), src + ";"));
	}

	@Test
	public void everyColumnNameIsTrimmed() {
		assertEquals(Arrays.asList("USERID", "NAME"), new JDBCTableAction().parseColumsStr("USERID; NAME"));
	}
}
