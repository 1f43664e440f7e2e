/*
 * Builds a factory named "testFactory" from the webapp's settings with root context "rootCtx", as
 * StartupListener does. It checks the root data, that closing a factory stops its root context's
 * timer scheduler service, and that operation "sayHello" of flow "hello" returns "0" with its
 * results.
 */
package com.obmerex.emp.component.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.flow.EMPFlow;
import com.obmerex.emp.schedule.EMPScheduleManager;

/**
 * Builds the component factory from the webapp's settings as StartupListener does, and runs a flow.
 */
public class EMPFlowComponentFactoryTest {

	static final String SETTINGS = "../webapp/src/main/webapp/WEB-INF/conf/emp/EMPFlowComponent.xml";

	static EMPFlowComponentFactory factory;

	@BeforeClass
	public static void build() {
		factory = new EMPFlowComponentFactory();
		factory.setName("testFactory");
		factory.setRootContextName("rootCtx");
		factory.initializeComponentFactory("testFactory", SETTINGS);
	}

	@Test
	public void rootContextHoldsTheSettingsData() throws Exception {
		Context root = factory.getContextNamed("rootCtx");
		assertNotNull(root);
		assertEquals("demo", root.getDataValue("appName"));
	}

	@Test
	public void closingTheFactoryTerminatesTheRootContextsServices() throws Exception {
		// A separate factory is closed so the shared one stays usable for the other tests.
		EMPFlowComponentFactory other = new EMPFlowComponentFactory();
		other.setName("closingFactory");
		other.setRootContextName("rootCtx");
		other.initializeComponentFactory("closingFactory", SETTINGS);
		EMPScheduleManager scheduler = (EMPScheduleManager) other.getContextNamed("rootCtx").getService("timerScheduler");
		assertFalse(scheduler.isStopped());
		other.close();
		assertTrue(scheduler.isStopped());
	}

	@Test
	public void flowRunsThroughTheFactory() throws Exception {
		EMPFlow flow = factory.getEMPFlow("hello");
		// The flow runs on a clone, leaving the flow's own context unchanged.
		Context ctx = (Context) flow.getContext().clone();
		String result = flow.execute(ctx, "sayHello");
		assertEquals("0", result);
		assertEquals("Hello", ctx.getDataValue("greeting"));
		// appName comes from the root context's data, reached through the flow's context.
		assertEquals("demo", ctx.getDataValue("appName"));
		// total is compared through its string form parsed as a double, so it passes whatever
		// numeric type holds it; it must be exactly 20.0.
		assertEquals(20.0, Double.parseDouble(String.valueOf(ctx.getDataValue("total"))), 0.0);
	}
}
