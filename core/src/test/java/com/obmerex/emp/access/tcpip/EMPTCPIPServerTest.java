/*
 * Loopback integration tests sharing one EMPTCPIPServer, which TCPIPTestServer starts with its
 * ports moved by 4 and which is destroyed after the class. One test drives an EMPTCPIPClient
 * through sign-on, a service, an unknown service and sign-off while watching the server's session
 * count. The other uses a bare TCPIPService that sends on one port and listens for the reply on
 * another.
 */
package com.obmerex.emp.access.tcpip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.data.DataElementSerializer;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.log.EMPLog4jLog;
import com.obmerex.emp.log.Log;
import com.obmerex.emp.tcpip.ConnectToHost;
import com.obmerex.emp.tcpip.EMPCommProcessor;
import com.obmerex.emp.tcpip.ListenPort;
import com.obmerex.emp.tcpip.TCPIPService;

/**
 * The TCP/IP server of the webapp's settings (ports moved by 4) and its clients over loopback.
 */
public class EMPTCPIPServerTest {

	static EMPTCPIPServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = TCPIPTestServer.start(4);
	}

	@AfterClass
	public static void stop() {
		server.destroy();
	}

	static EMPTCPIPClient client() {
		// 19104 is tcpipContext.xml's 19100 moved by the offset 4 passed to start.
		return TCPIPTestServer.client(19104);
	}

	@Test
	public void clientOpensASessionRunsServicesAndEndsIt() throws Exception {
		EMPTCPIPClient client = client();
		KeyedCollection signOn = new KeyedCollection();
		signOn.addDataField("UserID", "User00");
		signOn.addDataField("password", "pass");
		assertEquals("User00", ((KeyedCollection) client.establishSession(signOn, "signOn")).getDataValue("UserID"));
		assertEquals("0", client.getRetCode());
		// A successful sign-on leaves exactly one session on the server until sign-off removes it.
		assertEquals(1, server.getSessionManager().getSessionCount());

		KeyedCollection req = new KeyedCollection();
		req.addDataField("AcctNo", "4344334-4334");
		req.addDataField("Amount", "367.75");
		KeyedCollection ret = (KeyedCollection) client.executeServerTCPIPService(req, "transfer");
		assertEquals("4344334-4334", ret.getDataValue("AcctNo"));
		// The fee is expected to be 1% of the amount: 367.75 gives 3.6775.
		assertEquals(3.6775, Double.parseDouble((String) ret.getDataValue("fee")), 1e-9);

		try {
			client.executeServerTCPIPService(new KeyedCollection(), "noSuchService");
			fail();
		} catch (Exception e) {
			// The server reports the unknown service name, and the client raises it as an
			// exception with this exact text.
			assertEquals("ServerException:Required to execute TCPIPService: noSuchService not defined!", e.getMessage());
		}

		client.endSession(new KeyedCollection(), "signOff");
		// the server removes the session after it has sent the reply
		for (int i = 0; i < 100 && server.getSessionManager().getSessionCount() > 0; i++)
			Thread.sleep(20);
		assertEquals(0, server.getSessionManager().getSessionCount());
		// Once the session is gone, a second sign-off is refused with a session error.
		try {
			client.endSession(new KeyedCollection(), "signOff");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("session time out or not established!"));
		}
	}

	@Test
	public void twoSocketModeRepliesOnANewConnection() throws Exception {
		TCPIPService client = new TCPIPService();
		client.setCommProcessor(new EMPCommProcessor());
		// The client sends to 19106 (19102 moved by 4) and listens on 19107 (19103 moved by 4).
		client.addConnectToHost(new ConnectToHost("127.0.0.1", 19106));
		ListenPort listenPort = new ListenPort(19107);
		listenPort.setBindAddr("127.0.0.1");
		client.addListenPort(listenPort);
		// a listen port slow to start (its first log line takes 300 ms) is still bound when initialize returns
		Log log = EMPLog.logInstance;
		// This log delays 300 ms only on the line ending with the listen port 19107. The socket
		// check below then shows that initialize waited for the port to be bound.
		EMPLog.logInstance = new EMPLog4jLog() {
			public void log(String component, int type, int level, String message, Throwable exception) {
				if (message.endsWith("port: 19107"))
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}
			}
		};
		try {
			client.initialize();
		} finally {
			// Restored in finally, so the original logger comes back even if initialize throws.
			EMPLog.logInstance = log;
		}
		try {
			new Socket("127.0.0.1", 19107).close();
			KeyedCollection req = new KeyedCollection();
			req.addDataField("AcctNo", "A-2");
			req.addDataField("Amount", "500");
			// The head carries the literal text null as session id, because no session is opened
			// here, followed by the serialized request.
			String msg = "null|transfer|#" + DataElementSerializer.doSerialize(req);
			String ret = new String(client.sendAndWait(null, msg.getBytes(), 5000));
			// The reply head is errorCode 0 with an empty SID, so the data starts at index 4,
			// right after "0||#".
			assertTrue(ret, ret.startsWith("0||#"));
			KeyedCollection data = (KeyedCollection) DataElementSerializer.serializeFrom(ret.substring(4));
			assertEquals("5.0", data.getDataValue("fee"));
		} finally {
			client.terminate();
		}
	}
}
