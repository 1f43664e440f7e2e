/*
 * Format element that maps one data value to an XML element and back. format reads the value from
 * a DataField, or from a KeyedCollection by dataName, and writes <tag attrs>value</tag>; empty
 * values are handed to XMLTagFormat. unformat locates the tag with XMLCommon and reads either the
 * element body or the value attribute of a self-closing tag. It stores that value under the name
 * chosen by getDataName and returns how many characters were consumed from offset. extract
 * measures the same span without storing anything, and dataNameType selects how getDataName
 * derives the target name when reading.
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

/**
 * Full标签格式化类，提供XML写和读的支持。 可以拥有子格式化类。
 */
public class XMLFullTagFormat extends FormatField {

	/**
	 * "*" means the tag name comes from dataName when writing and from the next tag in the input
	 * when reading.
	 */
	private String tagName = "*"; // 格式化后在XML转换的标签名

	private String dataName; // 数据元素名（Field、table名或者Record名）

	private String desc; // 标签描述

	/**
	 * These extra attributes are written on the start tag, except the keys tagName, dataName and
	 * desc, which format skips.
	 */
	private Map appendAttrs; // 追加的属性集

	/**
	 * Mode 1 takes the name from the tag and mode 2 from an attribute; any other value, including
	 * the default -1, uses dataName. See getDataName.
	 */
	private int dataNameType = -1;
	
	/**
	 * This is the attribute read in mode 2; null means "name".
	 */
	private String dataNameAttr = null;

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	@Override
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
		return dataNameAttr;
	}
	
	public int getDataNameType() {
		return dataNameType;
	}
	
	public void setAttributes(Map appendAttrs) {
		this.appendAttrs = appendAttrs;
	}

	@Override
	public String getDataName() {
		return dataName;
	}

	public String getDesc() {
		return desc;
	}
	
	public String getTagName() {
		return tagName;
	}


	public Map getAttributes() {
		return appendAttrs;
	}

	@Override
	public Object format(DataElement dataElement) throws EMPFormatException {
		StringBuffer retStr = new StringBuffer();
		String tagName = this.tagName;
		// 如果tagName是*，则标签名为“dataName”。
		if ("*".equals(tagName)) {
			// 当*号且dataName为空的时候，抛出异常
			if ("".equals(this.dataName) || this.dataName == null) {
				EMPLog.log(
						EMPConstance.EMP_FORMAT,
						EMPLog.ERROR,
						0,
						"XMLFullTagFormat format failed! dataName should not be null or empty when tagName not set!",
						null);
				throw new EMPFormatException(
						"XMLFullTagFormat format failed! dataName should not be null or empty when tagName not set!");
			}
			tagName = dataName;
		}
		// This non-empty placeholder is replaced only when dataElement is a DataField or a
		// KeyedCollection.
		Object value = new Object();
		boolean hasValue = true; // 是否有值（没值则按空值格式化）
		// 开始获取值的过程，如果发生异常，则抛出异常
		if (!"".equals(dataName) && this.dataName != null) {
			// A DataField supplies its own value, so dataName only has to be non-empty here. A
			// KeyedCollection is asked for the member named dataName, and a failed lookup becomes
			// an EMPFormatException.
			if (DataField.class.isAssignableFrom(dataElement.getClass())) {
				value = ((DataField) dataElement).getValue();
			} else if (KeyedCollection.class.isAssignableFrom(dataElement
					.getClass())) {
				try {
					value = ((KeyedCollection) dataElement)
							.getDataValue(dataName);
				} catch (EMPException e) {
					EMPLog.log(
							EMPConstance.EMP_FORMAT,
							EMPLog.ERROR,
							0,
							"XMLFullTagFormat format failed! Field [" + dataName
									+ "] not found!", null);
					throw new EMPFormatException(
							"XMLFullTagFormat format failed! Field [" + dataName
									+ "] not found!");
				}
			}
			// 判断是否有值
			if ("".equals(value) || value == null) {
				hasValue = false;
			}
		} else {
			hasValue = false;
		}
		// 判断是否有值
		if (hasValue) { // 有值的话
			// 输出标签开始
			retStr.append("<").append(tagName);
			// 判断是否有描述信息
			if (!"".equals(this.desc) && this.desc != null) {
				retStr.append(" desc=\"").append(this.desc).append("\"");
			}
			// 判断是否有其他附加信息
			if (appendAttrs != null) {
				Iterator it = appendAttrs.keySet().iterator();
				while (it.hasNext()) {
					String attrId = it.next().toString();
					// These keys mirror this element's own settings and are left out of the
					// attributes. Attribute values are appended as they are, while the body goes
					// through escapeAttr.
					if ("tagName".equals(attrId) || "dataName".equals(attrId)
							|| "desc".equals(attrId))
						continue;
					String attrValue = appendAttrs.get(attrId).toString();
					retStr.append(" ").append(attrId).append("=\"");
					retStr.append(attrValue).append("\"");
				}
			}
			retStr.append(">");
			// String.valueOf writes non-string values through their toString, and the result
			// passes through XMLTagFormat.escapeAttr.
			retStr.append(XMLTagFormat.escapeAttr(String.valueOf(value)));
			// 输出标签结束
			retStr.append("</").append(tagName).append(">");
		} else { // 无值的话
			// 生成一个NullTagFormat，用这个类输出空值的格式化形式
			XMLTagFormat nullTagFormat = new XMLTagFormat();
			// 设置属性
			nullTagFormat.setTagName(tagName);
			// The description and attributes are passed along to XMLTagFormat, which writes the
			// empty form of the element.
			nullTagFormat.setDesc(this.desc);
			nullTagFormat.setAttributes(appendAttrs);
			// 格式化
			retStr.append(nullTagFormat.format(dataElement));
		}

		return retStr.toString();
	}

	@Override
	public void format(StringBuffer sb, DataElement dataElement) throws EMPFormatException {
		sb.append(format(dataElement));
		
	}

	
	@Override
	public void format(StringBuffer sb, Context context) throws EMPFormatException {
		DataElement dataElement=null;
		try {
			// The element is looked up in the context by dataName, then formatted as in
			// format(DataElement).
			dataElement = context.getDataElement(this.dataName);
		} catch (EMPException e) {
			EMPLog.log(
					EMPConstance.EMP_FORMAT,
					EMPLog.ERROR,
					0,
					"XMLFullTagFormat format failed! Field [" + dataName
							+ "] not found!", null);
			throw new EMPFormatException(
					"XMLFullTagFormat format failed! Field [" + dataName
							+ "] not found!");
		}
		sb.append(format(dataElement));
	}

	@Override
	public int unformat(String src, int offset, DataElement dataElement) throws EMPException {
		// 构造变量
		StringBuffer realTagName = new StringBuffer();
		int tagIndex = -1;
		// 源字符串查找到tagName并得到偏移量
		tagIndex = XMLCommon.locateTag(src, offset, tagName, realTagName, this.getClass());
		// If the tag is missing, or neither '>' nor '/>' follows it, a required element fails. An
		// optional one returns 0, so nothing is consumed and no value is set.
		if(tagIndex==-1||(src.indexOf(">", tagIndex)==-1&&src.indexOf("/>", tagIndex)==-1)){
			if(this.isRequired()){
				EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0,
						"XMLFullTagFormat unformat failed! Required tag <"
								+ realTagName + "> not found! ", null);
				throw new EMPFormatException("XMLFullTagFormat unformat failed! Required tag <"
						+ realTagName + "> not found! ");
			}else{
				EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.DEBUG, 0,
						"XMLFullTagFormat : Tag <"
								+ realTagName + "> not found, disposed. ", null);
				return 0;
			}
		}
		// 找得到第一个大于号的位置
		int gtIndex = src.indexOf(">", tagIndex);
		// 找得到自闭合标签的位置
		int selfCloseIndex = src.indexOf("/>", tagIndex);
		
		// A missing end marker becomes Integer.MAX_VALUE so the comparison below picks whichever
		// end is found first.
		if(gtIndex==-1)gtIndex=Integer.MAX_VALUE;
		if(selfCloseIndex==-1)selfCloseIndex=Integer.MAX_VALUE;
		
		// 是否有大于号，且大于号在自闭合之前
		String value = new String();
		int retLen;
		// A '>' before '/>' means an element with a body. For example, with src "<a>x</a>" at
		// offset 0, '>' is at 2 and "</a>" at 4, with its '>' at 7. The value is "x", and 7-0+1 =
		// 8 characters are consumed.
		if (gtIndex < selfCloseIndex) {
			int endTagIndex = src
					.indexOf("</" + realTagName + ">", gtIndex);
			int endGtIndex = src.indexOf(">", endTagIndex);
			// 判断一下结束标签是否找得到
			if (endTagIndex == -1 || endGtIndex == -1) {
				EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0,
						"XMLFullTagFormat unformat failed! Tag <"
								+ realTagName + "> not found! ", null);
				throw new EMPFormatException("XMLFullTagFormat unformat failed! Tag <"
						+ realTagName + "> not found! ");
			} else {// 结束标签找得到
				// 结束标签后大于号的下标与开始的下标的差就是包括字串
				value = XMLTagFormat.unescapeAttr(src.substring(gtIndex + 1,endTagIndex ));
				retLen = endGtIndex - offset + 1;
				// An empty body consumes the element but leaves the data untouched.
				if("".equals(value))
					return retLen;
			}
		} else {
			// 保证自闭标签有值的情况
			int valueIndex = src.indexOf("value=\"", tagIndex);
			int valueEndIndex = src.indexOf("\"", valueIndex+7);
			if(valueIndex==-1||valueEndIndex==-1||valueIndex>selfCloseIndex){
				// Without a usable value attribute, the tag is consumed and nothing is stored.
				return selfCloseIndex - offset + 2;
			}
			value = XMLTagFormat.unescapeAttr(src.substring(valueIndex+7, valueEndIndex));
			retLen = selfCloseIndex - offset + 2;
		}
		
		// The target name comes from getDataName, which throws rather than returning null when no
		// name can be found.
		String dataName = this.getDataName(src, offset);
		if (dataName != null) {
			// 如果dataElement是DataField
			if (DataField.class.isAssignableFrom(dataElement.getClass())) {
				((DataField) dataElement).setValue(value);
			} else if (KeyedCollection.class.isAssignableFrom(dataElement
					.getClass())) {
				((KeyedCollection) dataElement).setDataValue(dataName, value);
			}
		}else {
			EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.INFO, 0,
					"XMLFullTagFormat unformat : Field [" + dataName
							+ "] not found, value disposed.", null);
		}
		return retLen;
		
	}

	@Override
	public int unformat(String src, int offset, Context context) throws EMPException {
		
		// The name is resolved from the input first, and the context is asked for a DataField of
		// that name, which then receives the value.
		String dataName = this.getDataName(src, offset);
		DataElement dataElement = context.getDataElement(dataName,
				DataField.class);
		return this.unformat(src, offset, dataElement);
	}

	@Override
	public int extract(Object src, int offset) throws EMPFormatException {
		// 构造变量
		StringBuffer realTagName = new StringBuffer();
		int tagIndex = -1;
		// 源字符串查找到tagName并得到偏移量
		tagIndex = XMLCommon.locateTag((String) src, offset, tagName, realTagName,
				this.getClass());
		// 找得到第一个大于号的位置
		int gtIndex = ((String)src).indexOf(">", tagIndex);
		// 找得到自闭合标签的位置
		int selfCloseIndex = ((String)src).indexOf("/>", tagIndex);
		
		// This follows unformat's search and length rules but stores nothing. The positions found
		// above are used only once tagIndex is not -1.
		if(tagIndex==-1||(gtIndex==-1&&selfCloseIndex==-1)){
			if(this.isRequired()){
				EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0,
						"XMLFullTagFormat unformat failed! Required tag <"
								+ realTagName + "> not found! ", null);
				throw new EMPFormatException("XMLFullTagFormat unformat failed! Required tag <"
						+ realTagName + "> not found! ");
			}else{
				EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.DEBUG, 0,
						"XMLFullTagFormat : Tag <"
								+ realTagName + "> not found, disposed. ", null);
				return 0;
			}
		}
		
		if(gtIndex==-1)gtIndex=Integer.MAX_VALUE;
		if(selfCloseIndex==-1)selfCloseIndex=Integer.MAX_VALUE;
		
		// 是否有大于号，且大于号在自闭合之前
		if (gtIndex < selfCloseIndex) {
			int endTagIndex = ((String)src)
					.indexOf("</" + realTagName + ">", gtIndex);
			int endGtIndex = ((String)src).indexOf(">", endTagIndex);
			// 判断一下结束标签是否找得到
			if (endTagIndex == -1 || endGtIndex == -1) {
				EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0,
						"XMLFullTagFormat unformat failed! Tag <"
								+ realTagName + "> not found! ", null);
				throw new EMPFormatException("XMLFullTagFormat unformat failed! Tag <"
						+ realTagName + "> not found! ");
			} else {// 结束标签找得到
				// 结束标签后大于号的下标与开始的下标的差就是包括字串
				return endGtIndex - offset + 1;
			}
		} else {
			// The length runs through '/>', that is, 2 characters past its start.
			return selfCloseIndex - offset + 2;
		}
		
	}

	public String getDataName(Object src, int offset) 	throws EMPFormatException {
		return this.getDataName((String)src, offset);
	}
	
	public String getDataName(String src, int offset) 	throws EMPFormatException {
		String dataName = null;
		// When unset, the attribute used in mode 2 defaults to "name".
		String dataNameAttr = this.dataNameAttr;
		if(dataNameAttr==null){
			dataNameAttr = "name";
		}
		// 如果有dataNameType，则按照不同的dataNameType来进行选择
		switch(dataNameType){
		case 1:// 标签名模式

			dataName = tagName;
			if ("*".equals(dataName)) {
				// With "*" the name is the next tag at offset, which is null when no tag follows.
				dataName = XMLCommon.getNextTagName(src, offset);
			}
			if (dataName == null) {
				throw new EMPFormatException(
						"XMLFullTagFormat unformat failed! Can't find tagName ["
								+ tagName + "] for formatElement [" + this.toString() + "]!");
			}
			break;
		case 2:// 属性模式
			// The leading space keeps the search from matching a longer attribute name that ends
			// in the same text. For example, <f name="amt">1</f> yields "amt".
			int attrIndex = src.indexOf(" " + dataNameAttr + "=" + "\"", offset);
			int quoteIndex = src.indexOf("\"", attrIndex);
			int closeQuoteIndex = src.indexOf("\"", quoteIndex + 1);
			if(attrIndex!=-1&&quoteIndex!=-1&&closeQuoteIndex!=-1)
				dataName = src.substring(quoteIndex+1, closeQuoteIndex);
			if (dataName == null) {
				throw new EMPFormatException(
						"XMLFullTagFormat unformat failed! Can't find dataNameAttr ["
								+ dataNameAttr + "] for formatElement [" + this.toString() + "]!");
			}
			break;
		default:// 字段名模式
			// The name comes from dataName, else from tagName, and for "*" from the next tag name
			// in the input.
			dataName = this.dataName;
			if(dataName==null||"".equals(dataName))
			// 如果dataName为空，就用标签名代替，而dataElement就是最近的符合条件的对象
			dataName = tagName;
			if ("*".equals(dataName)) {
				dataName = XMLCommon.getNextTagName(src, offset);
			}
			if (dataName == null) {
				throw new EMPFormatException(
						"XMLFullTagFormat unformat failed! formatElement [" + this.toString() + "]'s dataName paramater not set!");
			}
			break;
		}
		
		
		return dataName;
	}
	
	@Override
	public String toString(int tabCount){
		StringBuffer buf = new StringBuffer();
		for(int i=0;i<tabCount;i++){
			buf.append("\t");
		}
		// Unset fields print as the text null, and decorators follow at the same indentation.
		buf.append("<xmlFullTag dataName=\"").append(this.dataName);
		buf.append("\" tagName=\"").append(this.tagName);
		buf.append("\" desc=\"").append(this.desc).append("\"/>");
		
		
		for(int i=0;i<getDecorators().size();i++){
			FormatElement fmt = (FormatElement)getDecorators().get(i);
			buf.append(fmt.toString(tabCount));
		}
		return buf.toString();
	}

	@Override
	public int locate(Object src, int offset) throws EMPFormatException {
		// Only the position is returned; the buffer holding the resolved tag name is discarded.
		return XMLCommon.locateTag((String) src, offset, this.tagName,
				new StringBuffer(), this.getClass() );
	}
}
