/*
 * Parses data-type definition files into EMPDataTypeDef beans with JavaScriptDef children, using a
 * fixed tag-to-class table rather than class attributes. parseTheElement builds each bean itself
 * instead of delegating to the general parser, so parent inheritance and refBean do not apply. It
 * sets attributes and copies a script child's text into the script property. It ignores attributes
 * and document children, recurses into every other child element, and then runs the initialization
 * method.
 */
package com.obmerex.emp.component.xml;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DataTypeParser extends GeneralComponentParser {

	public DataTypeParser() {
		super();
	}

	public String getClassName(Document doc, Node node)
	{
		String beanName = node.getNodeName();
		
		// validateJS, convertorJS and inputJS all build a JavaScriptDef; only the tag name passed
		// on with the child distinguishes them.
		if ("dataType".equals(beanName)) {
			return "com.obmerex.emp.datatype.EMPDataTypeDef";
		}
		else if ("validateJS".equals(beanName)) {
			return "com.obmerex.emp.datatype.JavaScriptDef";
		}
		else if ("convertorJS".equals(beanName)) {
			return "com.obmerex.emp.datatype.JavaScriptDef";
		}
		else if ("inputJS".equals(beanName)) {
			return "com.obmerex.emp.datatype.JavaScriptDef";
		}
		else {
			EMPLog.log(
				EMPConstance.EMP_CORE,
				EMPLog.ERROR,
				0,
				"Unknow Element named [" + beanName +"] in parsing dataType!",
				null);
				
			return null;
		}
	}

	/**
	 * script子节点的文本作为script属性设置到Bean中，attributes及document子节点不做处理。
	 * @see com.obmerex.emp.component.xml.ComponentParser#parseTheElement(org.w3c.dom.Document, org.w3c.dom.Node)
	 */
	public Object parseTheElement(Document doc, Node node) throws Exception {
		String className = getClassName(doc, node);
		if (className == null) {
			EMPLog.log(
				EMPConstance.EMP_COMP_FACTORY,
				EMPLog.ERROR,
				0,
				"Class attribute not set for NodeElement " + node.getNodeName(),
				null);
			return null;
		}
		Object bean = Class.forName(className).newInstance();
		setBeanAttributes(bean, node);										//设置Bean的属性

		NodeList nl = node.getChildNodes();
		String componentName;
		Node snode;
		Object subbean;
		for (int i = 0; i < nl.getLength(); i++) {
			snode = nl.item(i);
			if (snode.getNodeType() == Node.ELEMENT_NODE) {
				if ("script".equals(snode.getNodeName())) {
					// An empty script element sets nothing, so the script property keeps whatever
					// setBeanAttributes gave it.
					if (snode.getChildNodes() != null && snode.getChildNodes().getLength() > 0) {
						// The text content of all child nodes becomes the script property.
						String s = snode.getTextContent();
						if (s != null) {
							setBeanProperty(bean, "script", s, false);
						}
					}
				}
				else if (("attributes".equals(snode.getNodeName())) || ("document".equals(snode.getNodeName())))
				{
				}
				else {
					componentName = getNodeAttributeValue("name", snode); //获取其在上级Bean中的名称(非ID)
					// Recursion goes through this same method, so nested children follow these
					// rules too, and a child whose tag is unknown yields null and is dropped.
					subbean = parseTheElement(doc, snode);
					if (subbean != null) {
						addComponentToBean(bean, subbean, snode.getNodeName(), componentName);
					}
				}
			}
		}

		doInitializeTheBean(bean, node);
		return bean;
	}

	/**
	 * Narrower than the general rule: only init-method is treated as inner here, so class and
	 * implClass are not excluded.
	 */
	protected boolean isInnerAttribute(String attributeName) {
		if (attributeName.equals(EMPConstance.INIT_METHOD))
			return true;
		else
			return false;
	}
}
