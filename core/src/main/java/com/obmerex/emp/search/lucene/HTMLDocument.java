package com.obmerex.emp.search.lucene;

import java.io.File;

import org.apache.lucene.demo.html.HTMLParser;
import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * Makes the Lucene Document of an HTML (or other text) file under the web root.
 */
public class HTMLDocument {

	private HTMLDocument() {}

	/**
	 * Fields: "path", "url" (relative to rootPath), "modified", "type" (html), "title", "summary"
	 * and "contents" (tokenized, not stored), as for transaction documents.
	 */
	public static Document Document(File f, String rootPath) throws Exception {
		Document doc = new Document();
		doc.add(new Field("path", f.getPath(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("url", EMPTrxIndexContent.relativeUrl(f, new File(rootPath)), Field.Store.YES, Field.Index.NO));
		doc.add(new Field("modified", DateTools.timeToString(f.lastModified(), DateTools.Resolution.MINUTE),
				Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("type", "html", Field.Store.YES, Field.Index.NO));

		HTMLParser parser = new HTMLParser(f);
		// the contents reader is read when the document is added, after title and summary
		doc.add(new Field("contents", parser.getReader()));
		doc.add(new Field("summary", parser.getSummary(), Field.Store.YES, Field.Index.NO));
		doc.add(new Field("title", parser.getTitle(), Field.Store.YES, Field.Index.TOKENIZED));
		return doc;
	}
}
