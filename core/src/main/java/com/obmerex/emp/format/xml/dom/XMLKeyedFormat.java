/*
 * Converts a named inner keyed collection to and from an XML element by handing each member to an
 * ordered list of child XMLFormat objects. formatContent looks the inner collection up by
 * dataName, joins the children's output and wraps it in tagName unless noTag is set.
 * unformatContent finds the tag and lets each child read from its child nodes. The InsideIColl
 * variants receive the inner collection directly and skip the lookup and existence check. Empty
 * and existence rules resolve this format's own checkEmpty/checkExist against the package-level
 * values in the shared XMLConfig.
 */
package com.obmerex.emp.format.xml.dom;

import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.DataElement;
import com.obmerex.emp.data.InvalidArgumentException;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.data.ObjectNotFoundException;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLKeyedFormat extends XMLAbstractFormat {

	//noTag属性决定本标签是否输出
	private boolean noTag = false;

	//保存包含的XML单项格式化器
	private List xmlFormats = new ArrayList();
	
	/**
	 * Check codes resolve to one of these: CHECK_NOT_SET means content is present, CHECK_EMPTY
	 * writes an empty tag pair, CHECK_IGNORE writes nothing, CHECK_EMPTY_ELEMENT_TAG writes a
	 * self-closing tag, and CHECK_THROW_EXCEPTION rejects the input.
	 */
	public String formatContent(XMLConfig config, String tagName, String dataName, String tagNamePath, KeyedCollection kColl) throws EMPException	{
		int check = XMLConfig.CHECK_NOT_SET;
		String value = null;
		DataElement element = kColl.getDataElement(dataName);
		// instanceof is false for null, so a missing element also takes the else branch.
		if (element instanceof KeyedCollection && element != null) {
			KeyedCollection innerKColl = (KeyedCollection) element;
			// This path stays on the config's shared stack while the children run and is popped
			// once they have all returned.
			config.tagNamePath.push(tagNamePath);
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < xmlFormats.size(); i++) {
				XMLFormat xmlFormat = (XMLFormat) xmlFormats.get(i);
				sb.append(xmlFormat.format(config, innerKColl));
			}
			
			value = sb.toString();
			config.tagNamePath.pop();

			// The format's own setting wins. CHECK_NULL or CHECK_NOT_SET defers to the package
			// setting, and if that is also one of them an empty pair is written.
			if ("".equals(value)) {
				check = checkEmpty;
				if (check == XMLConfig.CHECK_NULL || check == XMLConfig.CHECK_NOT_SET) {
					check = config.checkEmpty;
				}
				if (check == XMLConfig.CHECK_NULL || check == XMLConfig.CHECK_NOT_SET) {
					check = XMLConfig.CHECK_EMPTY;
				}
				// Example: own checkEmpty CHECK_NOT_SET and package CHECK_IGNORE resolve to
				// CHECK_IGNORE, so with a tag the result is "" and nothing is written.
				if (check == XMLConfig.CHECK_THROW_EXCEPTION) {
					String message = "KeyedCollection ["+dataName+"] should not be empty!";
					throw new InvalidArgumentException(message);
				}
			}
			
		} else {
			// The element is missing or is not a KeyedCollection. A resolved CHECK_THROW_EXCEPTION,
			// CHECK_NULL or CHECK_NOT_SET raises ObjectNotFoundException.
			check = checkExist;
			if (check == XMLConfig.CHECK_NULL || check == XMLConfig.CHECK_NOT_SET) {
				check = config.checkExist;
			}
			// Past this check, value is still null, but only CHECK_NOT_SET (which threw here)
			// would use it in the switches below.
			if (check == XMLConfig.CHECK_NULL || check == XMLConfig.CHECK_NOT_SET || check == XMLConfig.CHECK_THROW_EXCEPTION) {
				String message = "KeyedCollection ["+dataName+"] not exist!";
				throw new ObjectNotFoundException(message);
			}
		}
		
		String content = null;
		if (!noTag) {
			// A code that matches no case leaves content null, and null is returned.
			switch (check) {
			case XMLConfig.CHECK_THROW_EXCEPTION:
				break;
			case XMLConfig.CHECK_EMPTY:
				content = "<" + tagName + "></" + tagName + ">";
				break;
			// Reached only with non-empty content, since check was never changed; e.g. tag "user"
			// and child output "<id>7</id>" give "<user><id>7</id></user>".
			case XMLConfig.CHECK_NOT_SET:
				content = "<" + tagName + ">" + value + "</" + tagName + ">";
				break;
			case XMLConfig.CHECK_IGNORE:
				content = "";
				break;
			case XMLConfig.CHECK_EMPTY_ELEMENT_TAG:
				content = "<"+tagName+" />";
				break;
			}
		} else {
			switch (check) {
			case XMLConfig.CHECK_THROW_EXCEPTION:
				break;
			case XMLConfig.CHECK_EMPTY:
			case XMLConfig.CHECK_IGNORE:
			case XMLConfig.CHECK_EMPTY_ELEMENT_TAG:
				content = "";
				break;
			case XMLConfig.CHECK_NOT_SET:
				content = value;
				break;
			}
		}
		
		return content;
	}

	/**
	 * Unlike formatContent, this pushes nothing onto tagNamePath, and dataName is used only in the
	 * error message.
	 */
	public String formatContentInsideIColl(XMLConfig config, String tagName, String dataName, String tagNamePath, KeyedCollection innerKColl) throws EMPException	{
		int check = XMLConfig.CHECK_NOT_SET;
		String value = null;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < xmlFormats.size(); i++) {
			XMLFormat xmlFormat = (XMLFormat) xmlFormats.get(i);
			sb.append(xmlFormat.format(config, innerKColl));
		}
		
		value = sb.toString();

		if ("".equals(value)) {
			check = checkEmpty;
			if (check == XMLConfig.CHECK_NULL || check == XMLConfig.CHECK_NOT_SET) {
				check = config.checkEmpty;
			}
			if (check == XMLConfig.CHECK_NULL || check == XMLConfig.CHECK_NOT_SET) {
				check = XMLConfig.CHECK_EMPTY;
			}
			if (check == XMLConfig.CHECK_THROW_EXCEPTION) {
				String message = "KeyedCollection ["+dataName+"] should not be empty!";
				throw new InvalidArgumentException(message);
			}
		}
			
		String content = null;
		if (!noTag) {
			switch (check) {
			case XMLConfig.CHECK_THROW_EXCEPTION:
				break;
			case XMLConfig.CHECK_EMPTY:
				content = "<" + tagName + "></" + tagName + ">";
				break;
			case XMLConfig.CHECK_NOT_SET:
				content = "<" + tagName + ">" + value + "</" + tagName + ">";
				break;
			case XMLConfig.CHECK_IGNORE:
				content = "";
				break;
			case XMLConfig.CHECK_EMPTY_ELEMENT_TAG:
				content = "<"+tagName+" />";
				break;
			}
		} else {
			switch (check) {
			case XMLConfig.CHECK_THROW_EXCEPTION:
				break;
			case XMLConfig.CHECK_EMPTY:
			case XMLConfig.CHECK_IGNORE:
			case XMLConfig.CHECK_EMPTY_ELEMENT_TAG:
				content = "";
				break;
			case XMLConfig.CHECK_NOT_SET:
				content = value;
				break;
			}
		}
		
		return content;
	}
	
	public void unformatContent(XMLConfig config, NodeList nodes,
			String tagName, String dataName, String tagNamePath,
			KeyedCollection kColl) throws EMPException {
		int check = XMLConfig.CHECK_NOT_SET;
		NodeList children = null;
		if (!noTag) {
			// Finds the child element named tagName among the given nodes, passing along the
			// package's repeat-tag policy.
			Node node = XMLUtil.findElementNode(nodes, tagName, config.repeatTagNames);
			if ((node == null)) {
				// Here only CHECK_NOT_SET defers to the package setting. Any value but CHECK_IGNORE
				// makes a missing tag an error, and CHECK_IGNORE skips it silently.
				check = checkExist;
				if (check == XMLConfig.CHECK_NOT_SET) {
					check = config.checkExist;
				}
				if (check != XMLConfig.CHECK_IGNORE) {
					String message = "XML Tag ["+tagNamePath+"] not found!";
					throw new ObjectNotFoundException(message);
				}
				return;
			}
			children = node.getChildNodes();
		} else {
			// With noTag, the members sit directly among the parent's nodes.
			children = nodes;
		}

		DataElement element = kColl.getDataElement(dataName,
				KeyedCollection.class);
		// Child formats write the parsed values into this inner collection, not into kColl.
		KeyedCollection innerKColl = (KeyedCollection) element;
		// getChildNodes returns a list even when it is empty, so children is null only if null
		// nodes were passed in noTag mode.
		if (children != null) {
			config.tagNamePath.push(tagNamePath);
			for (int i = 0; i < xmlFormats.size(); i++) {
				XMLFormat xmlFormat = (XMLFormat) xmlFormats.get(i);
				xmlFormat.unformat(config, children, innerKColl);
			}
			config.tagNamePath.pop();
		}
	}
	
	public void unformatContentInsideIColl(XMLConfig config, NodeList children, String tagName, String dataName, String tagNamePath, KeyedCollection innerKColl) throws EMPException {
		
		// The path is pushed and popped even when children is null.
		config.tagNamePath.push(tagNamePath);
		if (children != null) {
			for (int i = 0; i < xmlFormats.size(); i++) {
				XMLFormat xmlFormat = (XMLFormat) xmlFormats.get(i);
				xmlFormat.unformat(config, children, innerKColl);
			}
		}
		config.tagNamePath.pop();
	}

	public boolean isNoTag() {
		return noTag;
	}

	public void setNoTag(boolean noTag) {
		this.noTag = noTag;
	}
	
	public void addXMLFormat(XMLFormat xmlFormat) {
		xmlFormats.add(xmlFormat);
	}

	/**
	 * Getter method for xmlFormats.size()
	 */
	public int getSize() {
		return xmlFormats.size();
	}

	public String toString() {
		return toString(0);
	}

	/**
	 * Example: toString(2) gives two tabs and then <xmlFullTag tagName="..." dataName="..."/>
	 * filled from the inherited tagName and dataName.
	 */
	public String toString(int tabCount) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < tabCount; i++) {
			buf.append("\t");
		}
		buf.append("<xmlFullTag tagName=\"").append(tagName);
		buf.append("\" dataName=\"").append(dataName).append("\"/>");
		return buf.toString();
	}

}
