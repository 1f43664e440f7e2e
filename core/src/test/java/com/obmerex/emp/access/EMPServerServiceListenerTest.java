/*
 * Integration test built from the webapp's real WEB-INF configuration: it starts the component
 * factory and the JMX manager, then hands EMPServerServiceListener a ServletContext proxy that
 * names the factory. Opening loopback sockets then checks that the listener's start opens ports
 * 19100 and 19102 and that its stop closes 19100 again. Both 300 ms sleeps give the server threads
 * time to bind or release their ports before the sockets are tried.
 */
package com.obmerex.emp.access;

import static org.junit.Assert.fail;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.Socket;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.junit.Test;

import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.jmx.support.EMPJMXManager;

/**
 * The web application's start and stop (after StartupListener) start and stop the TCP/IP server
 * named in settings.servers.
 */
public class EMPServerServiceListenerTest {

	static final String ROOT = "../webapp/src/main/webapp/WEB-INF/";

	@Test
	public void serverRunsFromTheWebappStartToItsStop() throws Exception {
		// the factory and the JMX manager of the webapp, which the TCP/IP server's DB item limits use
		EMPFlowComponentFactory factory = new EMPFlowComponentFactory();
		factory.setName("CMISBiz");
		factory.setRootContextName("rootCtx");
		factory.initializeComponentFactory("CMISBiz", ROOT + "conf/emp/EMPFlowComponent.xml");
		// Set before the JMX manager starts, so the RMI stubs it exports name the loopback
		// address.
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		EMPJMXManager.initializeFrom(ROOT + "conf/emp/JMXContext.xml");
		System.setProperty("ROOTPATH", ROOT);
		ServletContext servletContext = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { ServletContext.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						// The proxy answers only getInitParameter("factoryName"), with the
						// factory's name; any other call on it returns null.
						return "getInitParameter".equals(method.getName()) && "factoryName".equals(args[0]) ? "CMISBiz" : null;
					}
				});
		ServletContextEvent event = new ServletContextEvent(servletContext);

		EMPServerServiceListener listener = new EMPServerServiceListener();
		listener.contextInitialized(event);
		Thread.sleep(300);
		// A connect that succeeds proves the port is listening; one that is refused throws and
		// fails the test.
		new Socket("127.0.0.1", 19100).close();
		new Socket("127.0.0.1", 19102).close();

		listener.contextDestroyed(event);
		EMPJMXManager.getInstance().close();
		Thread.sleep(300);
		// Here the logic is reversed: a ConnectException proves nothing listens on 19100 any more,
		// and a successful connect reaches fail.
		try {
			new Socket("127.0.0.1", 19100).close();
			fail("port 19100 still open");
		} catch (ConnectException e) {
		}
	}
}
