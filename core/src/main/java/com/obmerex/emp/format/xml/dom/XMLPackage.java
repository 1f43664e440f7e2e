/*
 * Top-level XML format for a whole message. Every call builds a fresh XMLConfig from the package
 * settings. Formatting writes an XML declaration and a root element, then the output of each child
 * format in insertion order against the same keyed collection. Parsing loads the text as a DOM
 * document and passes the root element's child nodes to each child format in the same order. If
 * the data element is not a KeyedCollection, the call only prints a line to standard output and
 * produces or parses nothing.
 */
package com.obmerex.emp.format.xml.dom;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.data.DataElement;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.format.FormatElement;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class XMLPackage extends FormatElement {

	private String version = "1.0";
	private String encoding = "UTF-8";

	private String rootTagName = "root";
	
	/**
	 * These package-level codes are copied into every XMLConfig. CHECK_NOT_SET lets each child
	 * format make the final choice, and XMLKeyedFormat then falls back to an empty tag pair or an
	 * exception.
	 */
	private int checkNull = XMLConfig.CHECK_NOT_SET;
	private int checkEmpty = XMLConfig.CHECK_NOT_SET;
	private int checkExist = XMLConfig.CHECK_NOT_SET;
	/**
	 * Copied into the config and passed to the tag lookup while parsing.
	 */
	private boolean repeatTagNames = false; //处理多重标签的策略 
	
	private List xmlFormats =  new ArrayList();
	private Map appendAttrs;
	
	public void setCheckNull(int checkNull) {
		// A value outside 0..4 is dropped without notice, and the previous setting stays.
		if (checkNull >=0 && checkNull < 5)
			this.checkNull = checkNull;
	}
	public void setCheckEmpty(int checkEmpty) {
		if (checkEmpty >=0 && checkEmpty < 5)
			this.checkEmpty = checkEmpty;
	}
	public void setCheckExist(int checkExist) {
		if (checkExist >=0 && checkExist < 5)
			this.checkExist = checkExist;
	}
	
	public void format(ByteArrayOutputStream output, Context context) throws Exception {
		DataElement dataElement = context.getDataElement();
		if(dataElement instanceof KeyedCollection){
			// A new config per call keeps the tagNamePath stack from being shared between calls.
			XMLConfig config = createXMLConfig();
			config.context = context;
			StringBuffer sb = new StringBuffer();
			formatContent(config, sb, (KeyedCollection)dataElement);
			// The bytes use the same encoding that the declaration names.
			output.write(sb.toString().getBytes(encoding));
		}else{
			// 格式化错误
			System.out.println("NOT A KCOLL!");
		}
		

	}
	
	public void format(ByteArrayOutputStream output, DataElement dataElement) throws Exception {
		if(dataElement instanceof KeyedCollection){
			XMLConfig config = createXMLConfig();
			StringBuffer sb = new StringBuffer();
			formatContent(config, sb, (KeyedCollection)dataElement);
			output.write(sb.toString().getBytes(encoding));
		}else{
			// 格式化错误
			System.out.println("NOT A KCOLL!");
		}
	}	
	
	public void format(StringBuffer output, Context context) throws Exception {
		DataElement dataElement = context.getDataElement();
		if(dataElement instanceof KeyedCollection ){
			XMLConfig config = createXMLConfig();
			config.context = context;
			formatContent(config, output, (KeyedCollection)dataElement);
		}else{
			// 格式化错误
			System.out.println("NOT A KCOLL!");
		}
	}

	public void format(StringBuffer output, DataElement dataElement) throws Exception {
		if(dataElement instanceof KeyedCollection){
			XMLConfig config = createXMLConfig();
			formatContent(config, output, (KeyedCollection)dataElement);
		}else{
			// 格式化错误
			System.out.println("NOT A KCOLL!");
		}
	}
	
	public void formatContent(XMLConfig config, StringBuffer output, KeyedCollection kColl) throws Exception {
		output.append(generateXMLHead());
		output.append("<").append(rootTagName).append(">");
		// The root is pushed first, so every child path starts at it. It is never popped because
		// the config is discarded after the call.
		config.tagNamePath.push(new String(rootTagName));
		for (int i = 0; i < xmlFormats.size(); i++) {
			XMLFormat xmlFormat = (XMLFormat) xmlFormats.get(i);
			output.append(xmlFormat.format(config, kColl));
		}
		output.append("</").append(rootTagName).append(">");
	}

	public int unformat(byte[] src, int offset, Context context) throws Exception {
		DataElement dataElement = context.getDataElement();
		if(dataElement instanceof KeyedCollection){
			XMLConfig config = createXMLConfig();
			config.context = context;
			// The whole array is decoded; offset is not read.
			String srcStr = new String(src, encoding);
			unformatContent(config, srcStr, (KeyedCollection)dataElement);
		}else{
			//解析出错
			System.out.println("NOT A KCOLL!");
		}
		// Always -1 whatever was parsed, so callers get no consumed-length from this method.
		return -1;
	}
	
	public int unformat(byte[] src, int offset, DataElement dataElement) throws Exception {
		if(dataElement instanceof KeyedCollection){
			XMLConfig config = createXMLConfig();
			String srcStr = new String(src, encoding);
			unformatContent(config, srcStr, (KeyedCollection)dataElement);
		}else{
			//解析出错
			System.out.println("NOT A KCOLL!");
		}
		return -1;
	}	
	
	public int unformat(String src, int offset, Context context) throws Exception{
		DataElement dataElement = context.getDataElement();
		if(dataElement instanceof KeyedCollection){
			XMLConfig config = createXMLConfig();
			config.context = context;
			unformatContent(config, src, (KeyedCollection)dataElement);
		}else{
			//解析出错
			System.out.println("NOT A KCOLL!");
		}
		return -1;
	}
	
	public int unformat(String src, int offset, DataElement dataElement) throws Exception{
		if(dataElement instanceof KeyedCollection){
			XMLConfig config = createXMLConfig();
			unformatContent(config, src, (KeyedCollection)dataElement);
		}else{
			//解析出错
			System.out.println("NOT A KCOLL!");
		}
		return -1;
	}
	
	
	public void unformatContent(XMLConfig config, String src, KeyedCollection kColl) throws Exception{
		Document document = XMLUtil.loadXMLDocument(src);
		// The document element's own name is not compared with rootTagName; only its children are
		// passed on.
		NodeList children = document.getDocumentElement().getChildNodes();
		config.tagNamePath.push(new String(rootTagName));
		for (int i = 0; i < xmlFormats.size(); i++) {
			XMLFormat xmlFormat = (XMLFormat) xmlFormats.get(i);
			xmlFormat.unformat(config, children, kColl);
		}		
	}
	
	/**
	 * With the defaults this gives <?xml version="1.0" encoding="UTF-8" ?>.
	 */
	private String generateXMLHead() {
		StringBuffer retStr = new StringBuffer();
		retStr.append("<?xml version=\"").append(version);
		retStr.append("\" encoding=\"").append(encoding).append("\" ?>");
		return retStr.toString();
	}

	private XMLConfig createXMLConfig() {
		XMLConfig config = new XMLConfig();
		config.packageId = getName();
		config.checkNull = checkNull;
		config.checkEmpty = checkEmpty;
		config.checkExist = checkExist;
		config.repeatTagNames = repeatTagNames;
		// The map is assigned by reference, so all configs built from this package see the same
		// map.
		config.packageAttrs = appendAttrs;
		config.tagNamePath = new Stack();
		return config;
	}

	public void setEncoding(String encoding) {
			this.encoding = encoding;
	}
		
	public String getEncoding() {
		return encoding;
	}

	public void setVersion(String version) {
		this.version = version;
	}
	
	public String getVersion() {
		return version;
	}	
	
	public int getCheckNull() {
		return checkNull;
	}

	public int getCheckEmpty() {
		return checkEmpty;
	}
	
	public int getCheckExist() {
		return checkExist;
	}
	
	public String getRootTagName() {
		return rootTagName;
	}

	public void setRootTagName(String rootTagName) {
		this.rootTagName = rootTagName;
	}

	public void addXMLFormat(XMLFormat xmlFormat){
		this.xmlFormats.add(xmlFormat);
	}

	public boolean isRepeatTagNames() {
		return repeatTagNames;
	}

	public void setRepeatTagNames(boolean repeatTagNames) {
		this.repeatTagNames = repeatTagNames;
	}
	
	public void setAttributes(Map appendAttrs) {
		this.appendAttrs = appendAttrs;
	}

	public String toString() {
		return toString(0);
	}

	public String toString(int tabCount) {
		return super.toString(tabCount);
	}
	
	
}
