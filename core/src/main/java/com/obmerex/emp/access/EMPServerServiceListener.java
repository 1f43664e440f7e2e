package com.obmerex.emp.access;

import com.obmerex.emp.component.factory.ComponentFactory;
import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.log.EMPLog;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Starts the servers named in the settings kColl "servers" of the component factory (context-param
 * factoryName) and destroys them when the web application stops. Each server is a kColl with the
 * fields class (an EMPServerService), contextFile (relative to the settings root) and the server's
 * own settings (name, sessionIdField, factoryName ...). Declare it in web.xml after StartupListener.
 */
public class EMPServerServiceListener implements ServletContextListener {

	private List servers = new ArrayList();

	public void contextInitialized(ServletContextEvent event) {
		String factoryName = event.getServletContext().getInitParameter("factoryName");
		EMPFlowComponentFactory factory = (EMPFlowComponentFactory) ComponentFactory.getComponentFactory(factoryName);
		if (factory == null)
			return;
		KeyedCollection serversDef = (KeyedCollection) factory.getSettingElement("servers");
		if (serversDef == null)
			return;
		// set by StartupListener
		String rootPath = System.getProperty("ROOTPATH");
		for (int i = 0; i < serversDef.size(); i++) {
			KeyedCollection kColl = (KeyedCollection) serversDef.getDataElement(i);
			try {
				// unless told otherwise, a server shares the factory whose settings name it
				if (!kColl.containsKey("factoryName"))
					kColl.addDataField("factoryName", factoryName);
				EMPServerService server = (EMPServerService) Class.forName((String) kColl.getDataValue("class")).newInstance();
				server.initialize(rootPath, (String) kColl.getDataValue("contextFile"), kColl);
				servers.add(server);
			} catch (Exception e) {
				EMPLog.log(EMPConstance.EMP_CORE, EMPLog.ERROR, 0, "Failed to start the server " + kColl.getName(), e);
			}
		}
	}

	public void contextDestroyed(ServletContextEvent event) {
		for (int i = 0; i < servers.size(); i++) {
			((EMPServerService) servers.get(i)).destroy();
		}
		servers.clear();
	}
}
