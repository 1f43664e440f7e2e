/*
 * The default XML-to-bean builder that the other parsers extend. parseTheElement resolves refBean
 * to an existing component; otherwise it picks a class and instantiates it reflectively. It
 * applies the parent node's attributes and children first and the node's own afterwards, then
 * calls an initialization method. getClassName, getParentElement and isInnerAttribute are the
 * hooks subclasses override. Because parseTheElement calls itself for each child element, those
 * overrides also apply to nested nodes.
 */
package com.obmerex.emp.component.xml;

import com.obmerex.emp.component.factory.ComponentFactory;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;

import java.lang.reflect.Method;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GeneralComponentParser extends ComponentParser {
	/**
	 * The initialization method name used when the node has no init-method attribute.
	 */
	static final String INIT_METHOD_NAME = "initialize";

	public GeneralComponentParser() {
		super();
	}

	/**
	 * Construct with factory.
	 * @param factory ComponentFactory
	 */
	public GeneralComponentParser(ComponentFactory factory) {
		super(factory);
	}

	/**
	 * 解析节点生成Bean，支持refBean引用及parent节点的继承，classMap子节点不做处理。
	 */
	public Object parseTheElement(Document doc, Node node) throws Exception {
		String beanName = node.getNodeName();

		if ("refBean".equals(beanName)) {
			String id = getNodeAttributeValue("id", node);
			return componentFactory.getComponent(id);
		}

		Node parentnode = getParentElement(doc, node);

		String className = getClassName(doc, node);
		// A node without its own class takes its parent's class; for example, parent="base", where
		// base has a class attribute, gives this node base's class.
		if (className == null && parentnode != null) {
			className = getClassName(doc, parentnode);
		}
		if (className == null) {
			EMPLog.log(
				EMPConstance.EMP_COMP_FACTORY,
				EMPLog.ERROR,
				0,
				"Class attribute not set for NodeElement " + node.getNodeName(),
				null);
			return null;
		}
		Object bean = null;
		// Any instantiation failure, including errors thrown while loading the class, is logged
		// and returned as null, leaving the caller to decide whether to skip the node.
		try {
			bean = Class.forName(className).newInstance();
		}
		catch(Exception e){
			EMPLog.log(
				EMPConstance.EMP_COMP_FACTORY,
				EMPLog.ERROR,
				0,
				"Exception while instance node ["+node.getNodeName()+"] className=" +className,
				e);
			return null;
		}catch(Throwable te){
			EMPLog.log(
				EMPConstance.EMP_COMP_FACTORY,
				EMPLog.ERROR,
				0,
				"Exception while instance node ["+node.getNodeName()+"] className=" +className,
				te);
			return null;			
		}

		if (parentnode != null) {
			setBeanAttributes(bean, parentnode);
			NodeList nl = parentnode.getChildNodes();
			String componentName;
			Node snode;
			Object subbean;
			for (int i = 0; i < nl.getLength(); i++) {
				snode = nl.item(i);
				// 当父节点间的子节点中有classMap节点的解析(不做处理,只是用作提取映射class)
				if("classMap".equals(snode.getNodeName())){
					continue;
				}
				if (snode.getNodeType() == Node.ELEMENT_NODE) {
					// Children of the parent node are added before the node's own children, so the
					// bean receives both sets.
					subbean = parseTheElement(doc, snode);
					componentName = getNodeAttributeValue("name", snode);
					if (subbean != null) {
						addComponentToBean(bean, subbean, snode.getNodeName(), componentName);
					}
				}
			}
		}

		setBeanAttributes(bean, node); //设置Bean的属性
		NodeList nl = node.getChildNodes();
		String componentName;
		Node snode;
		Object subbean;
		for (int i = 0; i < nl.getLength(); i++) {
			snode = nl.item(i);
			// 当节点间的子节点中有classMap节点的解析(不做处理,只是用作提取映射class)
			if("classMap".equals(snode.getNodeName())){
				continue;
			}
			if (snode.getNodeType() == Node.ELEMENT_NODE) {
				componentName = getNodeAttributeValue("name", snode);
				subbean = parseTheElement(doc, snode);
				if (subbean != null) {
					addComponentToBean(bean, subbean, snode.getNodeName(), componentName);
				}
			}
		}

		doInitializeTheBean(bean, node);
		return bean;
	}

	protected Node getParentElement(Document doc, Node elementNode) {
		String name = getNodeAttributeValue("parent", elementNode);
		if (name == null) {
			return null;
		}
		Node node;
		node = componentFactory.findElementNode(doc, name);
		return node;
	}
	
	/**
	 * 调用Bean的初始化方法
	 * @param bean
	 * @param node
	 */
	protected void doInitializeTheBean(Object bean, Node node) throws Exception {
		Node methodNode = null;
		String methodName = null;
		// Any failure reading the attribute, such as a node without that attribute, leaves
		// methodName null and falls back to the default.
		try {
			methodNode = node.getAttributes().getNamedItem(EMPConstance.INIT_METHOD);
			methodName = methodNode.getNodeValue();
		}
		catch (Exception e) {
		}
		if (methodName == null) {
			methodName = INIT_METHOD_NAME;
		}

		try {
			// Tries the method with one String parameter first, passing the factory's name, then a
			// no-argument version; if neither exists nothing is called, while exceptions thrown by
			// the method itself propagate.
			Class[] paramTypes = 
			{
				String.class};
			Method method = bean.getClass().getMethod(methodName, paramTypes);
			
			String beanName = componentFactory.getName();
			method.invoke(bean, beanName);
		}
		catch (NoSuchMethodException nsme) {
			try{
				Method method = bean.getClass().getMethod(methodName, null);
				method.invoke(bean, null);
			}catch (NoSuchMethodException nsme0) {
			}
		}
	}

	/**
	 * 是否不作为Bean的属性设置进去的属性。
	 * "implClass"、"class"和"init-method"是共有的特殊属性，不需要设置
	 * 到生成的Bean中。
	 */
	protected boolean isInnerAttribute(String attributeName) {
		if (attributeName.equals(EMPConstance.ATTR_CLASS)
			|| attributeName.equals(EMPConstance.ATTR_IMPL_CLASS)) {
			return true;
		}
		else if (attributeName.equals(EMPConstance.INIT_METHOD)){ 	
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * The order is class attribute, then implClass, then the class map; with no document the map
	 * is not consulted and null is returned.
	 */
	public String getClassName(Document doc, Node node) throws Exception {
		String className =
			componentFactory.getNodeAttributeValue(EMPConstance.ATTR_CLASS, node);
		if (className == null) {
			className =
				componentFactory.getNodeAttributeValue(EMPConstance.ATTR_IMPL_CLASS, node);
		}
		if (className != null) {
			return className;
		}
		else if (doc == null) {
			return null;
		} else {
			return componentFactory.getMapedClassName(doc, node);
		}
	}
}
