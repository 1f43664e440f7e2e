package com.obmerex.emp.access.tcpip;

import java.io.File;
import java.nio.file.Files;

import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.tcpip.EMPCommProcessor;

/**
 * Starts the TCP/IP server as the webapp does (factory "factory", settings.servers.tcpipServer),
 * with the ports of tcpipContext.xml (19100, 19102, 19103) moved by offset.
 */
public class TCPIPTestServer {

	public static final String CONF = "../webapp/src/main/webapp/WEB-INF/";

	public static EMPTCPIPServer start(int offset) throws Exception {
		EMPFlowComponentFactory factory = new EMPFlowComponentFactory();
		factory.setName("factory");
		factory.setRootContextName("rootCtx");
		factory.initializeComponentFactory("factory", CONF + "conf/emp/EMPFlowComponent.xml");
		factory.getContextNamed("rootCtx");
		KeyedCollection cfg = (KeyedCollection) factory.getSettingElement("servers.tcpipServer");
		cfg.addDataField("factoryName", "factory");

		String ctx = new String(Files.readAllBytes(new File(CONF, (String) cfg.getDataValue("contextFile")).toPath()), "UTF-8");
		// without the DB item limits: their node id comes from the webapp's JMX manager, their factory is CMISBiz
		ctx = ctx.replaceAll("(?s)<EMPConcurrentController .*?</EMPConcurrentController>", "");
		for (int port = 19100; port <= 19103; port++)
			ctx = ctx.replace("\"" + port + "\"", "\"" + (port + offset) + "\"");
		File dir = new File("target/tcpip" + offset);
		dir.mkdirs();
		Files.write(new File(dir, "tcpipContext.xml").toPath(), ctx.getBytes("UTF-8"));

		EMPTCPIPServer server = new EMPTCPIPServer();
		server.initialize(dir.getPath() + "/", "tcpipContext.xml", cfg);
		Thread.sleep(300);
		return server;
	}

	public static EMPTCPIPClient client(int port) {
		EMPTCPIPClient client = new EMPTCPIPClient();
		client.setKeepAlive(false);
		client.setCommProcessor(new EMPCommProcessor());
		client.addConnecTo("127.0.0.1", port);
		client.startup();
		return client;
	}
}
