/*
 * Builds a throwaway web root holding three transaction XML files and one help page, indexes them
 * into WEB-INF/searchIndex with ChineseAnalyzer, then queries the index as a reader would. The
 * test expects "account" to match the two transactions that use it as an element id and the page
 * that uses it in its body, but not the balance query. It also expects the transfer document to be
 * found through one Chinese character of its label in the title field, and to have stored fields
 * for summary and type.
 */
package com.obmerex.emp.search.lucene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.analysis.cn.ChineseAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Transaction files and a page under a web root indexed and searched with the ChineseAnalyzer, as
 * SearchIndexController and SearchController do.
 */
public class TrxIndexTest {

	@Rule
	public TemporaryFolder webRoot = new TemporaryFolder();

	/**
	 * Writes the text as UTF-8 to a path relative to the temporary root, creating missing parent
	 * folders first, and returns the file so it can be indexed.
	 */
	File write(String path, String text) throws Exception {
		File f = new File(webRoot.getRoot(), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	@Test
	public void aWordOfTwoTransactionsFindsThemBoth() throws Exception {
		// Creates the parent of the index folder that the writer is given below.
		new File(webRoot.getRoot(), "WEB-INF").mkdir();
		File[] files = {
			write("trx/transfer.xml", "<flows><EMPBusinessLogic id=\"transfer\" label=\"转账\" desc=\"Transfer between accounts\"><operation id=\"account\"/></EMPBusinessLogic></flows>"),
			write("trx/deposit.xml", "<flows><EMPBusinessLogic id=\"deposit\" label=\"Deposit\"><field id=\"account\">savings</field></EMPBusinessLogic></flows>"),
			write("trx/query.xml", "<flows><EMPBusinessLogic id=\"query\" label=\"Balance query\"/></flows>"),
			write("help/index.html", "<html><head><title>Help</title></head><body>Open an account here</body></html>") };
		File indexDir = new File(webRoot.getRoot(), "WEB-INF/searchIndex");
		// The boolean true makes Lucene create a new index in that folder, replacing any index
		// already there.
		IndexWriter writer = new IndexWriter(indexDir, new ChineseAnalyzer(), true);
		// The first three files are transactions; the fourth goes through HTMLDocument with the
		// web root path, and the expected url "/help/index.html" shows it is stored relative to
		// that root.
		for (int i = 0; i < 3; i++)
			writer.addDocument(EMPTrxIndexDocument.Document(files[i]));
		writer.addDocument(HTMLDocument.Document(files[3], webRoot.getRoot().getPath()));
		writer.optimize();
		// The writer is closed before the searcher opens, so the added documents are written and
		// visible to it.
		writer.close();

		IndexSearcher searcher = new IndexSearcher(indexDir.getPath());
		// The query is parsed with the same analyzer that was used at index time.
		Hits hits = searcher.search(new QueryParser("contents", new ChineseAnalyzer()).parse("account"));
		Set<String> found = new HashSet<String>();
		for (int i = 0; i < hits.length(); i++)
			found.add(hits.doc(i).get("url"));
		// Exactly three hits means query.xml, which never mentions the word, must not match.
		assertEquals(3, hits.length());
		assertTrue(found.contains("/trx/transfer.xml") && found.contains("/trx/deposit.xml") && found.contains("/help/index.html"));
		// ChineseAnalyzer splits Chinese text into single characters, so one character of the
		// label is enough to match the title; doc(0) is the best hit.
		Document transfer = searcher.search(new QueryParser("title", new ChineseAnalyzer()).parse("转")).doc(0);
		assertEquals("Transfer between accounts", transfer.get("summary"));
		assertEquals("trx", transfer.get("type"));
		searcher.close();
	}
}
