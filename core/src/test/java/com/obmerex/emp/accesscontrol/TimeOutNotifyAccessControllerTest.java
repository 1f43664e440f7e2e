/*
 * Writes a JMX manager file and an access-manager settings file under target, then builds the
 * manager from them through ServletContextFactory. It subscribes to notifications of the MBean
 * that the exporter registers for the controller. A fast and a slow operation then go through
 * checkAccess, beginAccess and endAccess with a 50 ms timeout. Exactly one warning is expected,
 * for the slow operation. The JMX manager is initialized before the settings are parsed and before
 * its MBean server is looked up.
 */
package com.obmerex.emp.accesscontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.junit.Test;

import com.obmerex.emp.component.factory.ServletContextFactory;
import com.obmerex.emp.jmx.support.EMPJMXManager;

/**
 * An operation slower than timeOut is reported as a JMX warning of the controller's MBean, which
 * the settings file's exporter registers.
 */
public class TimeOutNotifyAccessControllerTest {

	@Test
	public void slowOperationsAreReported() throws Exception {
		File jmx = new File("target/jmxTimeOut.xml");
		// The file declares only the manager class.
		Files.write(jmx.toPath(), "<EMPJMXManager class=\"com.obmerex.emp.jmx.support.EMPJMXManager\"/>".getBytes("UTF-8"));
		EMPJMXManager.initializeFrom(jmx.getPath());

		// as in the TCP/IP server's settings: the controller is exported by the file's mbeanExportor
		File settings = new File("target/timeOutAccess.xml");
		Files.write(settings.toPath(), ("<accessManager>"
				+ "<EMPMBeanExportor id=\"mbeanExportor\" class=\"com.obmerex.emp.jmx.support.EMPMBeanExportor\">"
				+ "<EMPMBeanInfo class=\"com.obmerex.emp.jmx.support.EMPMBeanInfo\" id=\"timeOutTest\" objectId=\"timeOutTest\""
				+ " name=\"timeOutTest\" type=\"AccessController\"/></EMPMBeanExportor>"
				+ "<TimeOutNotifyAccessController class=\"com.obmerex.emp.accesscontrol.TimeOutNotifyAccessController\""
				+ " id=\"timeOutTest\" timeOut=\"50\"/></accessManager>").getBytes("UTF-8"));
		ServletContextFactory factory = new ServletContextFactory();
		// The factory reads the settings first; parseTheContext then fills the manager with the
		// declared controllers. The controller is the only one declared, so it sits at index 0.
		factory.initializeComponentFactory("timeOutAccess", settings.getPath());
		EMPAccessManager manager = new EMPAccessManager();
		factory.parseTheContext(manager);
		TimeOutNotifyAccessController controller = (TimeOutNotifyAccessController) manager.getAccessControllers().get(0);
		final List messages = Collections.synchronizedList(new ArrayList());
		// The object name matches the name and type attributes of the EMPMBeanInfo in the
		// settings. Changing either attribute there requires changing this name.
		EMPJMXManager.getInstance().getMBeanServer().addNotificationListener(new ObjectName("MBean:name=timeOutTest,type=AccessController"),
				new NotificationListener() {
					public void handleNotification(Notification notification, Object handback) {
						messages.add(notification.getMessage());
					}
				}, null, null);

		// The handle returned by checkAccess is passed to beginAccess and endAccess. The fast
		// operation ends at once, well under 50 ms, so it raises no warning.
		Object fast = controller.checkAccess(null, null, "fast");
		controller.beginAccess(fast);
		controller.endAccess(fast, System.currentTimeMillis());
		Object slow = controller.checkAccess(null, null, "slow");
		controller.beginAccess(slow);
		// Sleeping 100 ms, twice the timeout, while the operation is still open ensures
		// getTimeOutOps lists it before endAccess runs.
		Thread.sleep(100);
		assertEquals("slow", ((java.util.Map) controller.getTimeOutOps(50, 10).get(0)).get("opId"));
		controller.endAccess(slow, System.currentTimeMillis());

		// Only the slow operation was reported, and its message starts with the expected warning
		// text.
		assertEquals(messages.toString(), 1, messages.size());
		assertTrue((String) messages.get(0), ((String) messages.get(0)).startsWith("WARNING! BIZ slow 's process time ("));
	}
}
