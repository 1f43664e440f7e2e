/*
 * Calls the web service servlet of the webapp under /emp/ws/ through WebappServer. call wraps an
 * operation element in a SOAP envelope with the q0 namespace, sends it through a new WebappServer
 * client and returns the status and body as strings. value takes the text of the first element
 * with a given tag. The tests cover the service list and WSDL, a flow operation and its fault, and
 * a session kept in Redis from login to logout.
 */
package com.obmerex.emp.access.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.obmerex.emp.session.RedisEMPSessionUtil;
import com.obmerex.emp.web.WebappServer;




/**
 * The webapp in Jetty: EMPWebServiceServlet at /emp/ws/* with WEB-INF/conf/webservice.xml and
 * the flow soapCalc; its sessions are Redis hashes (RedisEMPSessionManager, redis-server on
 * 127.0.0.1:6379).
 */
public class EMPWebServiceServletTest {

	@Test
	public void listsServicesAndGivesWsdl() throws Exception {
		// An empty path under ws/ lists the services as links.
		String[] list = call("GET", "", null);
		assertEquals("200", list[0]);
		assertTrue(list[1].contains(">calc</a>") && list[1].contains(">login</a>"));
		String[] wsdl = call("GET", "calc?wsdl", null);
		assertTrue(wsdl[1].contains("<wsdl:operation name=\"add\">"));
		assertTrue(wsdl[1].contains("<xsd:complexType name=\"addInputType\"><xsd:sequence><xsd:element name=\"a\""));
		// The SOAP address is built from the server's base URL, so it follows whatever port Jetty
		// chose.
		assertTrue(wsdl[1].contains("<soap:address location=\"" + WebappServer.base() + "ws/calc\"/>"));
	}

	@Test
	public void runsFlowOperationAndFaultsWhenItFails() throws Exception {
		String[] reply = call("POST", "calc", "<q0:add><addInput><a>3</a><b>4</b></addInput></q0:add>");
		assertEquals("200", reply[0]);
		// 3 + 4 comes back as "7.0", a decimal.
		assertEquals("7.0", value(reply[1], "sum"));
		String items = "<pickitems><pickitemsItemRef><itemName>pen</itemName><price>2</price></pickitemsItemRef>"
				+ "<pickitemsItemRef><itemName>book</itemName><price>12</price></pickitemsItemRef></pickitems>";
		// idx 1 picks the second of the two items, "book", so the index is zero-based.
		reply = call("POST", "calc", "<q0:pick><pickInput><idx>1</idx>" + items + "</pickInput></q0:pick>");
		assertEquals("book", value(reply[1], "itemName"));
		reply = call("POST", "calc", "<q0:pick><pickInput><idx>5</idx>" + items + "</pickInput></q0:pick>");
		// idx 5 is outside the two items, and the flow's failure becomes HTTP 500 with a SOAP
		// fault whose string gives the valid range 0~1.
		assertEquals("500", reply[0]);
		assertEquals("Index [5] is out of bounds (0~1)!", value(reply[1], "faultstring"));
	}

	@Test
	public void opensUsesAndEndsSession() throws Exception {
		// Login answers with a sessionId, which must exist as a session in Redis.
		String sid = value(call("POST", "login", "<q0:login><loginInput><userName>alice</userName></loginInput></q0:login>")[1], "sessionId");
		assertTrue(RedisEMPSessionUtil.existsSession(sid));
		String whoami = "<q0:whoami><whoamiInput><sessionId>" + sid + "</sessionId></whoamiInput></q0:whoami>";
		assertEquals("alice", value(call("POST", "session", whoami)[1], "userName"));
		assertEquals("200", call("POST", "logout", "<q0:logout><logoutInput><sessionId>" + sid + "</sessionId></logoutInput></q0:logout>")[0]);
		// Logout deletes the session, so the same whoami call then faults.
		assertFalse(RedisEMPSessionUtil.existsSession(sid));
		String[] reply = call("POST", "session", whoami);
		assertEquals("500", reply[0]);
		assertEquals("session time out or not established!", value(reply[1], "faultstring"));
	}

	static String value(String xml, String tag) {
		// Matches the tag with any attributes and captures text that holds no '<', so elements
		// with nested children don't match. Only the first hit is returned, or null when there is
		// none.
		Matcher m = Pattern.compile("<" + tag + "[^>]*>([^<]*)</" + tag + ">").matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	/** @return {status, body} */
	static String[] call(String method, String path, String body) throws Exception {
		WebappServer server = new WebappServer();
		// A null body means a request with no body (the GET calls); otherwise the body goes into
		// the envelope's Body.
		String envelope = body == null ? null
				: "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:q0=\"urn:testEMPLogic.wsdl\">"
						+ "<soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
		server.http(method, "ws/" + path, "text/xml; charset=utf-8", envelope);
		return new String[] { String.valueOf(server.status), server.body };
	}
}
