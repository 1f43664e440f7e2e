/*
 * Builds data-type beans whose implementation class and definition come from a map keyed by tag
 * name. setDataTypeMap must supply that map before any parsing, because both getClassName and
 * parseTheElement read it. getClassName returns the definition's implClass. parseTheElement lets
 * the general parser build the bean, then attaches the same definition when the bean is an
 * EMPDataType.
 */
package com.obmerex.emp.component.xml;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.datatype.EMPDataType;
import com.obmerex.emp.datatype.EMPDataTypeDef;
import com.obmerex.emp.log.EMPLog;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DataTypeDefParser extends GeneralComponentParser {
	private Map dataTypeMap = null;

	public DataTypeDefParser() {
		super();
	}

	public String getClassName(Document doc, Node node)
	{
		String beanName = node.getNodeName();
		EMPDataTypeDef td = (EMPDataTypeDef)dataTypeMap.get(beanName);
		if  (td != null) {
			return td.getImplClass();
		}
		else {
			EMPLog.log(
				EMPConstance.EMP_CORE,
				EMPLog.ERROR,
				0,
				"Unknow Element named [" + beanName +"] in parsing dataType define!",
				null);
				
			return null;
		}
	}

	/**
	 * 将节点名对应的EMPDataTypeDef设置到生成的EMPDataType实例中。
	 * @see com.obmerex.emp.component.xml.ComponentParser#parseTheElement(org.w3c.dom.Document, org.w3c.dom.Node)
	 */	
	public Object parseTheElement(Document doc, Node node) throws Exception {
		Object obj = super.parseTheElement(doc, node);

		// Beans of any other type are returned without a definition attached.
		if (obj instanceof EMPDataType) {
			EMPDataType dt = (EMPDataType)obj;
			String beanName = node.getNodeName();
			EMPDataTypeDef td = (EMPDataTypeDef)dataTypeMap.get(beanName);
			dt.setDataTypeDef(td);
		}
		
		return obj;
	}

	public void setDataTypeMap(java.util.Map map) {
		dataTypeMap = map;
	}

}
