/*
 * Checks message lookup against the test database: placeholders are filled, unknown codes give an
 * empty string, and isNeed follows each message's stored status.
 */
package com.lanrovio.cmis.pub.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanrovio.cmis.base.CMISTestSupport;

import org.junit.Test;

public class CMISMessageTest {

	@Test
	public void databaseMessagesAreFilledAndSwitchedByStatus() throws Exception {
		// The root context is built first, because the messages come from the database it sets up.
		CMISTestSupport.root();
		assertEquals("M0001 : 客户C01不存在", CMISMessage.getMessage("M0001", new String[] { "C01" }));
		assertEquals("", CMISMessage.getMessage("NOPE"));
		assertTrue(CMISMessage.isNeed("M0002"));
		assertFalse(CMISMessage.isNeed("M0003"));
	}
}
