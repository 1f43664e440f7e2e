/*
 * Builds the webapp's component factory once from the WEB-INF settings and checks that a TCP/IP
 * sign-on and an HTTP access controller each write exactly one timing line on their
 * "<channel>.transAccess" logger. Between @Before and @After, an in-memory log4j appender on the
 * root logger collects every event as "loggerName message". timingLine then polls that list for
 * the wanted logger. The recorder in EMPTimerRecorder is static, so it is cleared after the class.
 */
package com.obmerex.emp.timerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obmerex.emp.access.http.HttpTimeRecorderAccessController;
import com.obmerex.emp.access.tcpip.EMPTCPIPClient;
import com.obmerex.emp.access.tcpip.EMPTCPIPServer;
import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.tcpip.EMPCommProcessor;

/**
 * Timing lines "T[tx]:U[user]:B[branch]:S[seq]:R[rc]:ms" written through EMPTimerRecorder, with the
 * recorder the webapp's root context installs.
 */
public class TimeRecorderAccessControllerTest {

	/**
	 * Relative to the timerecorder module, so the tests must run with that module as the working
	 * directory to reach the webapp's settings.
	 */
	static final String CONF = "../webapp/src/main/webapp/WEB-INF/";

	/**
	 * Built once in build() and shared by both tests; the TCP/IP test reads its server settings
	 * from it.
	 */
	static EMPFlowComponentFactory factory;

	/**
	 * The appender can be called from server threads while a test reads. The list is synchronized,
	 * and timingLine also locks it around its size/get loop so the loop sees a stable list.
	 */
	List lines = Collections.synchronizedList(new ArrayList());

	AppenderSkeleton appender = new AppenderSkeleton() {
		protected void append(LoggingEvent event) {
			// Stored as "logger message" so timingLine can select lines with startsWith(logger + "
			// ").
			lines.add(event.getLoggerName() + " " + event.getRenderedMessage());
		}

		public void close() {
		}

		public boolean requiresLayout() {
			// No layout is needed because append uses the rendered message directly.
			return false;
		}
	};

	@BeforeClass
	public static void build() throws Exception {
		factory = new EMPFlowComponentFactory();
		factory.setName("factory");
		factory.setRootContextName("rootCtx");
		factory.initializeComponentFactory("factory", CONF + "conf/emp/EMPFlowComponent.xml");
		// Asks for the root context so the factory builds it before any test runs; the returned
		// context itself is not kept.
		factory.getContextNamed("rootCtx");
	}

	@AfterClass
	public static void removeRecorder() {
		// EMPTimerRecorder keeps the recorder in a static field, so setting it to null stops it
		// from reaching other test classes run in the same JVM.
		EMPTimerRecorder.setTimeRecorderIF(null);
	}

	@Before
	public void listen() {
		Logger.getRootLogger().addAppender(appender);
	}

	@After
	public void stopListening() {
		Logger.getRootLogger().removeAppender(appender);
	}

	@Test
	public void tcpipRequestsGetATimingLine() throws Exception {
		// the webapp's TCP/IP server, on port 19112 instead of 19100
		String ctx = new String(Files.readAllBytes(new File(CONF, "conf/emp/tcpipContext.xml").toPath()), "UTF-8");
		File dir = new File("target/tcpip");
		dir.mkdirs();
		// Besides the main port, 19102 and 19103 become 19114 and 19115. Every
		// EMPConcurrentController element is removed: (?s) lets .*? cross line breaks, and being
		// non-greedy it drops each element on its own rather than everything between the first and
		// last.
		Files.write(new File(dir, "tcpipContext.xml").toPath(), ctx.replace("\"19100\"", "\"19112\"")
				.replace("\"19102\"", "\"19114\"").replace("\"19103\"", "\"19115\"")
				.replaceAll("(?s)<EMPConcurrentController .*?</EMPConcurrentController>", "").getBytes("UTF-8"));
		KeyedCollection cfg = (KeyedCollection) factory.getSettingElement("servers.tcpipServer");
		// Names the factory built in build() ("factory") in the server's settings.
		cfg.addDataField("factoryName", "factory");
		EMPTCPIPServer server = new EMPTCPIPServer();
		// The rewritten copy in target/tcpip is read; the directory is passed with a trailing
		// slash because the file name is given separately.
		server.initialize(dir.getPath() + "/", "tcpipContext.xml", cfg);
		try {
			// A fixed pause so the server is listening before the client connects.
			Thread.sleep(300);
			EMPTCPIPClient client = new EMPTCPIPClient();
			client.setCommProcessor(new EMPCommProcessor());
			client.addConnecTo("127.0.0.1", 19112);
			client.startup();
			KeyedCollection req = new KeyedCollection();
			req.addDataField("UserID", "u1");
			req.addDataField("password", "p");
			client.executeServerTCPIPService(req, "signOn");
			String line = timingLine("TCPIP.transAccess");
			// The request carries user u1 and no branch, and the line shows B[99999], sequence 0,
			// return code 0 and then the elapsed milliseconds, optionally followed by ":{...}"
			// values.
			assertTrue(line, line.matches("(?s)TCPIP.transAccess T\\[signOn\\]:U\\[u1\\]:B\\[99999\\]:S\\[0\\]:R\\[0\\]:\\d+(:\\{.*)?"));
		} finally {
			// In finally so the server's ports are released even when an assertion fails.
			server.destroy();
		}
	}

	@Test
	public void httpRequestsGetATimingLineFromTheRequestContext() throws Exception {
		KeyedCollection data = new KeyedCollection("d");
		data.addDataField("userId", "u2");
		data.addDataField("branchCode", "0101");
		data.addDataField("errCode", "E1");
		data.addDataField("hostErrCode", "H9");
		final Context context = new Context();
		context.setDataElement(data);
		// A dynamic proxy stands in for the servlet request:
		// getAttribute(EMPConstance.ATTR_CONTEXT) returns the prepared context, and every other
		// call returns null.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpServletRequest.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						return "getAttribute".equals(method.getName()) && EMPConstance.ATTR_CONTEXT.equals(args[0]) ? context : null;
					}
				});
		HttpTimeRecorderAccessController controller = new HttpTimeRecorderAccessController();
		controller.setChannelId("HTTP");
		long begin = System.currentTimeMillis();
		// The calls go checkAccess, beginAccess, then endAccess with the start time taken just
		// before, and the same token is passed through all of them.
		Object token = controller.checkAccess(null, request, "query");
		controller.beginAccess(token);
		controller.endAccess(token, begin);
		String line = timingLine("HTTP.transAccess");
		// User and branch come from the context's data; errCode E1 and hostErrCode H9 are joined
		// as R[E1,H9].
		assertTrue(line, line.matches("(?s)HTTP.transAccess T\\[query\\]:U\\[u2\\]:B\\[0101\\]:S\\[0\\]:R\\[E1,H9\\]:\\d+(:\\{.*)?"));
	}

	/** the server writes the line after the reply, so it is waited for */
	String timingLine(String logger) throws InterruptedException {
		List found = new ArrayList();
		// The first check has no wait, then up to 99 more follow 20 ms apart (about two seconds in
		// all), and polling stops as soon as a line is found.
		for (int k = 0; k < 100 && found.isEmpty(); k++) {
			Thread.sleep(k == 0 ? 0 : 20);
			synchronized (lines) {
				for (int i = 0; i < lines.size(); i++)
					if (((String) lines.get(i)).startsWith(logger + " "))
						found.add(lines.get(i));
			}
		}
		// Exactly one matching line is required; on failure every collected line is shown, and
		// found.get(0) is only reached when there is one.
		assertEquals(lines.toString(), 1, found.size());
		return (String) found.get(0);
	}
}
