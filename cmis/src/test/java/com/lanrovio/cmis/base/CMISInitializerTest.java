/*
 * Checks that the shared start-up from CMISTestSupport.root loads the business data: dictionary
 * types in the root context, message configurations, log resources, system properties, the
 * permission path and the word-splitting dictionary.
 */
package com.lanrovio.cmis.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanrovio.cmis.log.LogLoader;
import com.lanrovio.cmis.pub.digester.DDict;
import com.lanrovio.cmis.pub.msg.CMISMessageLoader;
import com.lanrovio.cmis.pub.util.CMISPropertyManager;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;

import java.io.File;

import org.junit.Test;

public class CMISInitializerTest {

	@Test
	public void startUpLoadsTheBusinessData() throws Exception {
		// root runs the factory set-up and CMISInitializer only while its factory is still null,
		// so this test shares that state with the other tests.
		Context root = CMISTestSupport.root();
		KeyedCollection dictColl = (KeyedCollection) root.getDataElement("dictColl");
		assertEquals(2, ((IndexedCollection) dictColl.getDataElement("CUR_TYPE")).size());
		assertEquals(2, ((IndexedCollection) dictColl.getDataElement("ORG")).size());
		assertTrue(CMISMessageLoader.getMessageCfgPool().containsKey("M0001"));
		assertTrue(LogLoader.resourceMap.containsKey("loanApply"));
		assertEquals("信贷管理系统", CMISPropertyManager.getInstance().getPropertyValue("sys.name"));
		assertEquals(new File(CMISConstance.PERMISSIONFILE_PATH).getName(), "permission");
		assertTrue(DDict.contains("朝阳区"));
	}
}
