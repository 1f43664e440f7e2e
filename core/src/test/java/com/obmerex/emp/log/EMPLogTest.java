/*
 * Covers EMPLog's two outputs. Plain stdout lines are captured by swapping System.out, and carry a
 * request id that is kept until UniqRequestId.endRequest. Log4j output is captured by a
 * WriterAppender on the root logger, and EMPLogInterceptor adds a per-access prefix between
 * checkAccess and endAccess.
 */
package com.obmerex.emp.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Test;

import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.flow.EMPFlow;

/**
 * EMPLog to stdout with request ids, through EMPLog4jLog with the webapp's log4j settings (as StartupListener
 * starts it), and EMPLogInterceptor as the access controller bean of the demo flows' context.
 */
public class EMPLogTest {

	/**
	 * EMPLog's settings are static and shared across tests, so without this a logger installed by
	 * init or an open request id would carry into whichever test runs next.
	 */
	@After
	public void reset() {
		EMPLog.logInstance = null;
		EMPLog.appendUniqId = false;
		UniqRequestId.endRequest();
	}

	@Test
	public void stdoutLinesCarryTheTypeAndOneIdPerRequest() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			EMPLog.appendUniqId = true;
			// With the id length at 6, each line's id matches \d{6}.
			EMPLog.uniqIdLen = 6;
			EMPLog.log("TEST", EMPLog.WARNING, 0, "one");
			EMPLog.log("TEST", EMPLog.ERROR, 0, "two");
			// Ending the request makes the next line draw a new id, which the last assertion
			// checks.
			UniqRequestId.endRequest();
			EMPLog.log("TEST", EMPLog.INFO, 0, "three");
		} finally {
			System.setOut(out);
		}
		// only this test's lines: other tests' schedules may print on their own threads meanwhile
		String[] lines = Arrays.stream(buf.toString().split("\n")).filter(line -> line.contains(" TEST ")).toArray(String[]::new);
		assertEquals(3, lines.length);
		assertTrue(lines[0], lines[0].matches(".* TEST WARNING \\d{6} one"));
		assertTrue(lines[1], lines[1].matches(".* TEST ERROR \\d{6} two"));
		// The sixth space-separated token is compared: equal within the first request, different
		// after endRequest.
		assertEquals(lines[0].split(" ")[5], lines[1].split(" ")[5]);
		assertNotEquals(lines[0].split(" ")[5], lines[2].split(" ")[5]);
	}

	@Test
	public void log4jAndTheAccessInterceptor() throws Exception {
		EMPLog.init("com.obmerex.emp.log.EMPLog4jLog", "../webapp/src/main/webapp/WEB-INF/conf/log4j.xml");
		StringWriter out = new StringWriter();
		// The layout prints level, logger and message, so an ERROR event from logger TEST reads
		// "ERROR TEST boom".
		WriterAppender appender = new WriterAppender(new PatternLayout("%p %c %m%n"), out);
		appender.addFilter(new Filter() { // other tests' schedules may log on their own threads meanwhile
			public int decide(LoggingEvent event) {
				return "TEST".equals(event.getLoggerName()) ? NEUTRAL : DENY;
			}
		});
		Logger.getRootLogger().addAppender(appender);
		try {
			EMPLog.log("TEST", EMPLog.ERROR, 0, "boom");
			EMPLog.log("TEST", EMPLog.DEBUG, 0, "below the level");
			// Only boom appears: the DEBUG line falls below the level the webapp's log4j settings
			// give.
			assertEquals("ERROR TEST boom\n", out.toString());

			EMPFlowComponentFactory factory = new EMPFlowComponentFactory();
			factory.setName("logFactory");
			factory.setRootContextName("rootCtx");
			factory.initializeComponentFactory("logFactory", "../webapp/src/main/webapp/WEB-INF/conf/emp/EMPFlowComponent.xml");
			EMPFlow flow = factory.getEMPFlow("flowsDemo");
			// The interceptor comes from a clone of the flow's context, and that clone is what
			// checkAccess receives.
			Context ctx = (Context) flow.getContext().clone();
			EMPLogInterceptor interceptor = (EMPLogInterceptor) ctx.getService("logInterceptor");
			interceptor.checkAccess(ctx, null, "misc");
			EMPLog.log("TEST", EMPLog.WARNING, 0, "inside");
			interceptor.endAccess(null, 0);
			EMPLog.log("TEST", EMPLog.WARNING, 0, "outside");
			// Between checkAccess and endAccess the message gains the prefix "EMP-not session
			// created-misc", with misc being the name passed in, plus an 8-digit id. After
			// endAccess the plain message returns, and WARNING prints as log4j's WARN.
			assertTrue(out.toString(), out.toString().matches("(?s).*WARN TEST EMP-not session created-misc \\d{8} inside\n.*WARN TEST outside\n"));
		} finally {
			Logger.getRootLogger().removeAppender(appender);
		}
	}
}
