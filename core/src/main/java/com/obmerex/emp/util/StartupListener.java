/*
 * Starts the framework from web.xml init parameters when the web application starts, and shuts it
 * down when it stops. contextInitialized first works out a root directory, then sets up logging,
 * JMX, the flow component factory, external resources, function definitions and an optional
 * initializer class, in that order. File parameters are resolved against that root directory. Most
 * failures are logged and startup goes on. The componentFactory field carries the factory built at
 * startup to contextDestroyed, which closes it together with the JMX manager.
 */
package com.obmerex.emp.util;

import com.obmerex.emp.component.factory.ComponentFactory;
import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.component.xml.GeneralComponentParser;
import com.obmerex.emp.component.xml.XMLDocumentLoader;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.jmx.support.EMPJMXManager;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.web.jsptags.ResourceDefine;
import com.obmerex.emp.web.servlet.Initializer;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 初始化web应用程序，EMP需要在web.xml中配置一个Listener.
 * <context-param>
 * <param-name>resourceFileName</param-name>
 * <param-value>/conf/l10n/externalresource.xml</param-value>
 * </context-param> 
 * <context-param>
 * <param-name>factoryName</param-name>
 * <param-value>factory</param-value> 
 * </context-param>
 * <context-param> 
 * <param-name>iniFile</param-name>
 * <param-value>/conf/emp/EMPFlowComponent.xml</param-value> 
 * </context-param>
 * <context-param> 
 * <param-name>rootContextName</param-name>
 * <param-value>context</param-value> 
 * </context-param>
 * <context-param>
 * <param-name>JMXContextFile</param-name>
 * <param-value>/conf/emp/JMXContext.xml</param-value> 
 * </context-param>
 * <param-description><description>log mbean ID，为MBean为lookup name或name. </description>
 * <param-name>logMBeanId</param-name>
 * <param-value>LogSystem</param-value> 
 * </context-param>
 *<param-description><description>resource file 的相对路径. </description>
 *<param-name>settingsRoot</param-name>
 *<param-value>/WEB-INF</param-value>
 *</context-param>
 *
 *<listener>
 *<listener-class>com.obmerex.emp.util.StartupListener</listener-class>
 */
public class StartupListener implements ServletContextListener {
	
	/** The component factory. */
	private EMPFlowComponentFactory componentFactory;

	/* (non-Javadoc)
	 * @see javax.servlet.ServletContextListener#contextInitialized(javax.servlet.ServletContextEvent)
	 */
	public void contextInitialized(ServletContextEvent event) {
		ServletContext context = event.getServletContext();

		// 设置ROOTPATH
		String rootPath = context.getInitParameter("settingsRoot");
		// Only a settingsRoot beginning with "./" is mapped to a real filesystem path through
		// getRealPath; any other value is used as given.
		if (rootPath != null && rootPath.startsWith("./"))
			rootPath = context.getRealPath(rootPath);
		if (rootPath == null) {
			rootPath = context.getRealPath("/");
		}
		// Backslashes become forward slashes and a trailing slash is added, so file parameters can
		// be appended directly; for example "C:\app\WEB-INF" becomes "C:/app/WEB-INF/".
		rootPath = rootPath.replace('\\', '/');

		if (!rootPath.endsWith("/")) {
			rootPath = rootPath + "/";
		}

		// 初始化Log
		String logImplClass = context.getInitParameter("logImplClass");
		String logSettingFile = context.getInitParameter("logSettingFile");
		// The ROOTPATH system property is set before EMPLog.init runs.
		System.setProperty("ROOTPATH", rootPath);
		// Initialize emp log
		if (logSettingFile != null) {
			try {
				EMPLog.log(EMPConstance.EMP_CORE, EMPLog.INFO, 0,
						"Initialize emp log from:" + rootPath + logSettingFile);
				// A failed log initialization is only printed to standard error, and startup
				// continues.
				EMPLog.init(logImplClass, rootPath + logSettingFile);
			} catch (Exception e) {
				e.printStackTrace();

			}
		}

		String appendUniqId = context.getInitParameter("appendUniqLogId");
		String uniqIdLen = context.getInitParameter("uniqLogIdLen");
		// appendUniqId is applied before uniqIdLen is parsed, so a non-numeric length still leaves
		// the flag set; the parse error is ignored.
		try {
			if ("true".equals(appendUniqId)) {
				EMPLog.appendUniqId = true;
			}
			if (uniqIdLen != null) {
				EMPLog.uniqIdLen = Integer.parseInt(uniqIdLen);
			}
		} catch (Exception ex) {
		}

		String jmxContextFile = context.getInitParameter("JMXContextFile");
		if (jmxContextFile != null)
			EMPJMXManager.initializeFrom(rootPath + jmxContextFile);

		// 初始化组件工厂
		String factoryName = context.getInitParameter("factoryName");
		String empIniFileName = context.getInitParameter("iniFile");
		String rootContextName = context.getInitParameter("rootContextName");
		String loadBizDef = context.getInitParameter("loadBizDef");

		String logMBeanId = context.getInitParameter("logMBeanId");
		// The factory is built only when both factoryName and iniFile are set. Otherwise
		// componentFactory stays null, initClass receives null, and contextDestroyed skips closing
		// it.
		if (factoryName != null && empIniFileName != null) {
			componentFactory = new EMPFlowComponentFactory();
			EMPLog.log(EMPConstance.EMP_CORE, EMPLog.INFO, 0,
					"Initialize EMP Flow Context from " + empIniFileName);
			componentFactory.setName(factoryName);
			componentFactory.setRootContextName(rootContextName);
			// The parameter provider is loaded from the same ini file before the factory itself is
			// initialized from it.
			componentFactory.initializeParamProvider(rootPath + empIniFileName);
			componentFactory.initializeComponentFactory(factoryName, rootPath
					+ empIniFileName);
			// The current log instance is exported as an MBean under logMBeanId and renamed to
			// that id.
			if (logMBeanId != null) {
				componentFactory.exportMBean(EMPLog.getLogInstance(),
						logMBeanId);
				EMPLog.getLogInstance().setName(logMBeanId);
			}
			if ("true".equals(loadBizDef)) {
				componentFactory.loadAllBizDef();
			}
			try {
				// The root context is looked up once at startup; a failure here is logged and not
				// rethrown.
				componentFactory.getContextNamed(rootContextName);
			} catch (Exception ex) {
				EMPLog.log(EMPConstance.EMP_CORE, EMPLog.ERROR, 0,
						"StartupListener Failed to get rootContext!", ex);
			}
		}

		String resourceFileName = context.getInitParameter("resourceFileName");
		if (resourceFileName != null) {
			// The map is stored as the servlet context attribute "resources". It may be empty or
			// partly filled if the file could not be read completely.
			Map resources = initializeExternResource(rootPath + "/"
					+ resourceFileName);
			context.setAttribute("resources", resources);
		}

		String functionFileName = context.getInitParameter("functionFileName");
		// Unlike the other files, this load runs without checking its parameter; any failure is
		// caught and logged inside initializeFunctionDef.
		initializeFunctionDef(rootPath + "/" + functionFileName);

		// Call Initializer
		String initClassName = context.getInitParameter("initClass");
		if (initClassName != null) {
			try {
				// The named class needs a public no-argument constructor and must implement
				// Initializer. A missing class, a failed construction or a failed cast is logged,
				// not thrown.
				Class initClazz = Class.forName(initClassName);
				Object obj = initClazz.newInstance();
				((Initializer) obj).initialize(componentFactory);
			} catch (Exception ex) {
				EMPLog
						.log(EMPConstance.EMP_CORE, EMPLog.ERROR, 0,
								"StartupListener Failed to call initClass!", ex);
			}
		}
	}

	/**
	 * Initialize function def.
	 *
	 * @param fileName the file name
	 */
	private void initializeFunctionDef(String fileName) {
		EMPLog.log(EMPConstance.EMP_CORE, EMPLog.INFO, 0,
				"Initialize Function define from " + fileName + " ...");
		try {
			// A separate factory with a GeneralComponentParser is initialized under the name
			// functions. That name is then passed to the static removeComponentFactory, and
			// Functions is requested from the local instance; its result is discarded.
			ComponentFactory factory = new ComponentFactory();
			GeneralComponentParser parser = new GeneralComponentParser();
			factory.setComponentParser(parser);
			factory.initializeComponentFactory("functions", fileName);
			ComponentFactory.removeComponentFactory("functions");
			factory.getComponent("Functions");

			EMPLog.log(EMPConstance.EMP_CORE, EMPLog.INFO, 0,
					"Initialize Function define from " + fileName + " OK!");
		} catch (Exception ex) {
			EMPLog.log(EMPConstance.EMP_CORE, EMPLog.ERROR, 0,
					"Initialize Function define from " + fileName + " failed.",
					ex);
		}
	}

	/**
	 * Initialize extern resource.
	 *
	 * @param fileName the file name
	 * @return the map
	 */
	private Map initializeExternResource(String fileName) {
		Map resources = null;
		EMPLog.log(EMPConstance.EMP_CORE, EMPLog.INFO, 0,
				"Initialize external resource from " + fileName + " ...");
		try {
			// The map is created before the document is loaded, so a load failure returns an empty
			// map rather than null.
			resources = new HashMap();
			XMLDocumentLoader loader = new XMLDocumentLoader();
			Document document = loader.loadXMLDocument(fileName);
			Element element = document.getDocumentElement();
			NodeList nodeList = element.getChildNodes();

			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);

				// Only element children named resource are read. For example, <resource
				// id="title"><resourceValue id="en">Title</resourceValue></resource> yields the
				// key "title", holding "en" mapped to "Title".
				if (node.getNodeType() == Node.ELEMENT_NODE
						&& "resource".equals(node.getNodeName())) {
					try {
						// A resource without an id attribute throws here. The exception is caught
						// for this resource alone, logged, and the remaining resources are still
						// read.
						String resourceId = node.getAttributes()
								.getNamedItem("id").getNodeValue();
						ResourceDefine res = new ResourceDefine();
						res.setResourceId(resourceId);
						// The resource is put in the map before its values are parsed. A failing
						// resourceValue therefore leaves it with only the values added before the
						// failure.
						resources.put(resourceId, res);
						NodeList childs = node.getChildNodes();
						for (int k = 0; k < childs.getLength(); k++) {
							Node childNode = childs.item(k);
							if (childNode.getNodeType() == Node.ELEMENT_NODE
									&& "resourceValue".equals(childNode
											.getNodeName())) {
								String lId = childNode.getAttributes()
										.getNamedItem("id").getNodeValue();
								// An empty resourceValue element has no first child, so this
								// throws and ends parsing for the enclosing resource.
								String value = childNode.getFirstChild()
										.getNodeValue();
								res.addResource(lId, value);
							}
						}
					} catch (Exception ex) {
						EMPLog
								.log(
										EMPConstance.EMP_CORE,
										EMPLog.ERROR,
										0,
										"Some thing wrong with externalresource file: "
												+ fileName + " of " + node);
					}
				}
			}

			EMPLog.log(EMPConstance.EMP_CORE, EMPLog.INFO, 0,
					"Initialize external resource from " + fileName + " OK!");
		} catch (Exception ex) {
			EMPLog.log(EMPConstance.EMP_CORE, EMPLog.ERROR, 0,
					"Initialize external resource from "
							+ fileName + " failed.", ex);
		}

		return resources;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletContextListener#contextDestroyed(javax.servlet.ServletContextEvent)
	 */
	public void contextDestroyed(ServletContextEvent event) {
		if (componentFactory != null) {
			componentFactory.close();
		}
		// The JMX manager is closed whenever an instance exists, whether or not a factory was
		// built.
		if (EMPJMXManager.getInstance() != null) {
			EMPJMXManager.getInstance().close();
		}
	}
}
