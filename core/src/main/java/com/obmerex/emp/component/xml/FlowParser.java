/*
 * Builds flow and operation beans and wires them to services, formats, shared flows and business
 * logic. parseTheElement resolves a refService node straight to a service from the factory.
 * Otherwise it instantiates the resolved class, sets attributes and walks child elements:
 * refFormat children become named format elements, and other children are parsed recursively. A
 * child that parses to null aborts the parse with EMPException. After initialization the bean is
 * linked to a shared flow looked up by id.
 */
package com.obmerex.emp.component.xml;

import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.flow.EMPBusinessLogic;
import com.obmerex.emp.flow.EMPCommonFlowCaller;
import com.obmerex.emp.flow.EMPFlow;
import com.obmerex.emp.flow.Operation;
import com.obmerex.emp.format.FormatElement;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.processor.EMPBusinessLogicCaller;
import com.obmerex.emp.util.EMPUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FlowParser extends GeneralComponentParser {

	public FlowParser() {
		super();
	}

	/**
	 * Precedence is class attribute, implClass, class map, then a setting; for example, a tag
	 * "callX" without attributes is looked up as "tags.operations.callX".
	 */
	public String getClassName(Document doc, Node node) throws Exception {
		String beanName = node.getNodeName();
		
		String className = super.getClassName(doc, node);
		if (className != null) {
			return className;
		}
		className = ((EMPFlowComponentFactory)componentFactory).
										getSettingValue("tags.operations."+beanName);
		if (className != null) {
			return className;
		}
		else {
			EMPLog.log(
				EMPConstance.EMP_CORE,
				EMPLog.ERROR,
				0,
				"Unknow Element named [" + beanName +"] in parsing Flow!",
				null);
				
			return null;
		}
	}

    /* (non-Javadoc)
     * @see com.obmerex.emp.component.xml.ComponentParser#parseTheElement(org.w3c.dom.Document, org.w3c.dom.Node)
     */
    public Object parseTheElement(Document doc, Node node) throws Exception {
		//处理引用的服务
		if (EMPConstance.TAG_REF_SVC.equals(node.getNodeName())){
			//raise Exception
			String refId = getNodeAttributeValue("refId", node);
			// A refService without refId is an error rather than a null lookup.
			if(refId == null){
				throw new EMPException("Node "+EMPConstance.TAG_REF_SVC+"'s refId attribute not set!");
			}
			return ((EMPFlowComponentFactory)componentFactory).getService(doc, refId);
		}
		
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
				String nodeName = snode.getNodeName();
				componentName = getNodeAttributeValue("name", snode); //获取其在上级EMPFlow中的名称(非ID)
				// refFormat children are resolved from the format definitions by refId and
				// attached under their name attribute; the cast requires the bean to be an
				// EMPFlow.
				if(EMPConstance.TAG_REF_FMT.equals(nodeName)){
					subbean = ((EMPFlowComponentFactory)componentFactory).getFormatElement(doc,getNodeAttributeValue("refId", snode));
					String formatName = getNodeAttributeValue("name", snode);
					((EMPFlow)bean).addFormatElement(formatName,(FormatElement)subbean);
				}else{
					subbean = parseTheElement(doc, snode);
					if (subbean != null) {
						addComponentToBean(bean, subbean, nodeName, componentName);
					}else{
			    		EMPLog.log(
								EMPConstance.EMP_COMP_FACTORY,
								EMPLog.ERROR,
								0,
								"The sub tag "+EMPUtils.getNodeName(snode, snode.getNodeName())
								+ " defined in NodeElement " + EMPUtils.getNodeName(node, node.getNodeName())
								+" exist some error.",
								null);
			    		throw new EMPException("The sub tag "+EMPUtils.getNodeName(snode, snode.getNodeName())
									+ " defined in NodeElement " + EMPUtils.getNodeName(node, node.getNodeName())
									+" exist some error.");
                    }
				}
			}
		}
		// The shared flow below is set only after the bean's initialization method has run.
		doInitializeTheBean(bean, node);

		// The type checks are exclusive, so a bean matching an earlier branch is not linked by a
		// later one. A common-flow caller always gets a lookup, while EMPFlow and Operation are
		// linked only when their ref flow id is set.
		if (bean instanceof EMPCommonFlowCaller) {
			EMPCommonFlowCaller caller = (EMPCommonFlowCaller)bean;
			String cfId = caller.getFlowId();
			EMPFlow flow = ((EMPFlowComponentFactory)componentFactory).getEMPFlow(cfId);
			caller.setCommonFlow(flow);
		}
		else if (bean instanceof EMPFlow) {
			String cfId = ((EMPFlow)bean).getRefFlowId();
			if (cfId != null) {
				EMPFlow flow = ((EMPFlowComponentFactory)componentFactory).getEMPFlow(cfId);
				((EMPFlow)bean).setCommonFlow(flow);
			}
		}
		else if (bean instanceof Operation) {
			String cfId = ((Operation)bean).getRefFlowId();
			if (cfId != null) {
				EMPFlow flow = ((EMPFlowComponentFactory)componentFactory).getEMPFlow(cfId);
				((Operation)bean).setCommonFlow(flow);
			}
		}
		else if(bean instanceof EMPBusinessLogicCaller){
			String blId = ((EMPBusinessLogicCaller)bean).getBusinessLogicId();
			// The looked-up flow is cast to EMPBusinessLogic, so the id must name business logic.
			EMPBusinessLogic flow = (EMPBusinessLogic)((EMPFlowComponentFactory)componentFactory).getEMPFlow(blId);
			((EMPBusinessLogicCaller)bean).setEMPBusinessLogic(flow);
		}

		return bean;
    }
    
	/**
	 * Parent nodes for flows are searched among action elements instead of through the generic
	 * findElementNode.
	 */
	protected Node getParentElement(Document doc, Node elementNode)
	{
		String name = getNodeAttributeValue("parent", elementNode);
		if (name == null)  {
			return null;
		}
		Node node;
		node = ((EMPFlowComponentFactory)componentFactory).findActionElementNode(doc, name);
		return node;
	}

}
