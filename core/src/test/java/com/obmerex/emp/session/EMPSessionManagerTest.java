/*
 * Exercises the in-memory EMPSessionManager: creating sessions and finding them by id, removing
 * them, expiring them both on lookup and through a background sweep that reports to a listener,
 * and reading the id from a cookie or a URL parameter. JUnit builds a new test instance for each
 * test, so each test gets a new manager, and stop runs after each one to end any sweep started by
 * initialize.
 */
package com.obmerex.emp.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Test;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;

public class EMPSessionManagerTest {

	EMPSessionManager manager = new EMPSessionManager();

	@After
	public void stop() {
		// Runs after every test; it ends the sweep that the time-out test starts with initialize.
		manager.terminate();
	}

	@Test
	public void sessionIsFoundByItsIdAndRemoved() {
		// A null id with create set to true makes a new session, which reports itself as new.
		Session session = manager.getSession(null, null, true);
		assertTrue(session.isNew());
		session.setAttribute(EMPConstance.ATTR_CONTEXT, new Context());
		// A lookup with create false returns the same object, and from then on the session is no
		// longer new.
		Session found = manager.getSession(session.getId(), null, false);
		assertSame(session, found);
		assertFalse(found.isNew());
		assertEquals(1, manager.getSessions().size());
		// Removal is expected to clear the session's attributes, so the context stored above is
		// gone afterwards.
		manager.removeSession(session.getId());
		assertNull(manager.getSession(session.getId(), null, false));
		assertNull(session.getAttribute(EMPConstance.ATTR_CONTEXT));
		assertNull(manager.getSession("unknown", null, false));
	}

	@Test
	public void timedOutSessionIsGoneOnLookupAndSweptWithListener() throws Exception {
		final List timedOut = new ArrayList();
		// The time-out is 600 and the sweep interval 20; the sleeps of 700 and 100 are measured
		// against these, so the test treats them as milliseconds.
		manager.setSessionTimeOut(600);
		manager.setSessionCheckInterval(20);
		manager.setSessionTimeoutListener(new SessionTimeoutListener() {
			public void sessionTimeout(String sessionId, Context context) {
				timedOut.add(sessionId);
			}
		});
		Session looked = manager.getSession(null, null, true);
		Thread.sleep(700);
		// No sweep is running yet, so the lookup itself must see the expired session and drop it;
		// the listener is still expected to get its id.
		assertNull(manager.getSession(looked.getId(), null, false));

		// Starts the periodic sweep for the second session.
		manager.initialize();
		Session swept = manager.getSession(null, null, true);
		Thread.sleep(100);
		assertNotNull(manager.getSession(swept.getId(), null, false)); // access restarts the time-out
		// Polls for at most 60 x 50 ms = 3 s, stopping early once the sweep has emptied the
		// manager.
		for (int i = 0; i < 60 && manager.getSessionCount() > 0; i++)
			Thread.sleep(50);
		assertEquals(0, manager.getSessionCount());
		// Both the session dropped by the lookup and the one dropped by the sweep must have
		// reached the listener.
		assertTrue(timedOut.contains(looked.getId()) && timedOut.contains(swept.getId()));
	}

	@Test
	public void httpRequestCarriesTheIdInCookieOrUrl() {
		Session session = manager.getSession(null, null, true);
		// With the default trace type, the id is read from a cookie named EMP_SESSION_ID_LABEL.
		assertSame(session, manager.getSession(request(new Cookie(EMPConstance.EMP_SESSION_ID_LABEL, session.getId()), null), null, false));

		// Trace type 1 reads the id from the EMP_SID request parameter, and encodeURL appends it
		// with "&" because the URL already has a query part.
		manager.setSessionTraceType(1);
		HttpServletRequest request = request(null, session.getId());
		assertSame(session, manager.getSession(request, null, false));
		assertEquals("/emp/a.do?x=1&EMP_SID=" + session.getId(), manager.encodeURL(request, null, "/emp/a.do?x=1", null));
		// With bind cookie on, a cookie naming another session than the URL parameter makes the
		// lookup return null.
		manager.setBindCookie(true);
		assertNull(manager.getSession(request(new Cookie(EMPConstance.EMP_SESSION_ID_LABEL, "other"), session.getId()), null, false));
	}

	/** a request with the given cookie and EMP_SID parameter, keeping its attributes */
	static HttpServletRequest request(final Cookie cookie, final String sidParam) {
		// Keeps the attributes the manager sets during a lookup so that it can read them back from
		// the same request.
		final java.util.Map attrs = new java.util.HashMap();
		return (HttpServletRequest) Proxy.newProxyInstance(EMPSessionManagerTest.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getCookies": return cookie == null ? null : new Cookie[] { cookie };
					// Only the session id parameter is answered; args[0] is the parameter name.
					case "getParameter": return EMPConstance.EMP_SESSION_ID_LABEL.equals(args[0]) ? sidParam : null;
					case "getAttribute": return attrs.get(args[0]);
					case "setAttribute": attrs.put(args[0], args[1]); return null;
					default: return null;
					}
				});
	}
}
