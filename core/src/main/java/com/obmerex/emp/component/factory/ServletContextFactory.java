package com.obmerex.emp.component.factory;

import com.obmerex.emp.component.ComponentNotDefinedException;
import com.obmerex.emp.component.xml.ServletContextParser;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.jmx.support.EMPMBeanExportor;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Component factory over a servlet (MVC/access) context file. parseTheContext builds every
 * top-level element and attaches it to a given object (servlet, server or MVC context); an
 * EMPMBeanExportor with the id "mbeanExportor" in the file exports the parsed beans to JMX. Parsed MVC
 * contexts can be shared by name through addContext/getContext.
 */
public class ServletContextFactory extends ComponentFactory {

	private static Map contexts = new HashMap();

	public static synchronized void addContext(String name, Object context) {
		contexts.put(name, context);
	}

	public static synchronized Object getContext(String name) {
		return contexts.get(name);
	}

	public ServletContextFactory() {
		super();
		setComponentParser(new ServletContextParser());
	}

	/**
	 * Parses each element child of the root (classMap skipped) and adds the bean to target through
	 * its set/add method. A top-level bean with an id is cached, so a refBean to it gets the same
	 * instance.
	 */
	public void parseTheContext(Object target) throws Exception {
		if (document == null) {
			throw new EMPException("ServletContextFactory [" + getName() + "] has no document loaded from [" + getFileName() + "]!");
		}
		// an exporter in the file (id "mbeanExportor", as in the MBean file) exports the beans with an id
		if (findElementNode(document, MBEAN_EXPORTOR) != null)
			mbeanExportor = (EMPMBeanExportor) getComponent(MBEAN_EXPORTOR);
		NodeList nodeList = document.getDocumentElement().getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE || "classMap".equals(node.getNodeName())
					|| MBEAN_EXPORTOR.equals(getNodeAttributeValue("id", node)))
				continue;
			Object bean = componentParser.parseTheElement(document, node);
			if (bean == null)
				continue;
			String id = getNodeAttributeValue("id", node);
			if (id != null && !componentCache.containsKey(id) && !"false".equals(getNodeAttributeValue("singleton", node)))
				componentCache.put(id, bean);
			componentParser.addComponentToBean(target, bean, node.getNodeName(), getNodeAttributeValue("name", node));
		}
	}

	/**
	 * Builds the top-level element with the given id from the given document (not cached).
	 */
	public Object getComponent(Document doc, String id) throws Exception {
		Node node = null;
		if (doc != null)
			node = findElementNode(doc, id);
		if (node == null) {
			throw new ComponentNotDefinedException("Component named '" + id + "' not defined in component factory " + getName());
		}
		return componentParser.parseTheElement(doc, node);
	}
}
