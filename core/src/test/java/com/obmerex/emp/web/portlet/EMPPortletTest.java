/*
 * Loads the portlet once for the whole class from the webapp folder and copies its init-params
 * from portlet.xml into the mock config. action and render build a request for an action id plus
 * name/value parameter pairs, sharing one PortletSession, so the session that signOn returns
 * carries the user's state into later calls. render keeps its response in a static field for the
 * assertions that follow. Each test signs on as its own user, so tests do not share session state.
 */
package com.obmerex.emp.web.portlet;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;

import javax.portlet.PortletSession;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.portlet.MockActionRequest;
import org.springframework.mock.web.portlet.MockActionResponse;
import org.springframework.mock.web.portlet.MockPortletConfig;
import org.springframework.mock.web.portlet.MockPortletContext;
import org.springframework.mock.web.portlet.MockRenderRequest;
import org.springframework.mock.web.portlet.MockRenderResponse;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;

/**
 * EMPPortlet with the webapp's portlet.xml, MVC settings and flows, for the image views a portal
 * page cannot show (charts, soft keyboard). The mock portlet objects of spring-test do the portlet
 * container's part: init, processAction, render; a JSP include is recorded as the included URL.
 */
public class EMPPortletTest {

	/**
	 * A relative path, resolved against the working folder the tests run in.
	 */
	static final String WEBAPP = "../webapp/src/main/webapp";

	/**
	 * Folder prefix of the JSP views, used to build the expected included URLs.
	 */
	static final String JSP = "/WEB-INF/jsp/portlet/";

	static MockPortletContext portletContext;

	static EMPPortlet portlet;

	/**
	 * Response of the latest render, replaced by each call; assertJpeg and the included-URL checks
	 * read it.
	 */
	static MockRenderResponse response;

	@BeforeClass
	public static void init() throws Exception {
		portletContext = new MockPortletContext(WEBAPP, new FileSystemResourceLoader());
		MockPortletConfig config = new MockPortletConfig(portletContext, "emp");
		// Parses portlet.xml and copies every init-param into the config, using the first name and
		// value child of each.
		NodeList params = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(WEBAPP, "WEB-INF/portlet.xml")).getElementsByTagName("init-param");
		for (int i = 0; i < params.getLength(); i++) {
			Element param = (Element) params.item(i);
			config.addInitParameter(param.getElementsByTagName("name").item(0).getTextContent(),
					param.getElementsByTagName("value").item(0).getTextContent());
		}
		portlet = new EMPPortlet();
		portlet.init(config);
	}

	static MockActionRequest action(String action, PortletSession session, String... params) throws Exception {
		MockActionRequest request = new MockActionRequest(portletContext);
		// signOn passes a null session here and reads back the one the portlet made during the
		// action.
		request.setSession(session);
		request.setParameter("action", action);
		// Parameters come as name, value pairs; addParameter appends, so repeated names keep
		// several values, as the stat action's two k and two v do.
		for (int i = 0; i < params.length; i += 2)
			request.addParameter(params[i], params[i + 1]);
		MockActionResponse response = new MockActionResponse();
		portlet.processAction(request, response);
		// the render after it gets the controller from the action's render parameters
		assertEquals(action, response.getRenderParameter("action"));
		return request;
	}

	static Context render(String action, PortletSession session, String... params) throws Exception {
		MockRenderRequest request = new MockRenderRequest(portletContext);
		request.setSession(session);
		request.setParameter("action", action);
		for (int i = 0; i < params.length; i += 2)
			request.addParameter(params[i], params[i + 1]);
		response = new MockRenderResponse();
		portlet.render(request, response);
		// The context the portlet left on the request, so tests can read values the render
		// produced.
		return (Context) request.getAttribute(EMPConstance.ATTR_CONTEXT);
	}

	static PortletSession signOn(String user) throws Exception {
		// getPortletSession(false) returns the session made while processing the sign-on, or null
		// if none was made.
		return action("signOn", null, "userName", user).getPortletSession(false);
	}

	static void assertJpeg() {
		byte[] image = response.getContentAsByteArray();
		// 0xFF 0xD8 is the start-of-image marker that begins every JPEG stream.
		assertEquals((byte) 0xFF, image[0]);
		assertEquals((byte) 0xD8, image[1]);
	}

	@Test
	public void multiRequestShowsTheFlowDataAsPieAndBarCharts() throws Exception {
		PortletSession session = signOn("dan");
		// Before any data has been posted, the stat render includes stat.jsp.
		render("stat", session);
		assertEquals(JSP + "stat.jsp", response.getIncludedUrl());

		// Two k/v pairs, north=1 and south=3, give the two rows checked below.
		action("stat", session, "k", "north", "v", "1", "k", "south", "v", "3");
		render("stat", session, "viewId", "pie");
		assertJpeg();
		// The operation context sits in the session's application scope and holds the posted rows
		// as a list.
		Context context = (Context) session.getAttribute(EMPConstance.ATTR_OPCONTEXT, PortletSession.APPLICATION_SCOPE);
		assertEquals(2, ((List) context.getDataValue("rows")).size());
		render("stat", session, "viewId", "bar");
		assertJpeg();
	}

	@Test
	public void multiRequestResultIsNotShownByTheNextAction() throws Exception {
		PortletSession session = signOn("fay");
		action("stat", session, "k", "north", "v", "1");
		// A render for another action after stat shows that action's add.jsp, not the stat result.
		render("add", session);
		assertEquals(JSP + "add.jsp", response.getIncludedUrl());
	}

	@Test
	public void softKeyboardImageAndItsInputDecoded() throws Exception {
		PortletSession session = signOn("eve");
		// the key order the password tag puts in the session: the number pad reversed
		session.setAttribute(EMPConstance.ATTR_DYN_PASS_ORDER, new int[] { 9, 8, 7, 6, 5, 4, 3, 2, 1, 0 },
				PortletSession.APPLICATION_SCOPE);
		render("keyboard", session);
		assertJpeg();

		// keys 1,2,3 of the shuffled pad show 0,9,8
		action("pin", session, "pin", "123");
		// The decoded pin is read from the context of the render that follows the action, and that
		// render includes pinResult.jsp.
		assertEquals("098", render("pin", session).getDataValue("pin"));
		assertEquals(JSP + "pinResult.jsp", response.getIncludedUrl());
	}
}
