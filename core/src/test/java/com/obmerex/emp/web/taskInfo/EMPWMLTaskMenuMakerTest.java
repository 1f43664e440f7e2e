/*
 * Builds a root group shown inline with a child group "reports" that has its own subgroup
 * "monthly", and checks that EMPWMLTaskMenuMaker renders the child as a bold heading and links the
 * subgroup with pNodeID set to the parent and child ids joined by a colon.
 */
package com.obmerex.emp.web.taskInfo;

import static org.junit.Assert.assertTrue;

import com.obmerex.emp.web.servlet.RequestStub;
import com.obmerex.emp.web.servlet.mvc.EMPRequestController;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class EMPWMLTaskMenuMakerTest {

	@Test
	public void aGroupShownInlineLinksItsSubgroupsUnderItsOwnId() {
		TaskGroup root = new TaskGroup();
		root.setId("root");
		root.setGroupShow(true);
		TaskGroup reports = new TaskGroup();
		reports.setId("reports");
		reports.setName("Reports");
		root.addTaskGroup(reports);
		TaskGroup monthly = new TaskGroup();
		monthly.setId("monthly");
		monthly.setName("Monthly");
		reports.addTaskGroup(monthly);

		HttpServletRequest request = RequestStub.create("/emp", "/emp/taskWML.do");
		// The proxy answers a call with its first argument, so URL-encoding calls hand the URL
		// back unchanged.
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpServletResponse.class }, (proxy, method, args) -> args[0]);
		String menu = new EMPWMLTaskMenuMaker().getTaskMenu(request, response, new EMPRequestController(), root.getChilds());
		// The menu text is the assertion message, so a failure shows the generated markup.
		assertTrue(menu, menu.contains("<b>Reports</b>") && menu.contains("pNodeID=reports:monthly\">Monthly</a>"));
	}
}
