/*
 * Builds service beans and exports each one as an MBean under its id, or under its name when there
 * is no id. A refService node resolves through the flow factory to an already defined service.
 * Other nodes go through the general parser, whose parent lookup this class redirects to service
 * elements. Class resolution adds a "tags.services." setting after the class attributes and class
 * map.
 */
package com.obmerex.emp.component.xml;

import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ServiceParser extends GeneralComponentParser {

	public ServiceParser() {
		super();
	}

	/**
	 * Unlike the other parsers, an unresolvable service class throws EMPException instead of
	 * returning null. An unknown service tag without a parent service element therefore stops parsing.
	 */
	public String getClassName(Document doc, Node node) throws Exception {

		String className = super.getClassName(doc, node);
		if (className != null) {
			return className;
		}

		String beanName = node.getNodeName();
		className = ((EMPFlowComponentFactory) componentFactory).getSettingValue("tags.services." + beanName);
		// Returning null when a parent element exists lets the general parser fall back to the
		// parent's class; without a parent, the exception below is thrown.
		if (className != null) {
			return className;
		} else if (getParentElement(doc, node) != null) {
			return null;
		} else {
			throw new EMPException("Service named [" + beanName + "]'s class attribute not set and can't find in settingfile!");
		}
	}

	/**
     * 处理refService引用的服务，并将生成的Bean以id或name导出为MBean。
     * @see com.obmerex.emp.component.xml.ComponentParser#parseTheElement(org.w3c.dom.Document, org.w3c.dom.Node)
     */
    public Object parseTheElement(Document doc, Node node) throws Exception {
    	Object bean = null;
        String nodeName = node.getNodeName();
        if(EMPConstance.TAG_REF_SVC.equals(nodeName)) {
            String refId = getNodeAttributeValue("refId", node);
            if(refId == null) {
                throw new EMPException("Node " + EMPConstance.TAG_REF_SVC + "'s refId attribute not set!");
            }
            bean = ((EMPFlowComponentFactory) componentFactory).getService(doc, refId);
    	} else {
            bean = super.parseTheElement(doc, node);
        }
		// 关于JMX的一个特殊情况处理
		if(bean == null)return null;
		
		// A null bean is returned before export. The id-then-name lookup reads the attributes of
		// the node being parsed, which for refService is the reference node itself, not the
		// referenced service.
		String name = componentFactory.getNodeAttributeValue("id", node);
		if (name == null) {  //先检查id属性
			name = componentFactory.getNodeAttributeValue("name", node);	//未取到，再检查name属性
		}
		
		if (name != null) {
			componentFactory.exportMBean(bean, name);
		}
		
        return bean;
    }

	protected Node getParentElement(Document doc, Node elementNode) {
		String name = getNodeAttributeValue("parent", elementNode);
		if (name == null) {
			return null;
		}
		Node node;
		node = ((EMPFlowComponentFactory) componentFactory).findServiceElementNode(doc, name);
		return node;
	}

}
