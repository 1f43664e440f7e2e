/*
 * Turns a DOM element tree into XML text: serializeDocument writes a declaration naming the given
 * encoding, then appendElement walks the tree depth-first, passing attribute values and text
 * through XMLUtil.translate.
 */
package com.obmerex.emp.util;

import com.obmerex.emp.format.xml.dom.XMLUtil;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DomdocumentSerializer {
	public static String serializeDocument(Element document, String encode) {
		// The encoding string is only written into the declaration and does not change how any
		// characters are emitted.
		StringBuffer buffer = new StringBuffer("<?xml version=\"1.0\" encoding=\"");
		buffer.append(encode);
		buffer.append("\" ?>\n");
		
		appendElement(buffer, document);
		
		return buffer.toString();
	}
	
	public static void appendElement(StringBuffer buffer, Node element) {
		if(element.getNodeType() == Node.ELEMENT_NODE) {
			buffer.append("<");
			buffer.append(element.getNodeName());
			
			NamedNodeMap attrs = element.getAttributes();
			for(int i = 0; i<attrs.getLength(); i++) {
				Node attrNode = attrs.item(i);
				buffer.append(" ");
				buffer.append(attrNode.getNodeName());
				buffer.append("=\"");
				buffer.append(XMLUtil.translate(attrNode.getNodeValue()));
				buffer.append("\"");
			}
			
			NodeList childs = element.getChildNodes();
			// An element with no child nodes, such as a with attribute x="1", is written
			// self-closing as <a x="1"/>.
			if(childs == null || childs.getLength() == 0) {
				buffer.append("/>\n");
			} else {
				buffer.append(">\n");
				for(int i=0;i<childs.getLength(); i++) {
					appendElement(buffer, childs.item(i));
				}
								
				buffer.append("</");
				buffer.append(element.getNodeName());
				buffer.append(">\n");
			}
		} else if(element.getNodeType() == Node.TEXT_NODE) {
			buffer.append(XMLUtil.translate(element.getNodeValue()));
		} else if(element.getNodeType() == Node.COMMENT_NODE) {
			buffer.append("<!-- ");
			// Unlike text and attribute values, comment text is appended without translation.
			buffer.append(element.getNodeValue());
			buffer.append(" -->");
		}
	}
}
