/*
 * Keeps a static registry of named factories, each of which loads one XML definition document and
 * builds components from it on demand. A component is found as a direct child of the root element
 * by its id attribute, built by the attached ComponentParser, and cached unless its singleton
 * attribute is "false". Attribute values that begin with '@' are resolved through an optional
 * EMPParamProvider, which initializeParamProvider builds from a parameterHandler element.
 * setComponentParser and initializeComponentFactory must both run before getComponent or
 * getRootComponent. The provider must be installed before parsing for '@' values to be resolved.
 */
package com.obmerex.emp.component.factory;

import com.obmerex.emp.component.ComponentNotDefinedException;
import com.obmerex.emp.component.xml.ComponentParser;
import com.obmerex.emp.component.xml.DataParser;
import com.obmerex.emp.component.xml.XMLDocumentLoader;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.jmx.support.EMPMBeanExportor;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.param.provider.EMPParamProvider;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * @Description: Base component factory; parses the app-components configuration file.
 */

public class ComponentFactory {
	
	/**
	 * Registry shared by all factories, keyed by factory name and created on the first add; adding
	 * under an existing name replaces the earlier factory.
	 */
	private static Map factories = null;
	
	public static void addComponentFactory(String name , ComponentFactory factory) {
		if(factories == null) factories = new HashMap();
		factories.put(name , factory);
	}
	public static void removeComponentFactory(String name ) {
		if(factories != null) factories.remove(name);
	}
	
	/**
	 * Returns null both when nothing has been registered yet and when the name is unknown.
	 */
	public static  ComponentFactory getComponentFactory(String name) {
		if(factories == null) return null;
		return (ComponentFactory) factories.get(name);
	}
	
	/**
	 * Built components keyed by id; only non-null components whose singleton attribute is not
	 * "false" are stored here.
	 */
	protected Map componentCache;
	private String fileName;
	private String name;
	protected org.w3c.dom.Document document;
	protected ComponentParser componentParser;
	protected EMPParamProvider paramProvider = null;
	protected EMPMBeanExportor mbeanExportor = null ;
	protected static String MBEAN_EXPORTOR = "mbeanExportor";

	public ComponentFactory() {
		componentCache = new HashMap();
	}
	
	/**
	 * Reads the given file on its own, separate from the component document, and finds its
	 * top-level element whose id is "parameterHandler". It parses that element into a
	 * KeyedCollection and installs the provider only when every step succeeds. Any failure is
	 * logged, and paramProvider keeps its previous value.
	 */
	public void initializeParamProvider(String fileName) {
		try {
			Document document = this.loadXMLDocument(fileName);
			Node pNode = this.findElementNode(document,"parameterHandler");
			DataParser dataParser = new DataParser();
			dataParser.setComponentFactory(this);
			
			EMPParamProvider provider = new EMPParamProvider();
			provider.setDefineFileName(fileName);
			provider.initialize((KeyedCollection) dataParser.parseTheElement(document, pNode));
			paramProvider = provider;
		}catch(Exception e) {
			EMPLog.log(EMPConstance.EMP_COMP_FACTORY,EMPLog.ERROR,0,"EMPParamProvider failed to initialize from [" + fileName +"]!",e);
		}
	}
	
	public EMPParamProvider getParamProvider() {
		return this.paramProvider;
	}

	/**
	 * @Description: Initializes this component factory from its definition file.
	 * @param name : name under which the factory is registered
	 * @param fileName : file containing the component definitions
	 */
	public ComponentFactory initializeComponentFactory(String name , String fileName) {		
		// Name and file are recorded before loading, so they are set even if the load fails.
		this.fileName = fileName;
		this.name = name;
		try{
			document = loadXMLDocument(fileName);
			// Registration happens only after a successful load; on failure the error is logged,
			// the factory stays unregistered, and document keeps its previous value.
			addComponentFactory(name , this);
		}catch(Exception e){
			EMPLog.log(EMPConstance.EMP_COMP_FACTORY,EMPLog.ERROR,0,"ComponentFactory ["+name+"]failed to initialize from [" + fileName +"]!",e);
		}
		
		return this;
	}
	
	/**
	 * Builds the root element of an XML string, read as bytes in the given encoding, with this
	 * factory's parser. The result is not cached and the factory's own document is not replaced.
	 * componentParser must be set first.
	 */
	public Object parseDocument(String docSrc,String encode) throws Exception {
		XMLDocumentLoader loader = new XMLDocumentLoader();
		org.w3c.dom.Document document = loader.loadXMLDocument(new ByteArrayInputStream(docSrc.getBytes(encode)));
		Object obj = this.componentParser.parseTheElement(document , document.getDocumentElement());
		return obj;
	}
	
	/**
	 * @Description: Loads the named XML file into a W3C Document
	 * @param fileName
	 * @return
	 * @throws Exception
	 */
	protected org.w3c.dom.Document loadXMLDocument(String fileName) throws Exception {
		XMLDocumentLoader loader = new XMLDocumentLoader();
		org.w3c.dom.Document document = loader.loadXMLDocument(fileName);
		return document;
	}
	
	/**
	 * Rebuilds the root element on every call, without using the component cache.
	 */
	public Object getRootComponent() throws Exception{
		org.w3c.dom.Element element = document.getDocumentElement();
		Object bean = componentParser.parseTheElement(document, element);
		return bean;
	}
	
	/**
	 * @Description: Returns the component with the given name, parsing it from the document if not cached
	 * @param name
	 * @return
	 */
	public Object getComponent( String name ) throws ComponentNotDefinedException,Exception {
		Object aBean = componentCache.get(name);
		if( aBean != null )
			return aBean;
		// Only direct children of the root are searched, so a component nested deeper cannot be
		// fetched by id.
		Node aNode = findElementNode( document, name );
		if(aNode == null) {
			throw new ComponentNotDefinedException("Component named '"+name+"' not defined in component factory " + this.name);
		}
		
		try{
			// Without a parser, null is returned, but only after the id has been confirmed to
			// exist.
			if(componentParser == null) return null;
			aBean = componentParser.parseTheElement(document,aNode);
			// The singleton check goes through getNodeAttributeValue, so singleton="@p" is
			// resolved by the provider. A missing attribute means the component is cached. A null
			// result is never cached, so it is parsed again on each call.
			if( aBean != null && !"false".equals( getNodeAttributeValue("singleton", aNode) ) )
				componentCache.put( name, aBean );
		}catch(Exception e) {
			throw e;
		}
		
		return aBean;
	}
	
	/**
	 * Finds a top-level element node by its id attribute
	 * @param doc
	 * @param id
	 * @return
	 */
	public Node findElementNode(org.w3c.dom.Document doc , String id) {
		// Scans the root's element children in document order and returns the first whose id
		// attribute, after '@' resolution, equals id; id must be non-null.
		Element element = doc.getDocumentElement();
		NodeList nodeList = element.getChildNodes();
		
		for(int i=0;i<nodeList.getLength();i++) {
			Node node = nodeList.item(i);
			if(node.getNodeType() != Node.ELEMENT_NODE)
				continue;
			if( id.equals( this.getNodeAttributeValue("id",node) ) ) {
				return node;
			}
		}
		return null;
	}
	
	public String getNodeAttributeValue(String attrName , Node node) {
		if(node == null || attrName == null) return null;
		NamedNodeMap attrs = node.getAttributes();
		if(attrs == null) return null;
		Node attrNode = attrs.getNamedItem(attrName);
		if(attrNode != null) {
			String valueStr = attrNode.getNodeValue();
			if(valueStr != null && valueStr.length() > 1) {
				// values starting with '@' are resolved through the parameter provider
				if( '@' == valueStr.charAt(0) && this.paramProvider != null) {
					String paramName = valueStr.substring(1);
					String paramValue = (String) paramProvider.getValue(paramName);
					return  paramValue;
				}
			}
			return valueStr;
		}
		return null;
	}
	
	/**
	 * Same scan as findElementNode(doc, id), but the tag name must also match; a null id returns
	 * null at once.
	 */
	public Node findElementNode(org.w3c.dom.Document doc , String nodeName , String id) {
		if(id == null) return null;
		Element element = doc.getDocumentElement();
		NodeList nodeList = element.getChildNodes();
		
		for(int i=0;i<nodeList.getLength();i++) {
			Node node = nodeList.item(i);
			if(node.getNodeType() != Node.ELEMENT_NODE)
				continue;
			if( nodeName.equals(node.getNodeName() ) && 
					id.equals( this.getNodeAttributeValue("id",node) ) ) {
				return node;
			}
		}
		return null;
	}
	
	
	
	public ComponentParser getComponentParser() {
		return this.componentParser;
	}
	
	/**
	 * Links the parser back to this factory so the parser's attribute reads delegate here;
	 * componentParser must be non-null.
	 */
	public void setComponentParser(ComponentParser componentParser) {
		this.componentParser = componentParser;
		componentParser.setComponentFactory(this);
	}
	
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @Description: Collects all interfaces implemented by the object's class and its superclasses
	 * @param obj
	 * @return
	 */
	protected Class[] getObjectInterfaces(Object obj) {
		// Walks the class and then each superclass up to Object, appending the interfaces each one
		// declares directly. Interfaces inherited only through other interfaces are not included,
		// and duplicates are kept. The buffer grows when needed: with count 8 and 4 new
		// interfaces, 12 > 10, so it becomes an array of 8+4+10 = 22.
		Class[] tmp = new Class[10] ;
		Class[] aTmp = null;
		int count = 0 ;
		
		Class aClass = obj.getClass();
		while(true) {
			Class[] interfaces = aClass.getInterfaces();
			int len = interfaces.length;
			if( len > 0 ) {
				if ( len + count > tmp.length ) {
					aTmp = new Class[ count + len + 10 ];
					System.arraycopy(tmp,0,aTmp,0,count);
					tmp = aTmp;
				}
				System.arraycopy(interfaces,0,tmp,count,len);
				count += len;
			}

			aClass = aClass.getSuperclass();
			if(aClass == null) break;
		}
		
		Class[] aBuf = new Class[count];
		// Trims the buffer to the number of interfaces actually collected.
		System.arraycopy(tmp,0,aBuf,0,count);
		return aBuf;
	}
	
	public void close() {
		// Unregisters under the current name only; the cache and the document stay as they are.
		this.removeComponentFactory(this.getName());		
	}
	
	public void exportMBean(Object bean, String beanId) {
		// No-op when no exporter has been set.
		if(this.mbeanExportor == null)return ;
		mbeanExportor.exportMBean(bean,beanId);
	}
	/**
	 * Maps an element's tag name to a class name through the first classMap element found anywhere
	 * in the given document. It returns the class attribute of the map child whose id equals the
	 * tag name. For example, <Context> with <map id="Context" class="a.B"/> gives "a.B". Each map
	 * child must carry both id and class, which are read raw without '@' resolution.
	 */
	public String getMapedClassName(Document document, Node elementNode) throws Exception{
		String nodeName = elementNode.getNodeName();
		if(document!=null){
			NodeList classMapNode = document.getDocumentElement().getElementsByTagName("classMap");
			if(classMapNode!=null&&classMapNode.getLength()!=0){
				NodeList classDefNode = classMapNode.item(0).getChildNodes();
				for(int i=0;i<classDefNode.getLength();i++){
					Node node = classDefNode.item(i);
					if("map".equals(node.getNodeName())){
						String id = node.getAttributes().getNamedItem("id").getNodeValue();
						if(id.equals(nodeName)){
							String className = node.getAttributes().getNamedItem("class").getNodeValue();
							return className;
						}
					}
				}
			}
		}
		// On no match, falls back to this factory's own document when it differs from the one
		// passed in.
		if(document != this.document && this.document != null){
			NodeList classMapNode = this.document.getDocumentElement().getElementsByTagName("classMap");
			if(classMapNode!=null&&classMapNode.getLength()!=0){
				NodeList classDefNode = classMapNode.item(0).getChildNodes();
				for(int i=0;i<classDefNode.getLength();i++){
					Node node = classDefNode.item(i);
					if("map".equals(node.getNodeName())){
						String id = node.getAttributes().getNamedItem("id").getNodeValue();
						if(id.equals(nodeName)){
							String className = node.getAttributes().getNamedItem("class").getNodeValue();
							return className;
						}
					}
				}
			}else{
				return null;
			}
		}
		return null;
	}
}
