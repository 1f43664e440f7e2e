/*
 * Starts the JMX manager from a test settings file, then builds the webapp's component factory so
 * its schedule managers appear as MBeans. It then drives the timer scheduler over an RMI connector
 * and over the HTTP page of the HTML adaptor. The registry, connector and adaptor listen on 19211,
 * 19213 and 19212, as the service URL and page URL show. The finally block stops the Quartz
 * scheduler and closes the manager, after which each of the three ports must become bindable
 * again.
 */
package com.obmerex.emp.jmx.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Test;

import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.schedule.EMPScheduleManager;

/**
 * The JMX manager as StartupListener starts it, with the MBeans of the webapp's settings, reached
 * by a JMX client and the HTML adaptor; closing it frees its ports.
 */
public class EMPJMXManagerTest {

	static final String SETTINGS = "../webapp/src/main/webapp/WEB-INF/conf/emp/EMPFlowComponent.xml";

	@Test
	public void exportedMBeansAreManagedRemotelyUntilClose() throws Exception {
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		EMPJMXManager.initializeFrom("src/test/resources/jmx/JMXContext.xml");
		EMPFlowComponentFactory factory = new EMPFlowComponentFactory();
		factory.setName("jmxFactory");
		factory.setRootContextName("rootCtx");
		factory.initializeComponentFactory("jmxFactory", SETTINGS);
		EMPScheduleManager quartz = (EMPScheduleManager) factory.getContextNamed("rootCtx").getService("quartzScheduler");
		try {
			JMXConnector client = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi://127.0.0.1:19213/jndi/rmi://127.0.0.1:19211/emp"));
			MBeanServerConnection server = client.getMBeanServerConnection();
			ObjectName timer = new ObjectName("EMP:name=timerScheduler,type=ScheduleManager");
			Set names = server.queryNames(new ObjectName("EMP:*"), null);
			assertTrue(names.contains(timer));
			assertArrayEquals(new String[] { "tickJob", "timerThrice", "timerCron" }, (String[]) server.getAttribute(timer, "jobNames"));
			// Job details are still served after the scheduler is stopped.
			server.invoke(timer, "stop", null, null);
			String detail = (String) server.invoke(timer, "getJobDetail", new Object[] { "tickJob" }, new String[] { "java.lang.String" });
			assertTrue(detail.contains("flowId=\"schedTick\""));
			// operation results are not cached: another id within currencyTimeLimit gets its own settings
			String cron = (String) server.invoke(timer, "getJobDetail", new Object[] { "timerCron" }, new String[] { "java.lang.String" });
			assertTrue(cron, cron.contains("id=\"timerCron\"") && !cron.contains("tickJob"));
			client.close();

			InputStream page = new URL("http://127.0.0.1:19212/").openStream();
			assertTrue(new String(page.readAllBytes(), "ISO-8859-1").contains("name=timerScheduler"));
			page.close();
		} finally {
			// The Quartz scheduler started by the webapp settings is stopped here too, so its
			// threads do not outlive the test.
			quartz.stop();
			EMPJMXManager.getInstance().close();
		}
		for (int port : new int[] { 19211, 19212, 19213 }) {
			assertTrue("port " + port + " free", canBind(port));
		}
	}

	/** The adaptor stops in its own thread: tries for up to 5 s. */
	static boolean canBind(int port) throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			try {
				// Binding and closing at once shows nothing else holds the port; an IOException
				// means it is still in use, so the loop waits 100 ms and retries.
				new ServerSocket(port).close();
				return true;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		return false;
	}
}
