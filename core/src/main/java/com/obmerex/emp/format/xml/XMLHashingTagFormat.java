/*
 * Converts a single data value to and from an XML fragment of the form
 * <head><name>tagName</name><value>escaped value</value></head>, where the four tag names come
 * from the setters. The two format overloads that take a StringBuffer both end in
 * format(DataElement). That method reads the value directly from a DataField, or by dataName from
 * a KeyedCollection; the Context overload only resolves dataName first. unformat reads the name
 * text, requires it to equal tagName, and stores the unescaped value text back into the element.
 * Like extract, it returns how many characters were consumed from offset up to and including the
 * closing head tag.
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

/**
 * 解析如xml标记中的值，先解nameTag，如果标记匹配，则取出valueTag的值，
 * 格式为 <headTag><nameTag>tagName</nameTag><valueTag>值</valueTag></headTag>
 */

public class XMLHashingTagFormat extends FormatField{
	
	
	private String headTagName;//根标记，如<汇总信息>
	
	/**
	 * Text written inside the name tag and expected back when parsing; a null falls back to
	 * dataName, while the default "*" is written and compared literally.
	 */
	private String tagName="*";//标记名称
	
	private String valueTagName;//值标记名称，如数值标记<数值>
	
	private String nameTagName;//名称标记名称，如名称标记名称<名称>
	
	/**
	 * Key used to read or write the value in a KeyedCollection and to look the element up in a
	 * Context; null or empty makes format write an empty value tag, and null makes unformat
	 * discard the parsed value.
	 */
	private String dataName;


	/**
	 * 设置标记名称
	 * @param tagName
	 */
	public void setTagName(String tagName){
		this.tagName=tagName;
	}
	
	/**
	 * 设置dataName
	 */
	public void setDataName(String dataName){
		this.dataName=dataName;
	}

	/**
	 * 获取dataName
	 */
	public String getDataName(){
		return dataName;
	}
	
	/**
	 * 获取标记名称
	 * @return tagName
	 */
	public String getTagName(){
		return tagName;
	}
	
	/**
	 * Builds the whole fragment as a new String, for example head "sum", name "n", value "v",
	 * tagName "amt" and value 5 give <sum><n>amt</n><v>5</v></sum>; only the value is escaped, and
	 * tagName is appended as is.
	 */
	public Object format(DataElement dataElement) throws EMPFormatException {
		StringBuffer retStr=new StringBuffer();
		String headName=headTagName;
		// A local copy, so a null field falls back to dataName here without changing the field.
		String tagName=this.tagName;
		if(tagName==null)
			tagName=dataName;
		Object value=new Object();
		boolean hasValue=true;
		// Only a non-empty dataName triggers reading a value; otherwise hasValue stays false and
		// the value tag is left empty.
		if(!"".equals(dataName)&&dataName!=null){
			if(DataField.class.isAssignableFrom(dataElement.getClass()))
				value=((DataField)dataElement).getValue();
			else if(KeyedCollection.class.isAssignableFrom(dataElement.getClass())){
				try {
					// A missing key is logged and rethrown as an EMPFormatException that carries
					// only the message.
					value=((KeyedCollection)dataElement).getDataValue(dataName);
				} catch (EMPException e) {
					EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0,
							"XMLFullTagFormat format failed! Field ["
									+ dataName + "] not found!", null);

					throw new EMPFormatException(
							"XMLFullTagFormat format failed! Field ["
									+ dataName + "] not found!");
				}
			}
			// A null value becomes an empty value tag rather than the text "null".
			if(value==null){
				value="";
			}
		}else{
			hasValue=false;
		}
		
		retStr.append("<").append(headTagName).append(">");
		retStr.append("<").append(nameTagName).append(">");
		retStr.append(tagName);
		retStr.append("</").append(nameTagName).append(">");
		retStr.append("<").append(valueTagName).append(">");
		if(hasValue)
			retStr.append(XMLTagFormat.escapeAttr(String.valueOf(value)));
		retStr.append("</").append(valueTagName).append(">");
		retStr.append("</").append(headTagName).append(">");
		return retStr.toString();
	}

	public void format(StringBuffer sb, DataElement dataElement)
			throws EMPFormatException {
		sb.append(format(dataElement));
	}

	/**
	 * Resolves dataName in the context and formats that element; a lookup failure becomes an
	 * EMPFormatException.
	 */
	public void format(StringBuffer sb, Context context)
			throws EMPFormatException {
		DataElement dataElement=null;
		try {
			dataElement=context.getDataElement(dataName);
		} catch (EMPException e) {
			EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, "XMLFullTagFormat format failed! Field [" + dataName + "] not found!", null);
			
			throw new EMPFormatException("XMLFullTagFormat format failed! Field [" + dataName + "] not found!");
		}
		sb.append(format(dataElement));
	}

	/**
	 * Parses from offset without checking for the head tag's opening. The name is the text between
	 * the first '>' after the first occurrence of nameTagName and the next "</", so nameTagName is
	 * matched as plain text, not as a tag.
	 */
	public int unformat(String src, int offset, DataElement dataElement)
			throws EMPException {
		int start = src.indexOf(nameTagName, offset);
		//取nameTagName值
		start=src.indexOf(">", start);
		int end=src.indexOf("</", start);
		String nameValue=src.substring(start+1, end);
		
		if(nameValue!=null&&!nameValue.equals("")){
			// Unlike format, this writes dataName into the tagName field itself, so later calls
			// see the changed value.
			if(tagName==null){
				tagName=dataName;
			}
			
			// Exact, case-sensitive comparison, so when tagName is "*", any name text other than
			// "*" fails.
			if(!nameValue.equals(tagName)){
				EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, "XMLHashingTagFormat unformat failed! Tag <" + tagName + "> not found! ", null);
	            throw new EMPFormatException("XMLHashingTagFormat unformat failed! Tag <" + tagName + "> not found! ");
			}
			
			// The value is located the same way, searching from the end of the name text.
			start = src.indexOf(valueTagName, end);
			start=src.indexOf(">", start);
			end=src.indexOf("</", start);
			String valueValue=XMLTagFormat.unescapeAttr(src.substring(start+1, end));
			if(dataName!=null){
				if(DataField.class.isAssignableFrom(dataElement.getClass()))
				((DataField)dataElement).setValue(valueValue);
				else if(KeyedCollection.class.isAssignableFrom(dataElement.getClass()))
					((KeyedCollection)dataElement).setDataValue(dataName, valueValue);
			}else{
				EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.INFO, 0,
								"XMLHashingTagFormat unformat : Field [" + dataName
										+ "] not found, value disposed.", null);
			}
		}else{
			EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, "XMLHashingTagFormat unformat failed! Tag <" + tagName + "> not found! ", null);
            throw new EMPFormatException("XMLHashingTagFormat unformat failed! Tag <" + tagName + "> not found! ");
		}
		
		// The consumed length runs to the first closing head tag after offset; for
		// <h><n>a</n><v>1</v></h> at offset 0, "</h>" starts at 19 and its '>' is at 22, giving
		// 23, the whole fragment.
		start = src.indexOf("</" + headTagName + ">", offset);
        if (start == -1) {
            EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, "XMLHashingTagFormat unformat failed! Required tag <" + headTagName + "> not found! ", null);
            throw new EMPFormatException("XMLHashingTagFormat unformat failed! Required tag <" + headTagName + "> not found! ");
        }
        end = src.indexOf(">", start);

        if (end == -1) {
        	EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, "XMLHashingTagFormat unformat failed! Required tag <" + headTagName + "> not found! ", null);
            throw new EMPFormatException("XMLHashingTagFormat unformat failed! Required tag <" + headTagName + "> not found! ");
        }

        return end - offset + 1;
	}

	/**
	 * Resolves dataName in the context as a DataField and parses into it; lookup errors propagate
	 * as EMPException unchanged.
	 */
	public int unformat(String src, int offset, Context context)
			throws EMPException {
		DataElement dataElement=context.getDataElement(dataName, DataField.class);
		return unformat(src,offset,dataElement);
	}

	/**
	 * Measures the fragment's length without reading it, using the same closing-head search as
	 * unformat; src must be a String for the cast to succeed.
	 */
	public int extract(Object src, int offset) throws EMPFormatException {
		String strSrc=(String)src;
	    int start = strSrc.indexOf("</" + headTagName + ">", offset);
	    if (start == -1) {
	        EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, "XMLHashingTagFormat unformat failed! Required tag <" + headTagName + "> not found! ", null);
	        throw new EMPFormatException("XMLHashingTagFormat unformat failed! Required tag <" + headTagName + "> not found! ");
	        }
	    int end = strSrc.indexOf(">", start);
	
	    if (end == -1) {
	    	EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, "XMLHashingTagFormat unformat failed! Required tag <" + headTagName + "> not found! ", null);
	        throw new EMPFormatException("XMLHashingTagFormat unformat failed! Required tag <" + headTagName + "> not found! ");
	        }
	
	    return end - offset + 1;
	}
	
	 /**
	  * Writes the configuration as one self-closing xmlFullTag element indented by tabCount tabs,
	  * followed by each decorator's own description at the same indent.
	  */
	 public String toString(int tabCount) {
	        StringBuffer buf = new StringBuffer();
	        for (int i = 0; i < tabCount; i++) {
	            buf.append("\t");
	        }
	        buf.append("<xmlFullTag dataName=\"");
	        buf.append(dataName);
	        buf.append("\" headTagName=\"");
	        buf.append(headTagName);
	        buf.append("\" tagName=\"");
	        buf.append(tagName);
	        buf.append("\" nameTagName=\"");
	        buf.append(nameTagName);
	        buf.append("\" valueTagName=\"");
	        buf.append(valueTagName).append("\"/>");
	        for (int i = 0; i < getDecorators().size(); i++) {
	            FormatElement fmt = (FormatElement) getDecorators().get(i);
	            buf.append(fmt.toString(tabCount));
	        }
	        return buf.toString();
	 }

	public String getHeadTagName() {
		return headTagName;
	}

	/**
	 * 设置根标记
	 * @param headTagName
	 */
	public void setHeadTagName(String headTagName) {
		this.headTagName = headTagName;
	}

	public String getNameTagName() {
		return nameTagName;
	}

	/**
	 * 设置名称标记
	 * @param nameTagName
	 */
	public void setNameTagName(String nameTagName) {
		this.nameTagName = nameTagName;
	}

	public String getValueTagName() {
		return valueTagName;
	}

	/**
	 * 设置数值标记
	 * @param valueTagName
	 */
	public void setValueTagName(String valueTagName) {
		this.valueTagName = valueTagName;
	}

	
	
}
