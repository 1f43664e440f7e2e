package com.obmerex.emp.search.lucene;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The searchable text of a transaction XML file: title and summary from the first label and desc
 * attributes, content from all attribute values and texts, url relative to the web root (the
 * folder holding WEB-INF). No getter returns null.
 */
public class EMPTrxIndexContent {

	private static final int SUMMARY_LENGTH = 200;

	private String url;

	private String title;

	private String summary;

	private String content;

	public EMPTrxIndexContent(String path) throws Exception {
		File file = new File(path);
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		StringBuffer text = new StringBuffer();
		collect(root, text);
		content = text.toString().trim();
		if (title == null)
			title = file.getName();
		if (summary == null)
			summary = content.length() > SUMMARY_LENGTH ? content.substring(0, SUMMARY_LENGTH) : content;
		File webRoot = file.getAbsoluteFile().getParentFile();
		while (webRoot != null && !new File(webRoot, "WEB-INF").isDirectory())
			webRoot = webRoot.getParentFile();
		url = webRoot == null ? file.getPath().replace('\\', '/') : relativeUrl(file, webRoot);
	}

	private void collect(Node node, StringBuffer text) {
		if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
			text.append(node.getNodeValue().trim()).append(' ');
			return;
		}
		NamedNodeMap attrs = node.getAttributes();
		if (attrs != null) {
			for (int i = 0; i < attrs.getLength(); i++)
				text.append(attrs.item(i).getNodeValue()).append(' ');
			Element element = (Element) node;
			if (title == null && element.hasAttribute("label"))
				title = element.getAttribute("label");
			if (summary == null && element.hasAttribute("desc"))
				summary = element.getAttribute("desc");
		}
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
			collect(child, text);
	}

	/** The path of file from root, as an url path starting with '/'. */
	static String relativeUrl(File file, File root) {
		String path = file.getAbsolutePath().replace('\\', '/');
		String rootPath = root.getAbsolutePath().replace('\\', '/');
		if (!rootPath.endsWith("/"))
			rootPath = rootPath + "/";
		return path.startsWith(rootPath) ? path.substring(rootPath.length() - 1) : path;
	}

	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}

	public String getSummary() {
		return summary;
	}

	public String getContent() {
		return content;
	}
}
