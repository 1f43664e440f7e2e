/*
 * Registers one controller under the id "user/login" and checks how the dispatcher gets a
 * controller id from a request: it strips the context path "/app" and the ".do" extension from the
 * URI. The id is stored in ATTR_ACTIONID, and the matching controller is returned, or null when
 * none is registered.
 */
package com.obmerex.emp.web.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.web.servlet.mvc.EMPRequestController;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class EMPRequestDispatcherTest {

	@Test
	public void controllerIdIsTheURIWithoutContextPathAndExtension() {
		EMPRequestDispatcher dispatcher = new EMPRequestDispatcher();
		EMPRequestController login = new EMPRequestController();
		login.setId("user/login");
		dispatcher.addController(login);

		HttpServletRequest request = RequestStub.create("/app", "/app/user/login.do");
		assertSame(login, dispatcher.getController(request));
		assertEquals("user/login", request.getAttribute(EMPConstance.ATTR_ACTIONID));

		request = RequestStub.create("/app", "/app/user/logout.do");
		assertNull(dispatcher.getController(request));
		// The id is stored even when no controller matches it.
		assertEquals("user/logout", request.getAttribute(EMPConstance.ATTR_ACTIONID));
	}
}
