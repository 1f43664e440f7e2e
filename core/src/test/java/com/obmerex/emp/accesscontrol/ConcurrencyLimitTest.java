/*
 * Unit tests of the two access controllers against limits per item, per group and overall. A
 * factory built once, with flow monitoring on and the tcpipDemo flow loaded, supplies the shared
 * AccessInfo counters that EMPConcurrentController reads. EMPConcurrentAccessController is driven
 * through beginAccess and endAccess instead. checkAccess returns a token, or null for an
 * uncontrolled id, and signals a refusal with EMPConcurrentAccessException.
 */
package com.obmerex.emp.accesscontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obmerex.emp.component.factory.EMPFlowComponentFactory;

/**
 * Concurrency limits per item, per group and overall.
 */
public class ConcurrencyLimitTest {

	static EMPFlowComponentFactory factory;

	@BeforeClass
	public static void build() throws Exception {
		factory = new EMPFlowComponentFactory();
		factory.setName("limitFactory");
		factory.setRootContextName("rootCtx");
		factory.initializeComponentFactory("limitFactory", "../webapp/src/main/webapp/WEB-INF/conf/emp/EMPFlowComponent.xml");
		factory.setFlowMonitorOpened(true);
		factory.getEMPFlow("tcpipDemo");
	}

	/**
	 * The extra is what a group adds to its limit when this item is the one checked.
	 */
	static AccessItem item(String id, int max, int extra) {
		AccessItem item = new AccessItem();
		item.setId(id);
		item.setMaxConcurrent(max);
		item.setExtra(extra);
		return item;
	}

	/**
	 * Passes only when checkAccess throws EMPConcurrentAccessException; a returned token or any
	 * other exception fails the test.
	 */
	static void refused(AccessController controller, String id) {
		try {
			controller.checkAccess(null, null, id);
			fail(id + " not refused");
		} catch (EMPConcurrentAccessException e) {
		} catch (Exception e) {
			fail(e.toString());
		}
	}

	@Test
	public void concurrentAccessControllerLimitsItemsAndGroups() throws Exception {
		EMPConcurrentAccessController controller = new EMPConcurrentAccessController();
		// Slope 0 keeps the limit at exactly 2, whatever the response times.
		controller.setMaxConcurrent(2);
		controller.setSlope(0);
		controller.addAccessItem(item("a", 0, 0));
		AccessItemGroup group = new AccessItemGroup();
		group.setId("g");
		group.addAccessItem(item("b", 0, 0));
		group.addAccessItem(item("c", 0, 0));
		controller.addAccessItemGroup(group);

		Object a1 = controller.checkAccess(null, null, "a");
		controller.beginAccess(a1);
		// Two begun accesses reach the limit of 2, so a third check on a is refused until
		// endAccess frees one.
		controller.beginAccess(controller.checkAccess(null, null, "a"));
		refused(controller, "a");
		controller.endAccess(a1, System.currentTimeMillis());
		controller.checkAccess(null, null, "a");

		// b and c share the group's count
		controller.beginAccess(controller.checkAccess(null, null, "b"));
		// One access each to b and c brings group g to 2, so a second b is refused.
		controller.beginAccess(controller.checkAccess(null, null, "c"));
		refused(controller, "b");
		assertNull(controller.checkAccess(null, null, "notControlled"));
	}

	@Test
	public void slowResponsesLowerTheLimitDownToOne() throws Exception {
		EMPConcurrentAccessController controller = new EMPConcurrentAccessController();
		controller.setMaxConcurrent(10);
		controller.setSlope(5);
		AccessItem a = item("a", 0, 0);
		controller.addAccessItem(a);
		a.getAccessInfo().endAccess(2500); // 10 - 2500 * 5 / 1000 < 1
		// With the limit at its floor of 1, this single begun access already fills it.
		controller.beginAccess(controller.checkAccess(null, null, "a"));
		refused(controller, "a");
	}

	@Test
	public void concurrentControllerLimitsOverallItemAndGroup() throws Exception {
		EMPConcurrentController controller = new EMPConcurrentController();
		controller.initialize("limitFactory");
		controller.setMaxConcurrent(2);
		// overall: counted at check, freed at end
		Object token = controller.checkAccess(null, null, "x");
		controller.checkAccess(null, null, "y");
		refused(controller, "z");
		controller.endAccess(token, System.currentTimeMillis());
		// Trace: x and y were counted at check (2), z was refused without being counted, and
		// ending x leaves 1.
		assertEquals(1, controller.getConcurrentCount());
		// 0 lifts the overall limit; the later checks that pass rely on this.
		controller.setMaxConcurrent(0);

		// item: the flow operation's own count against max, at least minRatio of max
		AccessInfo slow = factory.getFlowAccessInfo("tcpipDemo.slow");
		AccessInfo transfer = factory.getFlowAccessInfo("tcpipDemo.transfer");
		controller.addAccessItem(item("tcpipDemo.slow", 5, 0));
		controller.getAccessItem("tcpipDemo.slow").setSlope(1000);
		slow.endAccess(10000); // 5 - 10 < ceil(5 * 0.2) = 1
		// One running access now fills the floor of 1, so the next check is refused.
		slow.newAccess();
		refused(controller, "tcpipDemo.slow");
		slow.endAccess(0);

		// group: the items' counts together against max, plus the checked item's extra
		AccessItemGroup group = new AccessItemGroup();
		group.setId("g");
		group.setMaxConcurrent(1);
		group.addAccessItem(item("tcpipDemo.transfer", 0, 0));
		group.addAccessItem(item("tcpipDemo.signOn", 0, 1));
		controller.addAccessItemGroup(group);
		// One running transfer fills the group's max of 1, so transfer is refused. signOn still
		// passes because its extra of 1 raises the limit to 2 when it is the item checked.
		transfer.newAccess();
		refused(controller, "tcpipDemo.transfer");
		controller.checkAccess(null, null, "tcpipDemo.signOn");
		transfer.endAccess(0);
	}

	@Test
	public void concurrentControllerGroupLimitShrinksWithResponseTime() throws Exception {
		EMPConcurrentController controller = new EMPConcurrentController();
		controller.initialize("limitFactory");
		controller.setMaxConcurrent(0);
		AccessItemGroup group = new AccessItemGroup();
		group.setId("slowGroup");
		group.setMaxConcurrent(5);
		// Slope 1000 shrinks the group's limit of 5 the same way the item's limit shrank in the
		// test above.
		group.setSlope(1000);
		group.addAccessItem(item("tcpipDemo.transfer", 0, 0));
		controller.addAccessItemGroup(group);
		AccessInfo transfer = factory.getFlowAccessInfo("tcpipDemo.transfer");
		transfer.endAccess(10000); // 5 - 10 < ceil(5 * 0.2) = 1
		transfer.newAccess();
		refused(controller, "tcpipDemo.transfer");
		transfer.endAccess(0);
	}
}
