package com.obmerex.emp.component.xml;

import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Loads XML definition files into W3C DOM documents: non-validating, namespace-unaware, with
 * CDATA/text coalesced and comments dropped. Files are opened through FileResourceManager, so a
 * path under a registered ServletContext root is read through that context.
 */
public class XMLDocumentLoader {

	public XMLDocumentLoader() {
	}

	public Document loadXMLDocument(String fileName) throws Exception {
		FileResource resource = FileResourceManager.getFileResource(fileName);
		if (resource == null) {
			throw new FileNotFoundException("XML file name not given!");
		}
		InputStream in = resource.getInputStream();
		try {
			return loadXMLDocument(in);
		} finally {
			in.close();
		}
	}

	public Document loadXMLDocument(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(false);
		factory.setNamespaceAware(false);
		factory.setCoalescing(true);
		factory.setIgnoringComments(true);
		try {
			// Non-validating: a DOCTYPE's external DTD is not fetched.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e) {
		}
		DocumentBuilder builder = factory.newDocumentBuilder();
		return builder.parse(in);
	}
}
