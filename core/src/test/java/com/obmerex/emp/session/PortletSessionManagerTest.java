/*
 * Places three proxy HttpSessions directly in the manager's session map, removes one by id, then
 * runs the timed sweep with a short time-out. Only the session last used 60 s ago is stale; the
 * one dated 60 s ahead must keep its attributes. Each proxy starts with a context and a "name"
 * attribute, so losing the context attribute shows that the session was cleared.
 */
package com.obmerex.emp.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.junit.Test;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;

/**
 * PortletSessionManager also keeps the HttpSessions of servlet requests.
 */
public class PortletSessionManagerTest {

	@Test
	public void servletSessionsAreRemovedByIdAndByTheSweep() throws Exception {
		PortletSessionManager manager = new PortletSessionManager();
		HttpSession removed = httpSession("s1", System.currentTimeMillis());
		HttpSession old = httpSession("s2", System.currentTimeMillis() - 60000);
		HttpSession fresh = httpSession("s3", System.currentTimeMillis() + 60000);
		// getSessions gives the manager's own map here, so putting into it registers the sessions
		// without any request.
		manager.getSessions().put("s1", removed);
		manager.getSessions().put("s2", old);
		manager.getSessions().put("s3", fresh);

		manager.removeSession("s1");
		// Removal by id removes the context attribute from that HttpSession.
		assertNull(removed.getAttribute(EMPConstance.ATTR_CONTEXT));

		// With a time-out of 50, s2, last used 60000 ago, is stale, while s3, dated 60000 ahead,
		// is not.
		manager.setSessionTimeOut(50);
		manager.setSessionCheckInterval(20);
		manager.initialize();
		// 200 against an interval of 20 leaves room for several sweeps.
		Thread.sleep(200);
		// The sweep is stopped before the checks, so it cannot change the sessions while they are
		// asserted.
		manager.terminate();
		assertNull(old.getAttribute(EMPConstance.ATTR_CONTEXT));
		assertEquals("s3 kept", fresh.getAttribute("name"));
	}

	static HttpSession httpSession(final String id, final long lastAccess) {
		final Map attrs = new HashMap();
		// Every session starts with a context and a name of the form "<id> kept", e.g. "s3 kept".
		attrs.put(EMPConstance.ATTR_CONTEXT, new Context());
		attrs.put("name", id + " kept");
		return (HttpSession) Proxy.newProxyInstance(PortletSessionManagerTest.class.getClassLoader(),
				new Class[] { HttpSession.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getId": return id;
					case "getLastAccessedTime": return lastAccess;
					case "getAttribute": return attrs.get(args[0]);
					case "removeAttribute": attrs.remove(args[0]); return null;
					case "getAttributeNames": return Collections.enumeration(new java.util.ArrayList(attrs.keySet()));
					default: return null;
					}
				});
	}
}
