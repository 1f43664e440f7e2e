/*
 * Helpers for DOM formatting: escaping text for XML, finding a child element by name, and parsing
 * a string into a Document. There are three ways to find an element: the first with the name, the
 * first not yet taken, or the n-th. In the taken mode, findElementNode marks each node it returns
 * with DOM user data. Repeated calls over the same node list therefore hand out same-named
 * siblings in document order, and the marks stay on the nodes for as long as the document lives.
 */
package com.obmerex.emp.format.xml.dom;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * DOM格式化用的工具方法
 */
public class XMLUtil {

	/**
	 * 已被取用的节点的标记(repeatTagNames时同名标签依次取用)
	 */
	private static final String USED = "com.obmerex.emp.format.xml.dom.used";

	/**
	 * XML转义；null仍为null
	 */
	public static String translate(String str) {
		if (str == null)
			return null;
		StringBuffer sb = new StringBuffer(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			// Each of the five markup characters is replaced by its entity, and every other
			// character is copied as is; for example a<b & 'c' becomes a&lt;b &amp; &apos;c&apos;.
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 第一个名为tagName的元素；repeatTagNames时取第一个尚未取用过的，并记为已取用
	 */
	public static Node findElementNode(NodeList nodes, String tagName, boolean repeatTagNames) {
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (isElementNode(node) && tagName.equals(node.getNodeName())) {
				if (!repeatTagNames)
					return node;
				// A node marked by an earlier call is skipped. Once every same-named element is
				// marked, null is returned, as if the tag were absent.
				if (node.getUserData(USED) == null) {
					node.setUserData(USED, Boolean.TRUE, null);
					return node;
				}
			}
		}
		return null;
	}

	/**
	 * 名为tagName的第index个(从0起)元素
	 */
	public static Node findElementNodeByCount(NodeList nodes, String tagName, int index) {
		int count = 0;
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (isElementNode(node) && tagName.equals(node.getNodeName())) {
				// Only elements with a matching name are counted. For the children <a/><b/><a/>
				// and index 1, the second <a> is returned, and any index past the last match gives
				// null.
				if (count == index)
					return node;
				count++;
			}
		}
		return null;
	}

	public static boolean isElementNode(Node node) {
		// A null node gives false rather than an exception.
		return node != null && node.getNodeType() == Node.ELEMENT_NODE;
	}

	public static Document loadXMLDocument(String xmlText) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// External general and parameter entities, external DTD loading and XInclude are turned
		// off, so only the given text is parsed. setFeature throws ParserConfigurationException if
		// the factory does not support a feature, and that error reaches the caller.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setXIncludeAware(false);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xmlText)));
	}
}
