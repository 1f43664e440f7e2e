package com.lanrovio.cmis.base;

import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.core.Context;

/**
 * Starts the program's CMIS part once per test run as StartupListener does: the factory CMISBiz
 * from the webapp's settings, then the web.xml initClass (CMISInitializer) on H2 in Oracle mode.
 */
public class CMISTestSupport {

	static final String SETTINGS = "../webapp/src/main/webapp/WEB-INF/conf/emp/EMPFlowComponent.xml";

	private static EMPFlowComponentFactory factory;

	public static synchronized EMPFlowComponentFactory factory() throws Exception {
		root();
		return factory;
	}

	public static synchronized Context root() throws Exception {
		if (factory == null) {
			factory = new EMPFlowComponentFactory();
			factory.setName("CMISBiz");
			factory.setRootContextName("rootCtx");
			factory.initializeComponentFactory("CMISBiz", SETTINGS);
			new CMISInitializer().initialize(factory);
		}
		return factory.getContextNamed("rootCtx");
	}
}
