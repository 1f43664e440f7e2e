/*
 * Builds Context objects from XML: every element except refBean becomes an instance of the Context
 * class, whatever its tag. Its attributes are copied, then its element children are handled in
 * document order. Children with the tag EMPConstance.TAG_REF_SVC become services added under their
 * alias. Children with EMPConstance.TAG_REF_DATA become the context's KeyedCollection. Other
 * children are parsed recursively and attached with addComponentToBean. Both reference tags
 * require the factory to be an EMPFlowComponentFactory, because of the casts.
 */
package com.obmerex.emp.component.xml;

import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.log.EMPLog;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ContextParser extends GeneralComponentParser {

	/**
	 * The node and document are not used to pick the class; every element maps to the same Context
	 * class.
	 */
	public String getClassName(Document document , Node node) {
		node.getNodeName();
		return "com.obmerex.emp.core.Context";
	}
	public Object parseTheElement(Document document , Node elementNode) throws Exception {
		
		// A refBean element is resolved through the factory by its id, using the factory's cache.
		// Its attributes and children are not processed.
		if("refBean".equals( elementNode.getNodeName() )) {
			String beanId = this.getNodeAttributeValue("id", elementNode);
			return componentFactory.getComponent(beanId);
		}
		
		String className = getClassName(document, elementNode);
		if(className == null) {
			EMPLog.log(EMPConstance.EMP_COMP_FACTORY,EMPLog.ERROR,0,"Class attribute not set for NodeElement "+elementNode.getNodeName(),null);
			return null;
		}
		
		// The class needs a public no-argument constructor.
		Object bean = Class.forName(className).newInstance();
		this.setBeanAttributes(bean, elementNode);
		
		NodeList nodeList = elementNode.getChildNodes();
		for(int i=0;i<nodeList.getLength();i++){
			Node aNode = nodeList.item(i);
			if(aNode.getNodeType() == Node.ELEMENT_NODE) {
				
				String nodeName = aNode.getNodeName();
				String nameAttr = this.getNodeAttributeValue("name", aNode);
				
				if(EMPConstance.TAG_REF_SVC.equals( nodeName ) ) {
					// service referenced by refId
					Object service = ((EMPFlowComponentFactory)componentFactory).getService( document , this.getNodeAttributeValue("refId", aNode ) );
					String alias = this.getNodeAttributeValue("alias", aNode );
					((Context)bean).addService(alias, service);
				} else if(EMPConstance.TAG_REF_DATA.equals( nodeName ) ) {
					// data collection referenced by refId
					KeyedCollection kColl = (KeyedCollection) ((EMPFlowComponentFactory)componentFactory).getDataElement( document , this.getNodeAttributeValue("refId", aNode ) );
					((Context)bean).setDataElement(kColl);
				} else {
					// The child is itself built as a Context by this parser and then attached
					// using its tag and name attribute to pick the set/add method.
					Object subBean = this.parseTheElement(document, aNode);
					this.addComponentToBean(bean, subBean,nodeName,nameAttr);
				}
				
			}
		}
		return bean;
	}
}
