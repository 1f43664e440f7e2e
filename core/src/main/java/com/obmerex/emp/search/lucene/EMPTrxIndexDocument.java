package com.obmerex.emp.search.lucene;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * A utility for making Lucene Documents from a File.
 */

public class EMPTrxIndexDocument {

    /**
     * Static helper only, never instantiated.
     */
    private EMPTrxIndexDocument() {}

    /**
     * Builds the index document for a transaction XML file. "path" and "modified" are matched as
     * exact terms. "url", "type" and "summary" are stored but not searchable. "title" and
     * "contents" are tokenized. "contents" is not stored, so results cannot show the full text.
     */
    public static Document Document(File f)
    throws java.io.FileNotFoundException, Exception
    {
    // make a new, empty document
    Document doc = new Document();
    // Every text field below except "path" and "modified" is read from this object.
    EMPTrxIndexContent content = new EMPTrxIndexContent(f.getPath());

    // Add the path of the file as a field named "path", stored and indexed
    // without tokenizing.
    doc.add(new Field("path", f.getPath(), Field.Store.YES, Field.Index.UN_TOKENIZED));
    
    // Add the last modified date of the file a field named "modified".  Use a
    // Keyword field, so that it's searchable, but so that no attempt is made
    // to tokenize the field into words.
    doc.add(new Field("modified",
          DateTools.timeToString(f.lastModified(), DateTools.Resolution.MINUTE),
          Field.Store.YES, Field.Index.UN_TOKENIZED));
    
    // get the url 
    doc.add(new Field("url", content.getUrl(),
        Field.Store.YES, Field.Index.NO));
    
    //get the document type
    doc.add(new Field("type", "trx",
        Field.Store.YES, Field.Index.NO));
    
    // Add the summary as a stored field that is not indexed, so it can be
    // shown with the search results.
    doc.add(new Field("summary", content.getSummary(),
        Field.Store.YES, Field.Index.NO));
    
    // get the title
    doc.add(new Field("title", content.getTitle(),
        Field.Store.YES, Field.Index.TOKENIZED));

    // Add the contents of the file to a field named "contents".  Specify a Reader,
    // so that the text of the file is tokenized and indexed, but not stored.
    doc.add(new Field("contents", new StringReader(content.getContent())));
   
    return doc;
}

}
