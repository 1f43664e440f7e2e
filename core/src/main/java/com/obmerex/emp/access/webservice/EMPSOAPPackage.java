/*
 * Maps SOAP messages to and from the EMP data model. It reads the operation name and single field
 * values from the first element in a request body, and copies the fields listed in a
 * KeyedCollection definition into a Context, recursing into indexed collections of keyed items. It
 * also builds a response body from Context values, following the same kind of definition. Typed
 * field text is converted through DataType objects looked up by name in a map, and setDataTypeDefs
 * must supply that map before any typed field is read. Nested collections are matched by element
 * names formed as operationId plus the collection name, and each item sits in an element whose
 * name ends in "ItemRef".
 */
package com.obmerex.emp.access.webservice;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.DataElement;
import com.obmerex.emp.data.DataField;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.datatype.DataType;

import java.util.Iterator;
import java.util.Map;

import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EMPSOAPPackage {
  /**
   * Keyed by data type name, with values cast to DataType. It stays null until setDataTypeDefs is
   * called, so reading a typed field before then fails on the lookup.
   */
  private Map dataTypeDefs;

  /**
   * The session id is read like any other body field; sessionIdField names the element to find.
   */
  public String getSessionId(SOAPMessage msg, String sessionIdField) throws Exception {

    return getFieldValue(msg, sessionIdField);
  }

  public String getFieldValue(SOAPMessage msg, String field) throws Exception {

    // Get SOAP body element
    SOAPBody body = msg.getSOAPPart().getEnvelope().getBody();
    SOAPElement element = firstChildElement(body);
    // getElementsByTagName searches every descendant of the operation element, not only its direct
    // children, and the first match in document order wins. item(0) gives null when there is no
    // match, which leads to a null result.
    element = (SOAPElement) element.getElementsByTagName(field).item(0);
    if (element == null) return null;
    return element.getValue();
  }

  public String getOperationId(SOAPMessage msg) throws Exception {

    // Get SOAP body element
    SOAPBody body = msg.getSOAPPart().getEnvelope().getBody();
    SOAPElement element = firstChildElement(body);

    // Strip the namespace prefix from the operation element name
    String opId = element.getNodeName();
    // Strips the prefix, so "ns0:login" becomes "login"; a name without a colon is returned
    // unchanged.
    int idx = opId.indexOf(':');
    if (idx != -1) opId = opId.substring(idx + 1);

    return opId;
  }

  public void updateContext(SOAPMessage msg, Context context, KeyedCollection dataDef, String operationId)
      throws Exception {
    
    // Get SOAP body element
    SOAPBody body = msg.getSOAPPart().getEnvelope().getBody();

    // Descends two levels, first to the operation element and then to its first child element, and
    // searches for fields below that inner element.
    SOAPElement element = firstChildElement(body);
    element = firstChildElement(element);

    for (int i = 0; i < dataDef.size(); i++) {
      DataElement dataElement = dataDef.getDataElement(i);
      if (dataElement instanceof DataField) {
        DataField dataField = (DataField) dataElement;
        String name = dataElement.getName();
        // Find element by name
        NodeList childs = element.getElementsByTagName(name);
        // Check required field
        if (childs == null || childs.getLength() == 0) {
          // A missing required field aborts with EMPException. A missing optional field is
          // skipped, so its Context value is left as it was.
          if (dataField.isRequired()) {
            throw new EMPException("Required field [" + name + "] not set!");
          } else {
            continue; // pass null field
          }
        }

        // Update context
        Node aElement = childs.item(0);
        // Only the first child node's value is used, so <amount>12</amount> gives "12". An empty
        // element gives "".
        String value = aElement.hasChildNodes() ? aElement.getChildNodes().item(0).getNodeValue() : "";
        String dataType = ((DataField) dataElement).getDataType();
        if (dataType != null) {
          DataType dataTypeDef = (DataType) dataTypeDefs.get(dataType);
          if (dataTypeDef == null) throw new EMPException("DataType named [" + dataType + "] not defined for field [" + name + "]!");
          // Typed fields are stored as the converted object, and untyped fields are stored as the
          // raw string.
          Object objValue = dataTypeDef.convertFromString(value, null);
          context.setDataValue(name, objValue);
        } else {
          context.setDataValue(name, value);
        }
      } else if (dataElement instanceof IndexedCollection) {
        String name = dataElement.getName();
        // The collection's element name is operationId plus the collection name; for example
        // "query" and "rows" give "queryrows". If that element is absent, the collection is
        // skipped.
        Element aElement = (Element) element.getElementsByTagName(operationId+name).item(0);
        if (aElement == null) continue;
        IndexedCollection iColl = (IndexedCollection) context.getDataElement(name);
        DataElement iCollElement = iColl.getDataElement();

        String itemName =operationId+ name + "ItemRef";
        NodeList nodes = aElement.getElementsByTagName(itemName);
        for (int k = 0; k < nodes.getLength(); k++) {
          // For each item element, the Context collection's template element is cloned and
          // appended first. The clone is then filled recursively, using the definition's own item
          // definition.
          KeyedCollection dst = (KeyedCollection)iCollElement.clone();
          iColl.addDataElement(dst);
          IndexedCollection defIColl = (IndexedCollection)dataElement;
          updateKeyedCollection((Element)nodes.item(k), dst, (KeyedCollection)defIColl.getDataElement(), operationId);
        }
      }
    }
  }

  /**
   * Mirrors updateContext for one collection item. It writes into dst and searches below the given
   * item element instead of the message body.
   */
  public void updateKeyedCollection(Element element, KeyedCollection dst, KeyedCollection def, String operationId)
      throws Exception {
    
    for (int i = 0; i < def.size(); i++) {
      DataElement dataElement = def.getDataElement(i);
      if (dataElement instanceof DataField) {
        DataField dataField = (DataField) dataElement;
        String name = dataElement.getName();
        // Find element by name
        NodeList childs = element.getElementsByTagName(name);
        // Check required field
        if (childs == null || childs.getLength() == 0) {
          if (dataField.isRequired()) throw new EMPException("Required field [" + name + "] not set!");
          else continue;
        }
        Node aElement = childs.item(0);
        String value = aElement.hasChildNodes() ? aElement.getChildNodes().item(0).getNodeValue() : "";
        String dataType = ((DataField) dataElement).getDataType();
        if (dataType != null) {
          DataType dataTypeDef = (DataType) dataTypeDefs.get(dataType);
          if (dataTypeDef == null) throw new EMPException("DataType named [" + dataType + "] not defined for field [" + name + "]!");
          Object objValue = dataTypeDef.convertFromString(value, null);
          dst.setDataValue(name, objValue);
        } else {
          dst.setDataValue(name, value);
        }
      } else if (dataElement instanceof IndexedCollection) {
        String name = dataElement.getName();
        Element aElement = (Element) element.getElementsByTagName(operationId+name).item(0);
        if (aElement == null) continue;
        // The nested collection is taken from the freshly cloned dst, so each item fills its own
        // copy.
        IndexedCollection iColl = (IndexedCollection) dst.getDataElement(name);
        DataElement iCollElement = iColl.getDataElement();

        String itemName =operationId+ name + "ItemRef";
        NodeList nodes = aElement.getElementsByTagName(itemName);
        for (int k = 0; k < nodes.getLength(); k++) {
          KeyedCollection adst = (KeyedCollection)iCollElement.clone();
          iColl.addDataElement(adst);
          IndexedCollection defIColl = (IndexedCollection)dataElement;
          updateKeyedCollection((Element)nodes.item(k), adst, (KeyedCollection)defIColl.getDataElement(), operationId);
        }
      }
    }
  }

  /**
   * Builds the response wrapper operationId+"Response" in the ns0 namespace, with an
   * operationId+"Output" child. For "login" this gives loginResponse and loginOutput, typed
   * q0:loginOutputType.
   */
  public void updateSoapMessage(SOAPMessage msg, Context context, KeyedCollection dataDef, String operationId)
      throws Exception {

    // add name space
    msg.getSOAPPart().getEnvelope().addNamespaceDeclaration("q0", "testEMPLogic.xsd");

    // Get SOAP body element
    SOAPBody body = msg.getSOAPPart().getEnvelope().getBody();

    SOAPElement element1 = body.addChildElement(operationId + "Response", "ns0", "urn:testEMPLogic.wsdl");
    element1.setAttribute("soapenv:encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/");
    element1 = element1.addChildElement(operationId + "Output");
    element1.setAttribute("xsi:type", "q0:" + operationId + "OutputType");
    // A null definition leaves only the empty output wrapper.
    if(dataDef!=null){
      for (int i = 0; i < dataDef.size(); i++) {
      DataElement dataElement = dataDef.getDataElement(i);
      if (dataElement instanceof DataField) {
        String name = dataElement.getName();
        Object value = context.getDataValue(name);
        // Top-level fields with a null Context value produce no element at all.
        if (value != null) {
          SOAPElement aElement = element1.addChildElement(name, "");
          // update value
          aElement.setValue(value.toString());
        }
      } else if (dataElement instanceof IndexedCollection) {
        String name = dataElement.getName();
        IndexedCollection iColl = (IndexedCollection) context.getDataElement(name);
        DataElement iCollElement = iColl.getDataElement();
 
        // Each item becomes an operationId+name+"ItemRef" element typed
        // q0:operationId+name+"Item". These names match the ones updateContext reads back.
        String itemName = operationId + name + "Item";
        SOAPElement aElement = element1.addChildElement(operationId + name, "");
        for (int k = 0; k < iColl.size(); k++) {
          SOAPElement kElement = aElement.addChildElement(itemName + "Ref", "");
          kElement.setAttribute("xsi:type", "q0:" + itemName);
          KeyedCollection kColl = (KeyedCollection) iColl.get(k);
          updateSoapMessage(kElement, kColl, (KeyedCollection)iCollElement, operationId);
        }
      }
    }

    }
    
  }

  /**
   * Writes one collection item. Unlike the top level, it emits an element for every defined field,
   * even when the value is missing.
   */
  public void updateSoapMessage(SOAPElement element, KeyedCollection kColl, KeyedCollection dataDef, String operationId)
      throws Exception {
    
    for(int i = 0;i<dataDef.size();i++){
      DataElement dataElement = dataDef.getDataElement(i);
      if (dataElement instanceof DataField) {
        String name = dataElement.getName();
        String value = "";
        // Any exception from the lookup, including calling toString on a null value, is swallowed,
        // so the field is written with an empty value "".
        try {
          value = kColl.getDataValue(name).toString();
        } catch(Exception ee) {

        }
        SOAPElement aElement = element.addChildElement(name, "");
        aElement.setValue(value);
      } else if (dataElement instanceof IndexedCollection) {
        String name = dataElement.getName();
        // The nested collection is looked up by name in the item being written. Each of its
        // entries is written recursively using the item definition.
        IndexedCollection iColl = (IndexedCollection) kColl.getDataElement(name);
        DataElement iCollElement = iColl.getDataElement();

        String itemName =operationId+name + "Item";
        SOAPElement aElement = element.addChildElement(operationId+name, "");
        for (int k = 0; k < iColl.size(); k++) {
          SOAPElement kElement = aElement.addChildElement(itemName + "Ref", "");
          kElement.setAttribute("xsi:type", "q0:" + itemName);

          KeyedCollection akColl = (KeyedCollection) iColl.get(k);
          updateSoapMessage(kElement, akColl, (KeyedCollection)iCollElement, operationId);
        }
      }
    }
  }

  /**
   * Must be called before updateContext or updateKeyedCollection meets a field that has a data
   * type.
   */
  public void setDataTypeDefs(Map dataTypeDefs) {
    this.dataTypeDefs = dataTypeDefs;
  }

  /**
   * Returns the first element child, skipping non-element nodes such as whitespace text. It
   * returns null when the parent has no element children.
   */
  private static SOAPElement firstChildElement(SOAPElement parent) {
    Iterator it = parent.getChildElements();
    while (it.hasNext()) {
      Object child = it.next();
      if (child instanceof SOAPElement) return (SOAPElement) child;
    }
    return null;
  }
}
