package com.obmerex.emp.access.tcpip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.data.DataElementSerializer;
import com.obmerex.emp.tcpip.ConnectToHost;
import com.obmerex.emp.tcpip.EMPCommProcessor;
import com.obmerex.emp.tcpip.ListenPort;
import com.obmerex.emp.tcpip.TCPIPService;

/**
 * Starts the TCP/IP server from the webapp's settings (on ports 19101, 19104/19105 instead of
 * 19100, 19102/19103) and talks to it over loopback.
 */
public class EMPTCPIPServerTest {

	static final String CONF = "../webapp/src/main/webapp/WEB-INF/";

	static final int PORT = 19101;

	static EMPTCPIPServer server;

	@BeforeClass
	public static void start() throws Exception {
		EMPFlowComponentFactory factory = new EMPFlowComponentFactory();
		factory.setName("factory");
		factory.setRootContextName("rootCtx");
		factory.initializeComponentFactory("factory", CONF + "conf/emp/EMPFlowComponent.xml");
		KeyedCollection cfg = (KeyedCollection) factory.getSettingElement("servers.tcpipServer");

		String ctx = new String(Files.readAllBytes(new File(CONF, (String) cfg.getDataValue("contextFile")).toPath()), "UTF-8");
		File dir = new File("target/tcpip");
		dir.mkdirs();
		Files.write(new File(dir, "tcpipContext.xml").toPath(), ctx.replace("\"19100\"", "\"" + PORT + "\"").replace("\"19102\"", "\"19104\"").replace("\"19103\"", "\"19105\"").getBytes("UTF-8"));

		server = new EMPTCPIPServer();
		server.initialize(dir.getPath() + "/", "tcpipContext.xml", cfg);
		Thread.sleep(300);
	}

	@AfterClass
	public static void stop() {
		server.destroy();
	}

	static EMPTCPIPClient client() {
		EMPTCPIPClient client = new EMPTCPIPClient();
		client.setKeepAlive(false);
		client.setCommProcessor(new EMPCommProcessor());
		client.addConnecTo("127.0.0.1", PORT);
		client.startup();
		return client;
	}

	@Test
	public void clientRunsAServiceAndReadsTheReply() throws Exception {
		KeyedCollection req = new KeyedCollection();
		req.addDataField("AcctNo", "4344334-4334");
		req.addDataField("Amount", "36775");
		KeyedCollection ret = (KeyedCollection) client().executeServerTCPIPService(req, "transfer");
		assertEquals("4344334-4334", ret.getDataValue("AcctNo"));
		assertEquals(367.75, Double.parseDouble((String) ret.getDataValue("fee")), 1e-9);
	}

	@Test
	public void twoSocketModeRepliesOnANewConnection() throws Exception {
		TCPIPService client = new TCPIPService();
		client.setCommProcessor(new EMPCommProcessor());
		client.addConnectToHost(new ConnectToHost("127.0.0.1", 19104));
		ListenPort listenPort = new ListenPort(19105);
		listenPort.setBindAddr("127.0.0.1");
		client.addListenPort(listenPort);
		client.initialize();
		try {
			Thread.sleep(200);
			KeyedCollection req = new KeyedCollection();
			req.addDataField("AcctNo", "A-2");
			req.addDataField("Amount", "500");
			String msg = "null|transfer|#" + DataElementSerializer.doSerialize(req);
			String ret = new String(client.sendAndWait(null, msg.getBytes(), 5000));
			assertTrue(ret, ret.startsWith("0||#"));
			KeyedCollection data = (KeyedCollection) DataElementSerializer.serializeFrom(ret.substring(4));
			assertEquals("5.0", data.getDataValue("fee"));
		} finally {
			client.terminate();
		}
	}

	@Test
	public void unknownServiceGivesAnErrorReply() throws Exception {
		try {
			client().executeServerTCPIPService(new KeyedCollection(), "noSuchService");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("noSuchService"));
		}
	}
}
