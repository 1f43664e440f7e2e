/*
 * Drives the EMP webapp's .do request path over HTTP through WebappServer, which serves the webapp
 * in embedded Jetty. Each test starts with its own default CookieManager and therefore its own
 * session. http() sends a GET when there is no form and a form-encoded POST otherwise, then copies
 * the status and location of that response into fields for the assertions. Tests chain requests in
 * order because sign-on, multi-step flows and the wizard keep their state in the session between
 * calls.
 */
package com.obmerex.emp.web.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;

import org.junit.Before;
import org.junit.Test;

import com.obmerex.emp.web.WebappServer;

/**
 * The jobs of the HTTP request path, from an HTTP client against the webapp (web.xml, settings,
 * JSP pages) in an embedded Jetty.
 */
public class EMPRequestServletTest {

	private final WebappServer server = new WebappServer();
	private int status;
	/**
	 * Location header of the last response, used by the redirect tests.
	 */
	private String location;

	@Before
	public void newClient() {
		// A new cookie store per test gives each test a new JSESSIONID, so sessions from earlier
		// tests do not leak in.
		CookieHandler.setDefault(new CookieManager());
	}

	/**
	 * A null form means GET; otherwise the form is posted as application/x-www-form-urlencoded.
	 */
	private String http(String uri, String form) throws Exception {
		String body = server.http(form == null ? "GET" : "POST", uri, "application/x-www-form-urlencoded", form);
		// Copied from WebappServer right after the call, since its fields describe only the latest
		// response.
		status = server.status;
		location = server.location;
		return body;
	}

	@Test
	public void dispatchesByURIAndSetsRequestAttributes() throws Exception {
		assertTrue(http("signOn.do", null).contains("<h3>Sign on</h3>"));
		http("nothing.do", null);
		assertEquals(404, status);
		// Sets the locale by parameter; the page echoes the locale and the appName text looked up
		// for it.
		String page = http("locale.do?locale=en_US", null);
		assertTrue(page, page.contains("locale=en_US") && page.contains("appName=Demo"));
	}

	@Test
	public void requestControllerRunsTheFlowOrShowsInputErrors() throws Exception {
		http("signOn.do", "userName=alice");
		assertTrue(http("calc.do", null).contains("<h3>Calc (user alice)</h3>"));
		String page = http("calc.do", "x=3&y=4&age=42");
		assertTrue(page, page.contains("sum=7.0") && page.contains("age=42"));
		// An empty x and a non-numeric age come back as per-field messages naming the field.
		page = http("calc.do", "x=&y=4&age=abc");
		assertTrue(page, page.contains("x: Required field") && page.contains("age: java.text.ParseException"));
	}

	@Test
	public void sessionOpensAndEnds() throws Exception {
		String page = http("signOn.do", "userName=bob");
		assertTrue(page, page.contains("user=bob") && page.contains("status=signed on"));
		assertTrue(http("signOff.do", null).contains("Signed off"));
		// After sign-off the calc post finds no session and renders the session error page.
		page = http("calc.do", "x=1&y=2");
		assertTrue(page, page.contains("Session ended") && page.contains("SessionException"));
	}

	@Test
	public void signOnTakesANewSessionId() throws Exception {
		http("signOn.do", "userName=eve");
		String before = sessionId();
		// The second sign-on reuses the current session but must come back under a different
		// JSESSIONID. The message shows both ids when it fails.
		assertTrue(http("signOn.do", "userName=dan").contains("user=dan"));
		assertTrue(before + " " + sessionId(), before != null && !before.equals(sessionId()));
	}

	private String sessionId() {
		// Returns the first JSESSIONID cookie in the store, or null when the client holds none.
		for (HttpCookie cookie : ((CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies())
			if (cookie.getName().equals("JSESSIONID"))
				return cookie.getValue();
		return null;
	}

	@Test
	public void refusedSignOnLeavesNoSession() throws Exception {
		// An empty user name is refused with the sign-on form and an error, and the following calc
		// request shows that no session was opened.
		String page = http("signOn.do", "userName=");
		assertTrue(page, page.contains("<h3>Sign on</h3>") && page.contains("Required field"));
		page = http("calc.do", "x=1&y=2");
		assertTrue(page, page.contains("Session ended"));
	}

	@Test
	public void multiStepTabbedUIFlowBizCallAndWizard() throws Exception {
		http("signOn.do", "userName=carol");
		http("multi.do", "amount=5");
		// reEnt=1 posts to the same flow again; the page shows the first amount as prev and the
		// new one as last, e.g. 5 and 7.
		String page = http("multi.do", "amount=7&reEnt=1");
		assertTrue(page, page.contains("prev=5") && page.contains("last=7"));
		assertTrue(http("multi.do?viewId=multiResult", null).contains("last=7"));

		assertTrue(http("tabbed.do?pageId=tab1", null).contains("Tab 1"));
		assertTrue(http("tabbed.do", "command=submit&memo=hi").contains("memo=hi"));

		assertTrue(http("uiFlow.do", null).contains("UI flow: enter"));
		// _curId names the current step and _cmd the command; x=2 and y=5 give sum=7.0 on the
		// final step.
		page = http("uiFlow.do", "_curId=enter&_cmd=next&x=2&y=5");
		assertTrue(page, page.contains("sum=7.0") && page.contains("final=true"));

		assertTrue(http("bizCall.do", "x=6&y=1&sum=").contains("sum=7.0"));

		assertTrue(http("wizard.do", null).contains("Wizard page 1"));
		assertTrue(http("wizard.do", "pageIndex=0&x=10&command=next").contains("x=10"));
		// command=last goes back from page 1 to page 0, whose form comes back filled with the x
		// posted before.
		assertTrue(http("wizard.do", "pageIndex=1&y=20&command=last").contains("value=\"10\""));
		http("wizard.do", "pageIndex=0&x=11&command=next");
		// The wizard is walked again with new values, so its result is 11 + 22 = 33.0.
		page = http("wizard.do", "pageIndex=1&y=22&command=submit");
		assertTrue(page, page.contains("Wizard done") && page.contains("sum=33.0"));
	}

	@Test
	public void structuredNamesGoIntoKCollsAndIColls() throws Exception {
		// %5B and %5D are "[" and "]", so the names are lines[0].item, lines[0].qty and
		// lines[1].item. The two indices make a list of two entries.
		String page = http("order.do", "customer.name=Ann&lines%5B0%5D.item=pen&lines%5B0%5D.qty=2&lines%5B1%5D.item=ink");
		assertTrue(page, page.contains("customer.name=Ann") && page.contains("lines=2")
				&& page.contains("lines[0].item=pen qty=2") && page.contains("lines[1].item=ink"));
	}

	@Test
	public void redirectView() throws Exception {
		http("home.do", null);
		assertEquals(302, status);
		assertTrue(location, location.endsWith("/emp/signOn.do"));
	}

	@Test
	public void redirectWithTheSessionIdInThePathReachesItsController() throws Exception {
		http("cmisSignOn.do?currentUserId=admin&instuCde=0001", null);
		assertTrue(location, location.contains("cmisPermission.do;jsessionid="));
		// Cuts the absolute location after "/emp/" because http() takes a URI relative to the
		// webapp, e.g. "cmisPermission.do;jsessionid=…".
		String menu = http(location.substring(location.indexOf("/emp/") + 5), null);
		assertTrue(menu, menu.startsWith("[{id:'kjcd'"));
	}

	@Test
	public void cookieLocaleIsKept() throws Exception {
		// The chosen locale is kept in a cookie, so the next request without a locale parameter
		// still renders zh_CN.
		assertTrue(http("locale.do?locale=zh_CN", null).contains("appName=演示"));
		assertTrue(http("locale.do", null).contains("locale=zh_CN"));
	}
}
