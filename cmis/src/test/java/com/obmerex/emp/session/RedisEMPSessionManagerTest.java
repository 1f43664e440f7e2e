/*
 * Checks that sessions live as Redis hashes found by id alone. It covers lookup without a request,
 * deletion, a second manager rebuilding a stored context from its fields, and timeouts that remove
 * a session from both Redis and lookup.
 */
package com.obmerex.emp.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import com.lanrovio.cmis.base.CMISTestSupport;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.data.KeyedCollection;

/**
 * Needs redis-server on 127.0.0.1:6379 (CacheClient's pool).
 */
public class RedisEMPSessionManagerTest {

	/**
	 * JUnit makes a new instance per test, so each test has its own manager, and stop() terminates
	 * it afterwards.
	 */
	RedisEMPSessionManager manager = new RedisEMPSessionManager();

	@After
	public void stop() {
		manager.terminate();
	}

	@Test
	public void sessionIsARedisHashFoundByIdWithoutRequest() {
		// No id and no request, with creation asked for, gives a new session.
		Session session = manager.getSession(null, null, true);
		session.setAttribute("userName", "alice");
		Context context = new Context();
		context.setId("soapSessionCtx");
		session.setAttribute(EMPConstance.ATTR_CONTEXT, context);
		assertEquals("alice", RedisEMPSessionUtil.getSessionAttrs(session.getId()).get("userName"));
		// The stored context is recorded by its id under _sessionContextName_, and the hash gets
		// an expiry.
		assertEquals("soapSessionCtx", RedisEMPSessionUtil.getSessionAttr(session.getId(), "_sessionContextName_"));
		assertTrue(RedisEMPSessionUtil.ttlSession(session.getId()) > 0);
		// Looking the id up on the same manager returns the very same session object.
		assertSame(session, manager.getSession(session.getId(), null, false));
		assertEquals(1, manager.getSessions().size());
		manager.removeSession(session.getId());
		assertFalse(RedisEMPSessionUtil.existsSession(session.getId()));
	}

	@Test
	public void unknownIdGetsANewSessionWhenCreationIsAsked() {
		// An id unknown to Redis still gives a new session when creation is asked, and that
		// session is then in Redis.
		Session session = manager.getSession("noSuchSession", null, true);
		assertNotNull(session);
		assertTrue(RedisEMPSessionUtil.existsSession(session.getId()));
		manager.removeSession(session.getId());
	}

	@Test
	public void secondNodeRebuildsTheContextWithItsFields() throws Exception {
		Context context = CMISTestSupport.factory().getContext(null, "soapSessionCtx");
		context.setDataValue("userName", "bob");
		KeyedCollection userInfo = new KeyedCollection("userInfo");
		userInfo.addDataField("userName", "bob");
		context.addDataElement(userInfo);
		Session session = manager.getSession(null, null, true);
		session.setAttribute(EMPConstance.ATTR_CONTEXT, context);
		// A field inside a kColl of the context is stored under the key userInfo:userName.
		assertEquals("bob", RedisEMPSessionUtil.getSessionAttr(session.getId(), "userInfo:userName"));
		// A second manager has no local copy, so it must build the context again from the Redis
		// hash.
		RedisEMPSessionManager secondNode = new RedisEMPSessionManager();
		Context rebuilt = (Context) secondNode.getSession(session.getId(), null, false).getAttribute(EMPConstance.ATTR_CONTEXT);
		secondNode.terminate();
		manager.removeSession(session.getId());
		// The rebuilt context is a different object but carries the same field values.
		assertNotSame(context, rebuilt);
		assertEquals("bob", rebuilt.getDataValue("userName"));
	}

	@Test
	public void timedOutSessionIsGoneFromRedisAndLookup() throws Exception {
		// A timeout of 300 is short enough that the 500 ms sleep outlasts it, after which the
		// session is gone from Redis and lookup returns null.
		manager.setSessionTimeOut(300);
		Session session = manager.getSession(null, null, true);
		Thread.sleep(500);
		assertFalse(RedisEMPSessionUtil.existsSession(session.getId()));
		assertNull(manager.getSession(session.getId(), null, false));
	}
}
