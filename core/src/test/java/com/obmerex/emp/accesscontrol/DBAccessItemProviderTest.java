/*
 * Integration test of DBAccessItemProvider. A loopback RMI registry and a JMX file naming it give
 * the node prefix, and an in-memory H2 database holds rows for this node and for another one. A
 * factory with the tcpipDemo flow loaded supplies the flows. load builds a fresh controller each
 * time, so the second load reads back what the first controller wrote.
 */
package com.obmerex.emp.accesscontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.jdbc.JDBCDriverDataSource;
import com.obmerex.emp.jmx.support.EMPJMXManager;

/**
 * EMPConcurrentController loads its items and groups from the tables EMP_ACCESSITEMGROUP and
 * EMP_ACCESSITEM (H2), only the rows of its own node "[host:port\app]." taken from the JMX
 * manager's RegistryInfo, and writes the ones it adds.
 */
public class DBAccessItemProviderTest {

	static final String NODE = "[127.0.0.1:19116\\emp].";

	static Registry registry;

	static JDBCDriverDataSource dataSource;

	@BeforeClass
	public static void start() throws Exception {
		// an RMI registry on loopback, found by the JMX manager
		registry = LocateRegistry.createRegistry(19116, null, new RMIServerSocketFactory() {
			// Binds the registry to the loopback address only.
			public ServerSocket createServerSocket(int port) throws java.io.IOException {
				return new ServerSocket(port, 0, InetAddress.getByName("127.0.0.1"));
			}
		});
		File jmx = new File("target/jmxAccess.xml");
		Files.write(jmx.toPath(), ("<EMPJMXManager class=\"com.obmerex.emp.jmx.support.EMPJMXManager\">"
				+ "<RegistryInfo class=\"com.obmerex.emp.jmx.support.RegistryInfo\" host=\"127.0.0.1\" port=\"19116\" appName=\"emp\"/>"
				+ "</EMPJMXManager>").getBytes("UTF-8"));
		EMPJMXManager.initializeFrom(jmx.getPath());

		dataSource = new JDBCDriverDataSource();
		dataSource.setDriverName("org.h2.Driver");
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
		// so the tables survive the close below and each load.
		dataSource.setDbURL("jdbc:h2:mem:accessItems;DB_CLOSE_DELAY=-1");
		dataSource.initialize();
		Connection connection = dataSource.getConnection();
		Statement st = connection.createStatement();
		st.execute("CREATE TABLE EMP_ACCESSITEMGROUP(GROUP_ID VARCHAR(100), GROUP_LABEL VARCHAR(50), GROUP_DESC VARCHAR(100), MAX_CONCURRENT INT, SLOPE INT)");
		st.execute("CREATE TABLE EMP_ACCESSITEM(ITEM_ID VARCHAR(100), GROUP_ID VARCHAR(100), MAX_CONCURRENT INT, SLOPE INT, EXTRA INT)");
		st.execute("INSERT INTO EMP_ACCESSITEMGROUP VALUES('" + NODE + "money', 'Money', 'money moves', 4, 0)");
		// Item rows refer to the node-prefixed group id, and NODE + "null" is used for an item
		// outside any group, which is why tcpipDemo.slow is later looked up with group null.
		st.execute("INSERT INTO EMP_ACCESSITEM VALUES('tcpipDemo.transfer', '" + NODE + "money', 0, 0, 1)");
		st.execute("INSERT INTO EMP_ACCESSITEM VALUES('tcpipDemo.slow', '" + NODE + "null', 3, 2, 0)");
		// another node's rows
		st.execute("INSERT INTO EMP_ACCESSITEMGROUP VALUES('[10.0.0.9:19116\\emp].other', 'Other', '', 1, 0)");
		// Rows under the other node's prefix are expected to be skipped by the load.
		st.execute("INSERT INTO EMP_ACCESSITEM VALUES('tcpipDemo.signOn', '[10.0.0.9:19116\\emp].null', 1, 0, 0)");
		connection.close();

		EMPFlowComponentFactory factory = new EMPFlowComponentFactory();
		factory.setName("itemFactory");
		factory.setRootContextName("rootCtx");
		factory.initializeComponentFactory("itemFactory", "../webapp/src/main/webapp/WEB-INF/conf/emp/EMPFlowComponent.xml");
		factory.getEMPFlow("tcpipDemo");
	}

	@AfterClass
	public static void stop() throws Exception {
		// Forced unexport releases port 19116 after the class.
		UnicastRemoteObject.unexportObject(registry, true);
	}

	static EMPConcurrentController load() {
		DBAccessItemProvider provider = new DBAccessItemProvider();
		provider.setDataSource(dataSource);
		EMPConcurrentController controller = new EMPConcurrentController();
		controller.setFactoryName("itemFactory");
		controller.setAccessItemProvider(provider);
		controller.initialize("contextFactory");
		return controller;
	}

	@Test
	public void itemsOfThisNodeAreLoadedAndAddedOnesStored() throws Exception {
		EMPConcurrentController controller = load();
		assertEquals(1, controller.getAccessItemGroupsInfo().size());
		assertEquals("4", controller.getAccessItemGroupInfo("money").get("maxConcurrent"));
		assertEquals("1", controller.getAccessItemInfo("tcpipDemo.transfer", "money").get("extra"));
		assertEquals("3", controller.getAccessItemInfo("tcpipDemo.slow", null).get("maxConcurrent"));
		// signOn has a row only under the other node's prefix, so no item for it is loaded.
		assertNull(controller.getAccessItemInfo("tcpipDemo.signOn", null));

		// Each add is expected to return 0 and store a row. The next load reads these back as a
		// second group, session, and as signOn's item with extra 1.
		assertEquals(0, controller.addNewAccessItemGroup("session", "Session", "", 2, 0));
		assertEquals(0, controller.addAccessItem("tcpipDemo.signOn", "session", 0, 0, 1));
		controller = load();
		assertEquals(2, controller.getAccessItemGroupsInfo().size());
		assertEquals("1", controller.getAccessItemInfo("tcpipDemo.signOn", "session").get("extra"));
	}
}
