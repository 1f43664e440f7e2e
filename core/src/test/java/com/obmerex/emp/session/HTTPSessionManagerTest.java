/*
 * Checks HTTPSessionManager, which wraps the servlet HttpSession found on a request, using proxy
 * sessions and requests instead of a container. The tests cover creating, finding and removing
 * sessions, and the time-out sweep, which they run directly with clearSessionOfTimeout.
 * sessionContext stores in a session a context chained to a parent, so a test can see removal
 * unchain that context and drop the attribute. A session whose methods throw stands in for an
 * invalidated one.
 */
package com.obmerex.emp.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

public class HTTPSessionManagerTest {

	/** A servlet session with an id, attributes and a last access time. */
	private static HttpSession httpSession(String id, long lastAccessed) {
		// Attribute map of this session, read and changed through the proxy by both the manager
		// and the test.
		Map<String, Object> attrs = new HashMap<String, Object>();
		// Methods not listed throw, so a test fails if the manager calls anything beyond these.
		return (HttpSession) Proxy.newProxyInstance(getLoader(), new Class[] { HttpSession.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getId": return id;
			case "isNew": return false;
			case "getLastAccessedTime": return lastAccessed;
			case "getAttribute": return attrs.get(a[0]);
			case "setAttribute": attrs.put((String) a[0], a[1]); return null;
			case "removeAttribute": attrs.remove(a[0]); return null;
			// Copies the names, so the enumeration is not affected when removeAttribute changes
			// the map while it is being walked.
			case "getAttributeNames": return Collections.enumeration(new ArrayList<String>(attrs.keySet()));
			default: throw new UnsupportedOperationException(m.getName());
			}
		});
	}

	/** A request that has the given session, created on demand when none is given. */
	private static HttpServletRequest request(HttpSession session) {
		return (HttpServletRequest) Proxy.newProxyInstance(getLoader(), new Class[] { HttpServletRequest.class },
				(p, m, a) -> "getSession".equals(m.getName()) && (session != null || Boolean.TRUE.equals(a[0])) ? session : null);
	}

	private static ClassLoader getLoader() {
		return HTTPSessionManagerTest.class.getClassLoader();
	}

	private static Context sessionContext(Session session) {
		// Chaining to a parent lets the tests see unchaining as getParent turning null.
		Context parent = new Context();
		Context ctx = new Context();
		ctx.chainedTo(parent);
		session.setAttribute(EMPConstance.ATTR_CONTEXT, ctx);
		return ctx;
	}

	@Test
	public void createsFindsAndRemovesServletSessions() {
		HTTPSessionManager manager = new HTTPSessionManager();
		HttpSession httpSession = httpSession("s1", System.currentTimeMillis());
		// A request without a servlet session, looked up with create false, gives null.
		assertNull(manager.getSession(request(null), null, false));

		// The wrapper takes over the servlet session's id, and the manager now counts one session.
		Session session = manager.getSession(request(httpSession), null, true);
		assertEquals("s1", session.getId());
		assertEquals(1, manager.getSessionCount());
		Context ctx = sessionContext(session);
		// A second lookup through the same servlet session sees the context stored through the
		// first wrapper.
		assertSame(ctx, manager.getSession(request(httpSession), null, false).getAttribute(EMPConstance.ATTR_CONTEXT));

		manager.removeSession("s1");
		assertEquals(0, manager.getSessionCount());
		// Removal unchains the context from its parent and deletes the attribute from the servlet
		// session itself.
		assertNull(ctx.getParent());
		assertNull(httpSession.getAttribute(EMPConstance.ATTR_CONTEXT));
	}

	@Test
	public void sweepRemovesOnlySessionsIdleLongerThanTheTimeOut() {
		HTTPSessionManager manager = new HTTPSessionManager();
		// With a time-out of 1000, the session last used 5000 earlier is stale and the one used
		// now is not.
		manager.setSessionTimeOut(1000);
		final List<String> timedOut = new ArrayList<String>();
		manager.setSessionTimeoutListener((id, context) -> timedOut.add(id));
		Session idle = manager.getSession(request(httpSession("idle", System.currentTimeMillis() - 5000)), null, true);
		Context idleCtx = sessionContext(idle);
		manager.getSession(request(httpSession("busy", System.currentTimeMillis())), null, true);

		// Runs one sweep in the test's own thread, so the results can be checked right after it.
		manager.clearSessionOfTimeout();

		// The listener is called once, and only for the stale session.
		assertEquals(Collections.singletonList("idle"), timedOut);
		assertEquals(Collections.singleton("busy"), manager.getSessions().keySet());
		assertNull(idleCtx.getParent());
		assertNull(idle.getAttribute(EMPConstance.ATTR_CONTEXT));
	}

	@Test
	public void sweepDropsInvalidatedSessionsAndUnknownIdsAreIgnored() {
		HTTPSessionManager manager = new HTTPSessionManager();
		// Every method except getId throws IllegalStateException, as an invalidated servlet
		// session does.
		HttpSession invalidated = (HttpSession) Proxy.newProxyInstance(getLoader(), new Class[] { HttpSession.class }, (p, m, a) -> {
			if ("getId".equals(m.getName())) return "gone";
			throw new IllegalStateException("invalidated");
		});
		manager.getSession(request(invalidated), null, true);
		// The sweep is expected to drop this session rather than pass the exception on.
		manager.clearSessionOfTimeout();
		assertEquals(0, manager.getSessionCount());

		// Removing an id the manager does not hold throws nothing and changes nothing.
		manager.removeSession("unknown");
		assertEquals(0, manager.getSessionCount());
	}
}
