package com.lanrovio.cmis.message;

import static org.junit.Assert.assertEquals;

import com.lanrovio.cmis.base.CMISTestSupport;
import com.lanrovio.cmis.pub.exception.ComponentException;
import com.lanrovio.cmis.pub.exception.DaoException;

import org.junit.Test;

/**
 * The exception messages of the webapp's message.xml, loaded at start-up.
 */
public class CMISMessageManagerTest {

	@Test
	public void exceptionsFindTheirGroupMessage() throws Exception {
		CMISTestSupport.root();
		ComponentException ex = new ComponentException("E0001", "amount too high");
		assertEquals("金额100超限", CMISMessageManager.getCMISMessage(ex, new Object[] { "100" }).getDisplay());
		assertEquals("金额200超限", CMISMessageManager.getCMISMessage(ex, new Object[] { "200" }).getDisplay());
		assertEquals("系统错误", CMISMessageManager.getMessage(new ComponentException("E9999", "x")));
		// a class without a group gives its own show message
		assertEquals("dao failed", CMISMessageManager.getMessage(new DaoException("dao failed")));
	}
}
