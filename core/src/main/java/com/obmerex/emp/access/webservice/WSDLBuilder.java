/*
 * Writes a WSDL document as a string from the operations of a business logic. buildWSDLFromEMPBiz
 * walks the operations in sorted order and fills four buffers in one pass: schema types, messages,
 * port-type operations and binding operations. It then joins them in WSDL order with a single
 * service and port. addComplexType turns each operation's input and output kColl into schema
 * types, recursing into iColls. getXsdType maps field data types through the dataTypeDefs map.
 * Both targetURL and dataTypeDefs are read while building, so they should be set first.
 */
package com.obmerex.emp.access.webservice;

import com.obmerex.emp.data.DataElement;
import com.obmerex.emp.data.DataField;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.datatype.DataType;
import com.obmerex.emp.flow.EMPBusinessLogic;

import java.util.Map;
import java.util.TreeSet;

/**
 * Builds an RPC/encoded WSDL for an EMP business logic, one operation per business-logic
 * operation, with the element names EMPSOAPPackage reads and writes: request &lt;op&gt; holding
 * &lt;opInput&gt;, reply &lt;opResponse&gt; holding &lt;opOutput&gt; of type q0:opOutputType, an iColl
 * "name" as element &lt;opname&gt; of items &lt;opnameItemRef&gt; of type q0:opnameItem.
 */
public class WSDLBuilder {

	/**
	 * Namespace of the definitions, the tns prefix and every soap:body.
	 */
	private static final String WSDL_NS = "urn:testEMPLogic.wsdl";

	/**
	 * Schema namespace, bound to the q0 prefix that every generated type reference uses.
	 */
	private static final String XSD_NS = "testEMPLogic.xsd";

	private static final String ENCODING = "http://schemas.xmlsoap.org/soap/encoding/";

	private String targetURL;

	/**
	 * Data type definitions by name, whose Java type names decide the XSD types. When this map is
	 * null, every field becomes xsd:string.
	 */
	private Map dataTypeDefs;

	public void setTargetURL(String targetURL) {
		this.targetURL = targetURL;
	}

	public void setDataTypeDefs(Map dataTypeDefs) {
		this.dataTypeDefs = dataTypeDefs;
	}

	public String buildWSDLFromEMPBiz(EMPBusinessLogic bizLogic) {
		String name = bizLogic.getName();
		// The TreeSet sorts the operation names, so the same logic always yields the same
		// operation order in every section.
		Object[] ops = new TreeSet(bizLogic.getOperations().keySet()).toArray();
		StringBuffer types = new StringBuffer();
		StringBuffer messages = new StringBuffer();
		StringBuffer portType = new StringBuffer();
		StringBuffer binding = new StringBuffer();
		for (int i = 0; i < ops.length; i++) {
			String op = (String) ops[i];
			// The cast to KeyedCollection fails with a ClassCastException for an input or output
			// of any other kind. A null definition gives an empty sequence.
			addComplexType(types, op + "InputType", (KeyedCollection) bizLogic.getInput(op), op);
			addComplexType(types, op + "OutputType", (KeyedCollection) bizLogic.getOutput(op), op);
			messages.append("<wsdl:message name=\"").append(op).append("Request\"><wsdl:part name=\"").append(op)
					.append("Input\" type=\"q0:").append(op).append("InputType\"/></wsdl:message>\n");
			messages.append("<wsdl:message name=\"").append(op).append("Response\"><wsdl:part name=\"").append(op)
					.append("Output\" type=\"q0:").append(op).append("OutputType\"/></wsdl:message>\n");
			portType.append("<wsdl:operation name=\"").append(op).append("\"><wsdl:input message=\"tns:").append(op)
					.append("Request\"/><wsdl:output message=\"tns:").append(op).append("Response\"/></wsdl:operation>\n");
			// Input and output share one encoded body, and each operation gets an empty soapAction
			// under the rpc-style binding.
			String body = "<soap:body use=\"encoded\" namespace=\"" + WSDL_NS + "\" encodingStyle=\"" + ENCODING + "\"/>";
			binding.append("<wsdl:operation name=\"").append(op).append("\"><soap:operation soapAction=\"\"/><wsdl:input>")
					.append(body).append("</wsdl:input><wsdl:output>").append(body).append("</wsdl:output></wsdl:operation>\n");
		}
		StringBuffer buf = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		buf.append("<wsdl:definitions name=\"").append(name).append("\" targetNamespace=\"").append(WSDL_NS)
				.append("\" xmlns:tns=\"").append(WSDL_NS).append("\" xmlns:q0=\"").append(XSD_NS)
				.append("\" xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\"")
				.append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n");
		buf.append("<wsdl:types><xsd:schema targetNamespace=\"").append(XSD_NS).append("\">\n").append(types)
				.append("</xsd:schema></wsdl:types>\n");
		buf.append(messages);
		buf.append("<wsdl:portType name=\"").append(name).append("PortType\">\n").append(portType).append("</wsdl:portType>\n");
		buf.append("<wsdl:binding name=\"").append(name).append("Binding\" type=\"tns:").append(name).append("PortType\">")
				.append("<soap:binding style=\"rpc\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>\n")
				.append(binding).append("</wsdl:binding>\n");
		// The address location is targetURL as set. The port type, binding and port names derive
		// from the logic name; for example, logic "acct" gives acctPortType, acctBinding and
		// acctPort.
		buf.append("<wsdl:service name=\"").append(name).append("\"><wsdl:port name=\"").append(name)
				.append("Port\" binding=\"tns:").append(name).append("Binding\"><soap:address location=\"")
				.append(targetURL).append("\"/></wsdl:port></wsdl:service>\n");
		buf.append("</wsdl:definitions>\n");
		return buf.toString();
	}

	/**
	 * Adds complexType typeName with one element per field; an iColl adds the types of its list and
	 * of its items.
	 */
	private void addComplexType(StringBuffer types, String typeName, KeyedCollection def, String op) {
		// Types for iColls are gathered in nested and appended after this type is closed, so no
		// complexType is written inside another.
		StringBuffer nested = new StringBuffer();
		types.append("<xsd:complexType name=\"").append(typeName).append("\"><xsd:sequence>");
		// Only DataField and IndexedCollection members add elements, and any other kind of member
		// is left out of the sequence.
		for (int i = 0; def != null && i < def.size(); i++) {
			DataElement element = def.getDataElement(i);
			if (element instanceof DataField) {
				types.append("<xsd:element name=\"").append(element.getName()).append("\" type=\"")
						.append(getXsdType(((DataField) element).getDataType())).append("\" minOccurs=\"0\"/>");
			} else if (element instanceof IndexedCollection) {
				// The list name joins the operation name and the iColl name. For example, op
				// "transfer" with iColl "items" gives element transferitems of type
				// q0:transferitemsList, whose items are transferitemsItemRef of type
				// q0:transferitemsItem.
				String listName = op + element.getName();
				types.append("<xsd:element name=\"").append(listName).append("\" type=\"q0:").append(listName)
						.append("List\" minOccurs=\"0\"/>");
				nested.append("<xsd:complexType name=\"").append(listName).append("List\"><xsd:sequence><xsd:element name=\"")
						.append(listName).append("ItemRef\" type=\"q0:").append(listName)
						.append("Item\" minOccurs=\"0\" maxOccurs=\"unbounded\"/></xsd:sequence></xsd:complexType>\n");
				// Recursion covers iColls inside items. Their names again use only op plus the
				// inner iColl name, not the outer list name, and each item definition must be a
				// kColl for the cast to hold.
				addComplexType(nested, listName + "Item", (KeyedCollection) ((IndexedCollection) element).getDataElement(), op);
			}
		}
		types.append("</xsd:sequence></xsd:complexType>\n").append(nested);
	}

	private String getXsdType(String dataType) {
		// An unset data type, a null map or a name with no definition falls back to xsd:string.
		if (dataType == null || dataTypeDefs == null || dataTypeDefs.get(dataType) == null)
			return "xsd:string";
		String javaType = ((DataType) dataTypeDefs.get(dataType)).getJavaTypeName();
		// Only "integer" is renamed. The five names below keep their name after the xsd prefix, so
		// "double" gives xsd:double, and every other Java type name gives xsd:string.
		if ("integer".equals(javaType))
			return "xsd:int";
		if ("long".equals(javaType) || "double".equals(javaType) || "float".equals(javaType)
				|| "decimal".equals(javaType) || "byte".equals(javaType))
			return "xsd:" + javaType;
		return "xsd:string";
	}
}
