package com.obmerex.emp.web;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.stream.Stream;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The webapp (web.xml, settings, JSP pages) in an embedded Jetty on 127.0.0.1, started once for
 * all the tests of this module from a copy under target/ (files the tests or the webapp write stay
 * out of the sources), and an HTTP client for it.
 */
public class WebappServer {

	private static String base;

	private static WebAppContext webapp;

	/** the copy of src/main/webapp that the server runs */
	public static final Path ROOT = Paths.get("target/webapp-test");

	/** status, Location header and body of the last response */
	public int status;

	public String location;

	public String body;

	/** http://127.0.0.1:port/emp/ */
	public static synchronized String base() throws Exception {
		if (base == null) {
			Server server = new Server();
			// WEB-INF/jetty-env.xml binds the server's CommonJ managers in JNDI, as under jetty:run-forked
			Configuration.ClassList.setServerDefault(server).addAfter("org.eclipse.jetty.webapp.FragmentConfiguration",
					"org.eclipse.jetty.plus.webapp.EnvConfiguration", "org.eclipse.jetty.plus.webapp.PlusConfiguration");
			ServerConnector connector = new ServerConnector(server);
			connector.setHost("127.0.0.1");
			server.addConnector(connector);
			Path src = Paths.get("src/main/webapp");
			try (Stream<Path> files = Files.walk(src)) {
				for (Path p : (Iterable<Path>) files::iterator) {
					Path to = ROOT.resolve(src.relativize(p).toString());
					if (Files.isDirectory(p))
						Files.createDirectories(to);
					else
						Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
			webapp = new WebAppContext(ROOT.toString(), "/emp");
			webapp.setParentLoaderPriority(true);
			// the tag libraries' TLDs are in the META-INF of the project's jars on the class path
			webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/emp-[^/]*\\.jar$");
			File tmp = new File("target/jetty-test");
			tmp.mkdirs();
			webapp.setAttribute("javax.servlet.context.tempdir", tmp);
			webapp.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
			webapp.setAttribute("org.eclipse.jetty.containerInitializers",
					Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
			webapp.addBean(new ServletContainerInitializersStarter(webapp), true);
			server.setHandler(webapp);
			server.start();
			base = "http://127.0.0.1:" + connector.getLocalPort() + "/emp/";
		}
		return base;
	}

	/** the webapp started by base() (e.g. for its sessions) */
	public static WebAppContext webapp() {
		return webapp;
	}

	/**
	 * GET the URI, or POST the body with the content type; redirects are not followed.
	 */
	public String http(String method, String uri, String contentType, String requestBody) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(base() + uri).openConnection();
		con.setRequestMethod(method);
		con.setInstanceFollowRedirects(false);
		if (requestBody != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = con.getOutputStream()) {
				out.write(requestBody.getBytes(StandardCharsets.UTF_8));
			}
		}
		status = con.getResponseCode();
		location = con.getHeaderField("Location");
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
			if (in != null)
				in.transferTo(buf);
		}
		body = buf.toString("UTF-8");
		return body;
	}
}
