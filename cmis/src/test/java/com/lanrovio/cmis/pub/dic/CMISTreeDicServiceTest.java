/*
 * Checks the tree dictionary INDUSTRY: toJsonStringByType gives widget JSON with unquoted id and
 * label keys, rooted at A. getDecoratedValue joins the names along a code's path with ->.
 */
package com.lanrovio.cmis.pub.dic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanrovio.cmis.base.CMISTestSupport;

import org.junit.Test;

public class CMISTreeDicServiceTest {

	@Test
	public void treeDictionaryGivesWidgetJsonAndPathNames() throws Exception {
		CMISTreeDicService service = (CMISTreeDicService) CMISTestSupport.root().getService("treeDicService");
		String json = service.toJsonStringByType("INDUSTRY", false);
		assertTrue(json, json.startsWith("{id:\"A\",label:\"行业\""));
		assertTrue(json, json.contains("{id:\"A01\",label:\"农业\""));
		assertEquals("行业->农业->谷物种植", service.getDecoratedValue("INDUSTRY", "A0101"));
	}
}
