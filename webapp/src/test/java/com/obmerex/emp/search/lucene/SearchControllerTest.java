package com.obmerex.emp.search.lucene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

/**
 * The search actions of the webapp (searchIndex.do, search.do) in an embedded Jetty, on a copy of
 * the webapp holding a folder of three transaction files.
 */
public class SearchControllerTest {

	private String base;

	private String post(String uri, String form) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(base + uri).openConnection();
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		con.getInputStream().transferTo(buf);
		return buf.toString("UTF-8");
	}

	static void trx(Path dir, String id, String desc) throws Exception {
		Files.write(dir.resolve(id + ".xml"), ("<flows><EMPBusinessLogic id=\"" + id + "\" label=\"" + id + "\" desc=\"" + desc
				+ "\"><operation id=\"" + id + "Op\"/></EMPBusinessLogic></flows>").getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void indexesAFolderAndFindsTheTransactionsHoldingAWord() throws Exception {
		Path root = Paths.get("target/search-webapp");
		Path src = Paths.get("src/main/webapp");
		try (Stream<Path> files = Files.walk(src)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = root.resolve(src.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(to);
				else Files.copy(p, to, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
		}
		deleteTree(root.resolve("WEB-INF/searchIndex").toFile());
		Path trx = Files.createDirectories(root.resolve("trx"));
		trx(trx, "transfer", "Transfer from one account to another");
		trx(trx, "deposit", "Deposit to an account");
		trx(trx, "balance", "Balance query");

		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		WebAppContext webapp = new WebAppContext(root.toString(), "/emp");
		webapp.setParentLoaderPriority(true);
		webapp.setAttribute("javax.servlet.context.tempdir", Files.createDirectories(Paths.get("target/search-jetty")).toFile());
		webapp.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		webapp.setAttribute("org.eclipse.jetty.containerInitializers",
				Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		webapp.addBean(new ServletContainerInitializersStarter(webapp), true);
		server.setHandler(webapp);
		server.start();
		try {
			base = "http://127.0.0.1:" + connector.getLocalPort() + "/emp/";
			assertTrue(post("searchIndex.do", "srcPath=/trx").contains("Index built"));
			String page = post("search.do", "query=account&startat=0&maxresults=50");
			Matcher hits = Pattern.compile("<li><a href=\"/emp(/trx/\\w+\\.xml)\">").matcher(page);
			StringBuilder found = new StringBuilder();
			while (hits.find()) found.append(hits.group(1)).append(' ');
			assertTrue(page, page.contains("hits: 2"));
			assertEquals(2, found.toString().split(" ").length);
			assertTrue(found.toString(), found.indexOf("/trx/transfer.xml") >= 0 && found.indexOf("/trx/deposit.xml") >= 0);
		} finally {
			server.stop();
		}
	}

	static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) for (File c : children) deleteTree(c);
		f.delete();
	}
}
