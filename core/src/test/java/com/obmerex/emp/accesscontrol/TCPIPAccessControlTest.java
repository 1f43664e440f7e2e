/*
 * Starts one TCP/IP test server for the whole class and drives it through a client on port 19108.
 * The first test sends three concurrent "slow" requests. It waits until each of the first two is
 * counted as running before sending the next, then expects the third to be refused and the timeout
 * controller to list the slow operation. The second test attaches a log4j appender to the root
 * logger, runs "signOn", and checks the prefix on the flow's log lines. Both tests share the
 * server, which is destroyed once they have run.
 */
package com.obmerex.emp.accesscontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obmerex.emp.access.tcpip.EMPTCPIPServer;
import com.obmerex.emp.access.tcpip.TCPIPTestServer;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.log.EMPLog4jLog;

/**
 * The access manager of the webapp's TCP/IP server (tcpipContext.xml): at most 2 "slow" requests
 * at a time, running operations listed by time, log lines of a request prefixed with the session id and the service.
 */
public class TCPIPAccessControlTest {

	static EMPTCPIPServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = TCPIPTestServer.start(8);
	}

	@AfterClass
	public static void stop() {
		server.destroy();
	}

	@Test
	public void extraConcurrentRequestsAreRefusedAndSlowOnesListed() throws Exception {
		final List results = Collections.synchronizedList(new ArrayList());
		// Controllers are picked by position. Index 1 must be the timeout controller and index 2
		// the concurrency controller; reordering them in the server's settings makes these casts
		// fail.
		List controllers = ((EMPAccessManager) server.getAccessManager()).getAccessControllers();
		TimeOutNotifyAccessController timeOut = (TimeOutNotifyAccessController) controllers.get(1);
		// Its concurrent count is read by the waiting loop below to know how many "slow" requests
		// are already inside the access.
		AccessInfo running = ((EMPConcurrentAccessController) controllers.get(2)).getAccessInfo("slow");
		List threads = new ArrayList();
		// Each thread stores either "ok" or the exception's message. The list is synchronized
		// because the three threads add to it at once.
		for (int i = 0; i < 3; i++) {
			Thread thread = new Thread() {
				public void run() {
					try {
						TCPIPTestServer.client(19108).executeServerTCPIPService(new KeyedCollection(), "slow");
						results.add("ok");
					} catch (Exception e) {
						results.add(e.getMessage());
					}
				}
			};
			thread.start();
			threads.add(thread);
			// the next request is sent once this one runs
			for (int k = 0; k < 500 && i < 2 && running.getConcurrentCount() < i + 1; k++)
				Thread.sleep(5);
		}
		// Polls until an operation is listed or the first request finishes. If the first request
		// ends before anything is listed, slowOps stays empty and the check on its size fails.
		List slowOps = timeOut.getTimeOutOps(100, 10);
		while (slowOps.isEmpty() && ((Thread) threads.get(0)).isAlive()) {
			Thread.sleep(10);
			slowOps = timeOut.getTimeOutOps(100, 10);
		}
		// Joining every thread before asserting guarantees that results holds all three outcomes.
		for (int i = 0; i < threads.size(); i++)
			((Thread) threads.get(i)).join();

		// With two "slow" requests allowed at a time, exactly two of three succeed. The refusal
		// text is checked on the next line.
		assertEquals(results.toString(), 2, Collections.frequency(results, "ok"));
		assertTrue(results.toString(), results.toString().contains("Access over allowed concurrent, when access [slow]"));
		assertTrue(slowOps.size() > 0);
		assertEquals("slow", ((Map) slowOps.get(0)).get("opId"));
	}

	@Test
	public void logLinesOfARequestCarryItsPrefix() throws Exception {
		final List messages = Collections.synchronizedList(new ArrayList());
		// Collects only the rendered message text, so no layout is needed.
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				messages.add(event.getRenderedMessage());
			}
			public void close() {
			}
			public boolean requiresLayout() {
				return false;
			}
		};
		KeyedCollection req = new KeyedCollection();
		req.addDataField("UserID", "u1");
		req.addDataField("password", "p");
		// The previous root level is saved so the finally block can restore it. DEBUG lets the
		// lower-level lines reach the appender.
		Level level = Logger.getRootLogger().getLevel();
		Logger.getRootLogger().setLevel(Level.DEBUG);
		Logger.getRootLogger().addAppender(appender);
		// the interceptor logs through EMPLog's instance, as StartupListener sets it
		EMPLog.logInstance = new EMPLog4jLog();
		try {
			TCPIPTestServer.client(19108).executeServerTCPIPService(req, "signOn");
		} finally {
			// Clearing the instance and removing the appender keeps the other test from logging
			// through them.
			EMPLog.logInstance = null;
			Logger.getRootLogger().removeAppender(appender);
			Logger.getRootLogger().setLevel(level);
		}
		// the flow's lines run inside the access, the request's reception before it
		int flowLines = 0;
		for (int i = 0; i < messages.size(); i++) {
			String message = (String) messages.get(i);
			if (message.contains("the flow [signOn]")) {
				// A flow line must start with "TCPIP-", then 32 lowercase hex characters, then
				// "-signOn " and any text. (?s) lets the dot also match line breaks inside a
				// message.
				assertTrue(message, message.matches("(?s)TCPIP-[0-9a-f]{32}-signOn .*"));
				flowLines++;
			}
		}
		// Exactly two lines mention the flow. The reception line is compared whole, so it must
		// carry no prefix.
		assertEquals(messages.toString(), 2, flowLines);
		assertTrue(messages.contains("Required to execute Service: signOn"));
	}
}
