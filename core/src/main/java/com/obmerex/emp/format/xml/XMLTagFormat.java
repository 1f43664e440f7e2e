/*
 * Turns one data value into a self-closing XML element such as <amt value="12" desc="..."/>, and
 * reads it back. format builds the element from the tag name (or from dataName when tagName is
 * "*"), the escaped value, desc and any extra attributes. unformat finds the tag with
 * XMLCommon.locateTag, unescapes its value attribute and stores it under the name picked by
 * getDataName. dataNameType and dataNameAttr can be set directly or filled in by
 * XMLWrapFormat.initialize, and they decide whether that name comes from dataName, the tag name or
 * an attribute. extract and locate tell a parent format where the element starts and how many
 * characters it spans.
 */
package com.obmerex.emp.format.xml;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.DataElement;
import com.obmerex.emp.data.DataField;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.format.EMPFormatException;
import com.obmerex.emp.format.FormatElement;
import com.obmerex.emp.format.FormatField;
import com.obmerex.emp.log.EMPLog;

import java.util.Iterator;
import java.util.Map;

public class XMLTagFormat extends FormatField {
	/**
	 * "*" means no fixed tag: format uses dataName instead, and getDataName reads the next tag
	 * name from the source.
	 */
	private String tagName = "*";
	private String dataName;	
	private String desc;
	/**
	 * Extra attributes written after value and desc, each value taken from toString.
	 */
	private Map appendAttrs;
	// -1 means "not set"; the enclosing wrap format fills it in on initialize
	private int dataNameType = -1;
	/**
	 * Stays null until set; getDataName then reads the attribute "name".
	 */
	private String dataNameAttr = null;
	
	public void setTagName(String tagName){
		this.tagName = tagName;
	}

	/**
	 * @param dataName the dataName to set
	 */
	public void setDataName(String dataName) {
		this.dataName = dataName;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setDataNameAttr(String dataNameAttr) {
		this.dataNameAttr = dataNameAttr;
	}

	public void setDataNameType(int dataNameType) {
		this.dataNameType = dataNameType;
	}

	public String getDataNameAttr() {
		return this.dataNameAttr;
	}

	public int getDataNameType() {
		return this.dataNameType;
	}
	
	
	public void setAttributes(Map appendAttrs){
		this.appendAttrs = appendAttrs;
	}

	
	public Map getAttributes(){
		return this.appendAttrs;
	}
	/**
	 * @return the dataName
	 */
	public String getDataName() {
		return dataName;
	}

	/**
	 * @return the desc
	 */
	public String getDesc() {
		return desc;
	}


	public String getTagName() {
		return this.tagName;
	}
	
	/**
	 * Example: tagName "*", dataName "amt", and a DataField holding 1<2 give <amt
	 * value="1&lt;2"/>.
	 */
	public Object format(DataElement dataElement) throws EMPFormatException {
		StringBuffer retStr = new StringBuffer();
		String tagName = this.tagName;
		if("*".equals(tagName)){
			// With neither a tag name nor a dataName there is no element name to write, so
			// formatting stops here.
			if("".equals(dataName) || dataName == null){
				EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, "XMLTagFormat format failed! dataName should not be null or empty when tagName not set!", null);
				throw new EMPFormatException("XMLTagFormat format failed! dataName should not be null or empty when tagName not set!");
			}
			tagName = dataName;
		}
		
		Object value = new Object();
		boolean hasValue = true;
		if("".equals(dataName) || dataName == null){
			hasValue = false;
		}else{
			// A DataField supplies its own value and dataName is not used to look it up; a
			// KeyedCollection is searched by dataName, and a missing field becomes an
			// EMPFormatException.
			if(DataField.class.isAssignableFrom(dataElement.getClass())){
				value = ((DataField)dataElement).getValue();
			}else if(KeyedCollection.class.isAssignableFrom(dataElement.getClass())){
				try{
					value = ((KeyedCollection)dataElement).getDataValue(dataName);
				}catch(EMPException e){
					EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, "XMLTagFormat format failed! Field ["+dataName+"] not found!", null);
					throw new EMPFormatException("XMLTagFormat format failed! Field ["+dataName+"] not found!");
				}
			}
			// A null or empty value leaves out the value attribute, so the tag is written bare,
			// e.g. <amt/>.
			if("".equals(value) || value == null)
				hasValue = false;
		}
		
		retStr.append("<").append(tagName);
		if(hasValue){
			retStr.append(" value=\"");
			retStr.append(escapeAttr(String.valueOf(value)));
			retStr.append("\"");
		}
		// desc is added only when it is set and not empty.
		if(!"".equals(desc) && desc != null){
			retStr.append(" desc=\"").append(desc).append("\"");
		}
		
		if(appendAttrs != null){
			Iterator it = appendAttrs.keySet().iterator();
			while(it.hasNext()){
				String attrId = it.next().toString();
				// Keys that name this format's own settings are skipped, so they are not written
				// out as attributes.
				if("tagName".equals(attrId) || "dataName".equals(attrId) || "desc".equals(attrId)){
					continue;
				}
				String attrValue = appendAttrs.get(attrId).toString();
				retStr.append(" ").append(attrId).append("=\"");
				retStr.append(attrValue).append("\"");		
			}
		}
		retStr.append("/>");

		return retStr.toString();
	}

	/**
	 * Replaces the five XML special characters, e.g. a<"b" becomes a&lt;&quot;b&quot;.
	 */
	static String escapeAttr(String s) {
		// The buffer starts at the input length and grows as entities lengthen the text.
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&apos;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Reverses escapeAttr, e.g. a&lt;&quot;b&quot; becomes a<"b".
	 */
	static String unescapeAttr(String s) {
		StringBuffer out = new StringBuffer(s.length());
		int i = 0;
		while (i < s.length()) {
			// Each known entity is matched at position i, and i then moves past its whole length.
			// An unknown "&" is copied as is. Because this is a single pass, "&amp;lt;" becomes
			// "&lt;" and not "<".
			if (s.startsWith("&amp;", i)) { out.append('&'); i += 5; }
			else if (s.startsWith("&lt;", i)) { out.append('<'); i += 4; }
			else if (s.startsWith("&gt;", i)) { out.append('>'); i += 4; }
			else if (s.startsWith("&quot;", i)) { out.append('"'); i += 6; }
			else if (s.startsWith("&apos;", i)) { out.append('\''); i += 6; }
			else { out.append(s.charAt(i)); i++; }
		}
		return out.toString();
	}

	public void format(StringBuffer sb, DataElement dataElement) throws EMPFormatException {
		sb.append(format(dataElement));
	}

	/**
	 * The element is looked up in the context by dataName, and a failed lookup is raised as
	 * EMPFormatException before formatting starts.
	 */
	public void format(StringBuffer sb, Context context) throws EMPFormatException {
		DataElement dataElement = null;
		try{
			dataElement = context.getDataElement(dataName);
		}catch(EMPException e){
			EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, "XMLTagFormat format failed! Field ["+dataName+"] not found!", null);
			throw new EMPFormatException("XMLTagFormat format failed! Field ["+dataName+"] not found!");
		}		
		sb.append(format(dataElement));
	}
	
	/**
	 * Returns how many characters were used, counted from offset up to just after "/>", or 0 when
	 * an optional tag is missing. Example: for <a value="5"/> at offset 0, "/>" is at 12, so it
	 * returns 14, and the value between index 10 and the closing quote at 11 is "5".
	 */
	public int unformat(String src,int offset,DataElement dataElement)throws EMPException {
		StringBuffer realTagName = new StringBuffer();
	    int b = -1;
	    b = XMLCommon.locateTag(src, offset, tagName, realTagName, this.getClass());	   	    
	    
	    // A tag without a "/>" after it counts as not found, just like a missing tag.
	    if(b==-1 || src.indexOf("/>",b) == -1){
	    	if(this.isRequired()){
	    		EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, "XMLTagFormat unformat failed! Required tag <"+realTagName+"> not found! ", null);
	    		throw new EMPFormatException("XMLTagFormat unformat failed! Required tag <"+realTagName+"> not found! ");
	    	}else{
	    		EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.DEBUG, 0, "XMLTagFormat : Tag <"+realTagName+"> not found, disposed. ", null);
	    		return 0;
	    	}    	
	    }	    
	    
    	int e = src.indexOf("/>",b);   
    	int v = src.indexOf("value=\"",b);   
    	int v1 = src.indexOf("\"",v+7);  
    	// v <= e keeps the value attribute inside this tag and not a later one. A tag without a
    	// value sets nothing, but its length is still returned so the parent can step past it.
    	if(v != -1 && v1 != -1 && v <= e){
    		String value = unescapeAttr(src.substring(v+7, v1));  
            // The name decides which field of a KeyedCollection gets the value; a DataField is
            // simply overwritten.
            String dataName = this.getDataName(src, offset);
            if(dataName != null){
            	if(DataField.class.isAssignableFrom(dataElement.getClass())){
            		((DataField)dataElement).setValue(value);
            	}else if(KeyedCollection.class.isAssignableFrom(dataElement.getClass())){
            		((KeyedCollection)dataElement).setDataValue(dataName, value);
            	}
            }else{
            	EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.INFO, 0, "XMLTagFormat unformat : Field ["+dataName+"] not found, value disposed.", null);
            }
        	return e - offset + 2;
    	}
    	
		return (e - offset + 2);
	}

	/**
	 * The name is read from the source first, because the context lookup needs it, and the element
	 * must be a DataField.
	 */
	public int unformat(String src, int offset, Context context) throws EMPException {
		String dataName = this.getDataName(src, offset);
		DataElement dataElement = context.getDataElement(dataName, DataField.class);
		return this.unformat(src, offset, dataElement);
	}

	/**
	 * Works out the same length as unformat without reading the value, and follows the same
	 * not-found rules: an exception if the tag is required, 0 if not.
	 */
	public int extract(Object src, int offset) throws EMPFormatException {
		StringBuffer realTagName = new StringBuffer();
	    int b = -1;
	    b = XMLCommon.locateTag((String)src, offset, tagName, realTagName, this.getClass());  
	    
		int e = ((String)src).indexOf("/>",b);
		if(b==-1 || e == -1){
	    	if(this.isRequired()){
	    		EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, "XMLTagFormat unformat failed! Required tag <"+realTagName+"> not found! ", null);
	    		throw new EMPFormatException("XMLTagFormat unformat failed! Required tag <"+realTagName+"> not found! ");
	    	}else{
	    		EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.DEBUG, 0, "XMLTagFormat : Tag <"+realTagName+"> not found, disposed. ", null);
	    		return 0;
	    	} 
		}
		return (e - offset + 2);
	}

	public String getDataName(Object src, int offset) throws EMPFormatException {
		return this.getDataName((String)src, offset);
	}
	
	/**
	 * Chooses the data name by dataNameType; each mode throws rather than return null.
	 */
	public String getDataName(String src, int offset) throws EMPFormatException {
		String dataName = null;
		String dataNameAttr = this.dataNameAttr;
		if(dataNameAttr == null)
			dataNameAttr = "name";
		
		// 1 means the tag name and 2 means an attribute value. Anything else, including 0 (the
		// wrap default) and -1 (unset), uses dataName first and then the tag name.
		switch(this.dataNameType){
		case 1 :
			// data name is the tag name
			dataName = this.tagName;
			if("*".equals(dataName)){
				dataName = XMLCommon.getNextTagName(src, offset);
			}
			if(dataName==null){
				throw new EMPFormatException("XMLTagFormat unformat failed! Can't find tagName ["+this.tagName+"] for formatElement ["+this.toString()+"]!");
			}
			break;
		case 2 :
			// data name is read from the dataNameAttr attribute
			int b = src.indexOf(" "+dataNameAttr+"=\"", offset);
			int b1 = src.indexOf("\"",b);
		    int e = src.indexOf("\"",b1+1);
		    if( b!=-1 && b1!=-1 &&  e != -1)
		    	dataName = src.substring(b1+1,e);
			if(dataName==null){
				throw new EMPFormatException("XMLTagFormat unformat failed! Can't find dataNameAttr ["+dataNameAttr+"] for formatElement ["+this.toString()+"]!");
			}
			break;
		default	:
			dataName = this.dataName;
			if(dataName == null || "".equals(dataName))
				dataName = this.tagName;
			if("*".equals(dataName)){
				dataName = XMLCommon.getNextTagName(src, offset);
			}
			if(dataName==null){
				throw new EMPFormatException("XMLTagFormat unformat failed! formatElement ["+this.toString()+"]'s dataName paramater not set!");
			}
		}
    	
    	return dataName;
	}
	
	public String toString() {
		return this.toString(0);
	}
	
	/**
	 * Writes the configuration as an <xmlTag .../> line indented by tabCount tabs, followed by
	 * each decorator at the same indent.
	 */
	public String toString(int tabCount) {
		StringBuffer buf = new StringBuffer();
		for(int i=0 ;i<tabCount ;i++){
			buf.append("\t");
		}
		buf.append("<xmlTag dataName=\"").append(dataName);
		buf.append("\" tagName=\"").append(tagName);
		buf.append("\" desc=\"").append(desc).append("\"/>\n");
		
		for(int i = 0 ; i < this.getDecorators().size() ;i++){
			FormatElement fmt = (FormatElement)this.getDecorators().get(i);
			buf.append(fmt.toString(tabCount));
		}
		return buf.toString();
	}

	/**
	 * Gives the start index of the tag at or after offset; the callers above treat -1 as not
	 * found.
	 */
	public int locate(Object src, int offset) throws EMPFormatException {
		return XMLCommon.locateTag((String)src, offset, tagName, new StringBuffer(), this.getClass());    
	}
}
