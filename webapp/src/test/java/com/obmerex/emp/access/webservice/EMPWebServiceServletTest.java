package com.obmerex.emp.access.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The webapp in Jetty: EMPWebServiceServlet at /emp/ws/* with WEB-INF/conf/webservice.xml and
 * the flow soapCalc.
 */
public class EMPWebServiceServletTest {

	static Server server;

	static String base;

	@BeforeClass
	public static void start() throws Exception {
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/emp");
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/emp/ws/";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void listsServicesAndGivesWsdl() throws Exception {
		String[] list = call("GET", "", null);
		assertEquals("200", list[0]);
		assertTrue(list[1].contains(">calc</a>") && list[1].contains(">login</a>"));
		String[] wsdl = call("GET", "calc?wsdl", null);
		assertTrue(wsdl[1].contains("<wsdl:operation name=\"add\">"));
		assertTrue(wsdl[1].contains("<xsd:complexType name=\"addInputType\"><xsd:sequence><xsd:element name=\"a\""));
		assertTrue(wsdl[1].contains("<soap:address location=\"" + base + "calc\"/>"));
	}

	@Test
	public void runsFlowOperationAndFaultsWhenItFails() throws Exception {
		String[] reply = call("POST", "calc", "<q0:add><addInput><a>3</a><b>4</b></addInput></q0:add>");
		assertEquals("200", reply[0]);
		assertEquals("7.0", value(reply[1], "sum"));
		String items = "<pickitems><pickitemsItemRef><itemName>pen</itemName><price>2</price></pickitemsItemRef>"
				+ "<pickitemsItemRef><itemName>book</itemName><price>12</price></pickitemsItemRef></pickitems>";
		reply = call("POST", "calc", "<q0:pick><pickInput><idx>1</idx>" + items + "</pickInput></q0:pick>");
		assertEquals("book", value(reply[1], "itemName"));
		reply = call("POST", "calc", "<q0:pick><pickInput><idx>5</idx>" + items + "</pickInput></q0:pick>");
		assertEquals("500", reply[0]);
		assertEquals("Index [5] is out of bounds (0~1)!", value(reply[1], "faultstring"));
	}

	@Test
	public void opensUsesAndEndsSession() throws Exception {
		String sid = value(call("POST", "login", "<q0:login><loginInput><userName>alice</userName></loginInput></q0:login>")[1], "sessionId");
		String whoami = "<q0:whoami><whoamiInput><sessionId>" + sid + "</sessionId></whoamiInput></q0:whoami>";
		assertEquals("alice", value(call("POST", "session", whoami)[1], "userName"));
		assertEquals("200", call("POST", "logout", "<q0:logout><logoutInput><sessionId>" + sid + "</sessionId></logoutInput></q0:logout>")[0]);
		String[] reply = call("POST", "session", whoami);
		assertEquals("500", reply[0]);
		assertEquals("session time out or not established!", value(reply[1], "faultstring"));
	}

	static String value(String xml, String tag) {
		Matcher m = Pattern.compile("<" + tag + "[^>]*>([^<]*)</" + tag + ">").matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	/** @return {status, body} */
	static String[] call(String method, String path, String body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
		con.setRequestMethod(method);
		if (body != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			String envelope = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:q0=\"urn:testEMPLogic.wsdl\">"
					+ "<soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
			try (OutputStream out = con.getOutputStream()) {
				out.write(envelope.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = con.getResponseCode();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
			in.transferTo(buf);
		}
		return new String[] { String.valueOf(status), buf.toString("UTF-8") };
	}
}
