/*
 * Checks that genTransactionNumber for one name with bounds 1 to 3 and step 1 gives 1, 2, 3 and
 * then wraps back to 1. It also checks that format pads 123 to width 5 as "ab123" but returns
 * 12345 whole at width 4.
 */
package com.obmerex.emp.action;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GenTransactionNumberActionTest {

	@Test
	public void sequenceWrapsToMinAfterMaxAndLongNumbersStayWhole() {
		GenTransactionNumberAction action = new GenTransactionNumberAction();
		long[] got = new long[4];
		for (int i = 0; i < got.length; i++)
			got[i] = action.genTransactionNumber("wrapTest", 1, 3, 1);
		assertEquals("[1, 2, 3, 1]", java.util.Arrays.toString(got));
		assertEquals("12345", action.format(12345, "ab", "right", 4));
		assertEquals("ab123", action.format(123, "ab", "right", 5));
	}
}
