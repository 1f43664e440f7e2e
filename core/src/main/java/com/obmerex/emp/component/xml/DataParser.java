/*
 * Maps data-definition tags to the classes to build, and turns refData nodes into an already
 * defined data element instead of a new bean. getClassName asks the flow factory for a
 * "tags.data." setting first, so a setting overrides the built-in kcoll, field, icoll and operDef
 * mappings. If neither applies, it logs an error and returns null. parseTheElement passes every
 * other tag to the general parser, which calls back into getClassName.
 */
package com.obmerex.emp.component.xml;

import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.data.DataElement;
import com.obmerex.emp.log.EMPLog;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DataParser extends GeneralComponentParser {

	public DataParser() {
		super();
	}
	
	public String getClassName(Document doc, Node node)
	{
		String beanName = node.getNodeName();
		
		String classname = null;
		// Without a flow factory the setting lookup is skipped and only the fixed tags can
		// resolve; a tag named "amount" would be looked up as "tags.data.amount".
		if ( componentFactory!= null &&componentFactory instanceof EMPFlowComponentFactory)
		{
		  classname = ((EMPFlowComponentFactory)componentFactory).
										getSettingValue("tags.data."+beanName);
		}
		if (classname != null) {
			return classname;
		}
		else if (EMPConstance.TAG_KCOLL.equals(beanName)) {
			return "com.obmerex.emp.data.KeyedCollection";
		}
		else if (EMPConstance.TAG_FIELD.equals(beanName)) {
			return "com.obmerex.emp.data.DataField";
		}
		else if (EMPConstance.TAG_ICOLL.equals(beanName)) {
			return "com.obmerex.emp.data.IndexedCollection";
		}
		else if ("operDef".equals(beanName)) {
			return "com.obmerex.emp.data.DataField";
		}
		else {
			EMPLog.log(
				EMPConstance.EMP_CORE,
				EMPLog.ERROR,
				0,
				"Unknow Element named [" + beanName +"] in parsing dataDefine!",
				null);
			
			return null;
		}
	}

	/**
	 * 如果NODE名为"refData"时，不将其转化为KeyedCollection来处理，而需要
	 * 取名为refId属性值的一个其它定义在分流定义文件中的KeyedCollection。
	 * @see com.obmerex.emp.component.xml.ComponentParser#parseTheElement(org.w3c.dom.Document, org.w3c.dom.Node)
	 */
	public Object parseTheElement(Document doc, Node node) throws Exception {
		String beanName = node.getNodeName();
		if (!"refData".equals(beanName)) {
			return super.parseTheElement(doc, node);
		}
		else {
			String refId = componentFactory.getNodeAttributeValue("refId", node);
			DataElement data = ((EMPFlowComponentFactory)componentFactory).getDataElement(doc, refId);
			return data;
		}
	}

}
