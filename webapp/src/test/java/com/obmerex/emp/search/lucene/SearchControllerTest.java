/*
 * Checks the webapp's search actions through WebappServer. The test writes three small flow files
 * into the running copy of the webapp and indexes that folder with searchIndex.do. It then
 * searches with search.do for a word that occurs in two of the descriptions. The hit links are
 * read out of the result page with a regex.
 */
package com.obmerex.emp.search.lucene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.obmerex.emp.web.WebappServer;

/**
 * The search actions of the webapp (searchIndex.do, search.do) in the embedded Jetty, over a
 * folder of three transaction files put into the webapp.
 */
public class SearchControllerTest {

	/**
	 * One HTTP client per test instance; it keeps the last status and body.
	 */
	private final WebappServer server = new WebappServer();

	private String post(String uri, String form) throws Exception {
		return server.http("POST", uri, "application/x-www-form-urlencoded", form);
	}

	/**
	 * Writes a one-flow file named after the id. The desc text is where "account" appears for
	 * transfer and deposit but not for balance.
	 */
	static void trx(Path dir, String id, String desc) throws Exception {
		Files.write(dir.resolve(id + ".xml"), ("<flows><EMPBusinessLogic id=\"" + id + "\" label=\"" + id + "\" desc=\"" + desc
				+ "\"><operation id=\"" + id + "Op\"/></EMPBusinessLogic></flows>").getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void indexesAFolderAndFindsTheTransactionsHoldingAWord() throws Exception {
		// base() starts Jetty and copies the webapp into ROOT, so it must run before files are
		// written under ROOT.
		WebappServer.base();
		// the indexer appends to an index that exists: start without one
		deleteTree(WebappServer.ROOT.resolve("WEB-INF/searchIndex").toFile());
		// Placed inside the running copy, so the files are reachable under /emp/trx/.
		Path trx = Files.createDirectories(WebappServer.ROOT.resolve("trx"));
		trx(trx, "transfer", "Transfer from one account to another");
		trx(trx, "deposit", "Deposit to an account");
		trx(trx, "balance", "Balance query");

		assertTrue(post("searchIndex.do", "srcPath=/trx").contains("Index built"));
		String page = post("search.do", "query=account&startat=0&maxresults=50");
		// Captures the path after /emp of each hit link, such as /trx/deposit.xml.
		Matcher hits = Pattern.compile("<li><a href=\"/emp(/trx/\\w+\\.xml)\">").matcher(page);
		StringBuilder found = new StringBuilder();
		while (hits.find()) found.append(hits.group(1)).append(' ');
		assertTrue(page, page.contains("hits: 2"));
		// Two paths separated by spaces split into 2 parts; with no hits the split would still
		// give 1 empty part, so this check alone does not prove hits exist.
		assertEquals(2, found.toString().split(" ").length);
		assertTrue(found.toString(), found.indexOf("/trx/transfer.xml") >= 0 && found.indexOf("/trx/deposit.xml") >= 0);
	}

	/**
	 * Deletes depth-first: listFiles is null for a plain file or a missing path, so the recursion
	 * stops there. Results of delete are ignored.
	 */
	static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) for (File c : children) deleteTree(c);
		f.delete();
	}
}
