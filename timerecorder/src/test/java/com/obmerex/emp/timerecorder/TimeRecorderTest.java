/*
 * Checks EMPTimerRecorder directly. logStart returns 0 before any settings are loaded and a
 * positive start time once the webapp factory has loaded its business definitions. logEnd then
 * writes one line from the thread map and the environment map, plus the detail of thread values.
 */
package com.obmerex.emp.timerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

import com.obmerex.emp.component.factory.EMPFlowComponentFactory;

/**
 * The webapp's settings join GardenerRecorderImpl to EMPTimerRecorder (service "timeRecorder" of biz/timing.xml's
 * context); an access then writes one timing line to the logger "<channelId>.transAccess".
 */
public class TimeRecorderTest {

	@Test
	public void settingsJoinTheRecorderAndAnAccessIsLogged() throws Exception {
		Map thread = new HashMap();
		// No recorder has been joined yet, so the start time is 0.
		assertEquals(0L, EMPTimerRecorder.logStart(thread));

		EMPFlowComponentFactory factory = new EMPFlowComponentFactory();
		factory.setName("timerFactory");
		factory.setRootContextName("rootCtx");
		factory.initializeComponentFactory("timerFactory", "../webapp/src/main/webapp/WEB-INF/conf/emp/EMPFlowComponent.xml");
		factory.loadAllBizDef();

		StringWriter out = new StringWriter();
		// The "%c %m%n" layout gives "logger message" lines, matching the pattern asserted at the
		// end.
		Logger.getLogger("demo.transAccess").addAppender(new WriterAppender(new PatternLayout("%c %m%n"), out));
		// channelId in the thread map chooses the logger name, here "demo.transAccess".
		thread.put("channelId", "demo");
		assertTrue(EMPTimerRecorder.logStart(thread) > 0);
		EMPTimerRecorder.addThreadValue("DB", 5);
		// Values under one key add up: 5 + 7 gives {DB=12}, and the text "select 1" shows up on a
		// following line.
		EMPTimerRecorder.addThreadValue("DB", 7, "select 1");
		Map env = new HashMap();
		env.put("txcode", "T01");
		env.put("userId", "u1");
		env.put("hostErrCode", "H9");
		EMPTimerRecorder.logEnd(thread, env);
		// There is no errCode in env, so the result reads R[OK,H9]; there is no branch either, so
		// the line shows B[99999].
		assertTrue(out.toString(), out.toString().matches("(?s)demo.transAccess T\\[T01\\]:U\\[u1\\]:B\\[99999\\]:S\\[0\\]:R\\[OK,H9\\]:\\d+:\\{DB=12\\}\n.*select 1.*"));
	}
}
