/*
 * Runs the EMP portlet inside the Pluto portal in one embedded Jetty and drives it over HTTP the
 * way a browser would. start() runs once per class: it adds a page holding the portlet to the
 * portal's configuration, then starts one server with both webapps. Before each test,
 * signIntoThePortal() logs in with a fresh cookie jar and lands on that page. http() keeps the
 * last response body in page, and find(), post(), link() and shows() all read it, so each step
 * works from the markup the step before it fetched.
 */
package com.obmerex.emp.web.portlet;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.util.security.Password;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * EMPPortlet (WEB-INF/portlet.xml, conf/portletMvc.xml, JSP pages) in the Apache Pluto 2.0.3 portal,
 * both webapps in one Jetty; a browser's part is played by an HTTP client on the portal's page.
 */
public class EMPPortletPlutoTest {

	/**
	 * Root URL of the running server with no trailing slash, so every URI given to http() starts
	 * with "/". start() sets it and all tests share it.
	 */
	static String base;

	/**
	 * Body of the most recent response. Each call to http() replaces it, and find() and shows()
	 * search it.
	 */
	String page;

	@BeforeClass
	public static void start() throws Exception {
		// the portal's page holding the portlet
		File portal = new File("target/pluto-portal");
		File pages = new File(portal, "WEB-INF/pluto-portal-driver-config.xml");
		String config = new String(Files.readAllBytes(pages.toPath()), StandardCharsets.UTF_8);
		// The patch is applied only when no portlet of the /emp context is configured yet. Reruns
		// against the same target directory therefore do not append a second EMP page.
		if (!config.contains("context=\"/emp\""))
			Files.write(pages.toPath(), config.replace("</render-config>", "<page name=\"EMP\" uri=\"/WEB-INF/themes/pluto-default-theme.jsp\">"
					+ "<portlet context=\"/emp\" name=\"emp\"/></page></render-config>").getBytes(StandardCharsets.UTF_8));

		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		// No port is set here; the port actually bound is read back after start() to build base.
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		// These calls extend the server-wide default configuration list that both webapps use.
		// Annotation scanning is inserted before jetty-web.xml processing, and the JNDI env/plus
		// configurations after fragment processing.
		Configuration.ClassList.setServerDefault(server).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
				"org.eclipse.jetty.annotations.AnnotationConfiguration");
		Configuration.ClassList.setServerDefault(server).addAfter("org.eclipse.jetty.webapp.FragmentConfiguration",
				"org.eclipse.jetty.plus.webapp.EnvConfiguration", "org.eclipse.jetty.plus.webapp.PlusConfiguration");
		WebAppContext pluto = webapp(portal.getPath(), "/pluto");
		// Realm "Pluto" with the single user pluto/pluto in role pluto; signIntoThePortal() posts
		// these credentials to the portal's form login.
		HashLoginService login = new HashLoginService("Pluto");
		UserStore users = new UserStore();
		users.addUser("pluto", new Password("pluto"), new String[] { "pluto" });
		login.setUserStore(users);
		pluto.getSecurityHandler().setLoginService(login);
		WebAppContext emp = webapp("src/main/webapp", "/emp");
		// With parent priority, the webapp's class loader asks its parent first. Classes on the
		// test classpath therefore win over copies under WEB-INF.
		emp.setParentLoaderPriority(true);
		// Descriptor applied after the webapp's own web.xml, so its settings for running under
		// Pluto take precedence.
		emp.addOverrideDescriptor("src/test/resources/pluto-web.xml");
		server.setHandler(new ContextHandlerCollection(pluto, emp));
		// left running, as WebappServer's is: stopping it closes the factory that the webapp registers
		// under its name for the whole JVM
		server.start();
		// Built only after start(), because the bound port is known only then.
		base = "http://127.0.0.1:" + connector.getLocalPort();
	}

	static WebAppContext webapp(String war, String path) {
		WebAppContext webapp = new WebAppContext(war, path);
		// Separate temp directory per context, e.g. target/jetty-test/emp for path "/emp", so the
		// two webapps' compiled JSPs do not mix.
		File tmp = new File("target/jetty-test" + path);
		tmp.mkdirs();
		webapp.setAttribute("javax.servlet.context.tempdir", tmp);
		// Only container jars whose path matches one of these three patterns are scanned, e.g. a
		// jar named pluto-taglib-….jar or emp-….jar.
		webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/pluto-taglib[^/]*\\.jar$|.*/apache-jsp[^/]*\\.jar$|.*/emp-[^/]*\\.jar$");
		return webapp;
	}

	@Before
	public void signIntoThePortal() throws Exception {
		// HttpURLConnection stores cookies in the default handler, so a new CookieManager gives
		// each test its own portal session.
		CookieHandler.setDefault(new CookieManager());
		// The protected portal page is requested first so the login post belongs to its session.
		// The EMP page is loaded last so page holds the portlet markup the tests search.
		http("/pluto/portal", null);
		http("/pluto/j_security_check", "j_username=pluto&j_password=pluto");
		http("/pluto/portal/EMP", null);
	}

	void http(String uri, String form) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(base + uri).openConnection();
		// setDoOutput turns the request into a POST; a null form leaves it a GET.
		if (form != null) {
			con.setDoOutput(true);
			try (OutputStream out = con.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Statuses of 400 and above are read from the error stream instead of failing, so error
		// pages also land in page for assertions.
		InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// Copies until read() reports end of stream.
		for (int n; (n = in.read(buf)) > 0;)
			body.write(buf, 0, n);
		page = body.toString("UTF-8");
	}

	/** Posts the form of the portlet's page whose action URL names the action. */
	void post(String action, String form) throws Exception {
		// For action "signOn" this matches a form whose action URL contains __ac and ends in
		// ?action=signOn, then posts the form data to that URL.
		http(find("action=\"([^\"]*__ac[^\"]*\\?action=" + action + ")\""), form);
	}

	/** Follows the portlet's render link to the action's page. */
	void link(String action) throws Exception {
		// For action "add" this matches the first href ending in _action/add and fetches it with a
		// GET.
		http(find("href=\"([^\"]*_action/" + action + ")\""), null);
	}

	String find(String regex) {
		Matcher m = Pattern.compile(regex).matcher(page);
		// A missing match fails the test with the whole page in the message. Group 1 is the URL
		// inside the quotes, with HTML's &amp; turned back into & so it can be requested.
		assertTrue(regex + " not in " + page, m.find());
		return m.group(1).replace("&amp;", "&");
	}

	void shows(String text) {
		assertTrue(text + " not in " + page, page.contains(text));
	}

	@Test
	public void actionWithTwoFieldsRunsTheFlowAndTheRenderShowsItsResult() throws Exception {
		post("signOn", "userName=ann");
		link("add");
		post("add", "a=2&b=3");
		shows("<p>2 + 3 = 5.0</p>");
	}

	@Test
	public void signOnOpensTheSessionAndSignOffEndsIt() throws Exception {
		post("signOn", "userName=bob");
		shows("<p>Welcome, bob</p>");
		// The add link is captured while signed on so the same URL can be replayed after sign-off,
		// when the page no longer offers it.
		String add = find("href=\"([^\"]*_action/add)\"");
		post("signOff", "");
		shows("<p>Signed off.</p>");
		http(add, null);
		shows("Session not established or timeout!");
	}

	@Test
	public void wizardWalksTwoPages() throws Exception {
		post("signOn", "userName=cy");
		link("wizard");
		shows("First name <input name=\"firstName\"/>");
		// pageIndex names the wizard page being posted and command says whether to go on or
		// finish.
		post("wizard", "pageIndex=0&command=next&firstName=Ann");
		shows("Last name <input name=\"lastName\"/>");
		post("wizard", "pageIndex=1&command=submit&lastName=Lee");
		shows("<p>Registered Ann Lee</p>");
		// the wizard ended: it starts again from its first page
		link("wizard");
		post("wizard", "pageIndex=0&command=next&firstName=Bo");
		shows("Last name <input name=\"lastName\"/>");
	}
}
