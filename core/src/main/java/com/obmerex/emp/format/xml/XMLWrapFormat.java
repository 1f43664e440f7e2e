/*
 * Groups child formats inside an optional wrapping element <tagName>...</tagName>. format writes
 * the opening tag, lets KeyedFormat format the children into the same buffer, then closes the tag;
 * any failure in a child is reported as one EMPFormatException that names the wrap tag. initialize
 * passes the wrap's dataNameType and dataNameAttr to XMLTagFormat and XMLFullTagFormat children
 * that left them unset, so it has to run after the children are added and before they parse.
 * extract measures how far the element reaches, and removeDecoration strips the wrapper so the
 * inner content can be parsed.
 */
package com.obmerex.emp.format.xml;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.data.DataElement;
import com.obmerex.emp.format.EMPFormatException;
import com.obmerex.emp.format.FormatElement;
import com.obmerex.emp.format.KeyedFormat;
import com.obmerex.emp.log.EMPLog;

public class XMLWrapFormat extends KeyedFormat {
	private String tagName;
	/**
	 * 0 sends children with no setting of their own to the default branch of
	 * XMLTagFormat.getDataName, which uses dataName and then the tag name.
	 */
	private int dataNameType = 0;
	private String dataNameAttr = "name";
	
	public void setDataNameAttr(String dataNameAttr) {
		this.dataNameAttr = dataNameAttr;
	}

	public void setDataNameType(int dataNameType) {
		this.dataNameType = dataNameType;
	}
	
	/**
	 * @param tagName the tagName to set
	 */
	public void setTagName(String tagName) {
		this.tagName = tagName;
	}
	
	/**
	 * Passes the data name settings down to child tag formats that did not set their own.
	 */
	public void initialize(){
		for(int i = 0; i < fmtElements.size() ; i++){
			FormatElement element = (FormatElement)fmtElements.get(i);
			// A type of -1 and a null attribute mean the child set nothing, so a value the child
			// set itself is never overwritten.
			if(element instanceof XMLFullTagFormat){
				XMLFullTagFormat aElement = (XMLFullTagFormat)element;
				if(aElement.getDataNameType() == -1)
					aElement.setDataNameType(this.dataNameType);
				if(aElement.getDataNameAttr()==null)
						aElement.setDataNameAttr(this.dataNameAttr);
			}else if(element instanceof XMLTagFormat){
				XMLTagFormat aElement = (XMLTagFormat)element;
				if(aElement.getDataNameType() == -1)
					aElement.setDataNameType(this.dataNameType);
				if(aElement.getDataNameAttr()==null)
						aElement.setDataNameAttr(this.dataNameAttr);
			}
		}
			
	}

	public Object format(DataElement dataElement) throws EMPFormatException {
		StringBuffer sb = new StringBuffer();
		String wrapTag = tagName;
		
		boolean isWrapTag = true;
		// A null or empty tagName writes the children with no wrapper around them.
		if(wrapTag==null || "".equals(wrapTag))
			isWrapTag = false;
		else
			sb.append("<").append(wrapTag).append(">");
		
		try{
			super.format(sb,dataElement);
		}catch(Exception e){
			EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, "XMLWrapFormat format failed! Wrap <"+wrapTag+"> format error! ", null);
			throw new EMPFormatException("XMLWrapFormat format failed! Wrap <"+wrapTag+"> format error! ");
		}
		if(isWrapTag)
			sb.append("</").append(wrapTag).append(">");
		return sb.toString();
	}

	public Object format(Context context) throws EMPFormatException {
		StringBuffer sb = new StringBuffer();
		String wrapTag = tagName;
		
		boolean isWrapTag = true;
		if(wrapTag==null || "".equals(wrapTag))
			isWrapTag = false;
		else
			sb.append("<").append(wrapTag).append(">");
		
		try{
			super.format(sb,context);
		}catch(Exception e){
			EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, "XMLWrapFormat format failed! Wrap <"+wrapTag+"> format error! ", null);
			throw new EMPFormatException("XMLWrapFormat format failed! Wrap <"+wrapTag+"> format error! ");
		}
		if(isWrapTag)
			sb.append("</").append(wrapTag).append(">");
		return sb.toString();
	}
	
	public void format(StringBuffer sb, DataElement dataElement) throws EMPFormatException {
		sb.append(this.format(dataElement));
	}

	public void format(StringBuffer sb, Context context) throws EMPFormatException {
		sb.append(this.format(context));
		
	}



	/**
	 * With a tag, the extent runs from offset through the ">" of the first matching close tag.
	 * Example: <w><a value="1"/></w> at offset 0 finds </w> at 17 and returns 21, the full length.
	 */
	public int extract(Object src, int offset) throws EMPFormatException {
		if(!("".equals(tagName) || tagName == null)){
			StringBuffer realTagName = new StringBuffer();
		    int b = XMLCommon.locateTag((String)src, offset, tagName, realTagName, this.getClass());
		    if(b==-1){
				throw new EMPFormatException("Invalidation define:attribute tagName="+tagName+" defined in format element "+
						        this.getName()+" unmatch the parkage string!");
			}
			// realTagName holds the name that locateTag actually found, which is what makes the
			// close tag match.
			int e = ((String)src).indexOf("</"+realTagName+">", b);
			int e1 = ((String)src).indexOf(">", e);
			if(e==-1 || e1 == -1){
        		EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, "XMLWrapFormat unformat failed! Tag <"+realTagName+"> not found! ", null);
        		throw new EMPFormatException("XMLWrapFormat unformat failed! Tag <"+realTagName+"> not found! ");
				
			}
			return e1 - offset + 1;
		}
		// no wrap tag: the extent is the furthest end reached by any child element
        int maxe = -1;
        for(int i = 0;i<fmtElements.size();i++){
        	FormatElement element = (FormatElement)fmtElements.get(i);
        	int e ;
        	if(src!=null && (src instanceof String)){
            	// Children search a substring that starts at offset, so each end they return is
            	// measured from offset.
            	String tmp = ((String)src).substring(offset);
            	int b = element.locate(tmp, 0);
            	e = element.extract(tmp,b)+b;       		
        	}
        		
        	else{
        		int b = element.locate(src, offset);
        		e = element.extract(src, b)+b;
        	}
        		        		
        	if(e>maxe) maxe = e;
        }
		return maxe;
	}

	/**
	 * Keeps what lies between the opening tag's ">" and the last ">" before the close tag.
	 * Example: <w><a/></w> gives <a/>. Inner text that does not end in a tag is cut off.
	 */
	public Object removeDecoration(Object src) throws EMPFormatException {
		if(!("".equals(tagName) || tagName == null)){
			
			String mySrc = src.toString();
			StringBuffer realTagName = new StringBuffer();
		    int b = XMLCommon.locateTag(mySrc, 0, tagName, realTagName, this.getClass());
		    int b1 = mySrc.indexOf(">",b);		    
			int e = mySrc.indexOf("</"+realTagName+">", b1);
			int e1 = mySrc.lastIndexOf(">", e);
			mySrc = mySrc.substring(b1+1,e1+1);
			return mySrc;
		}else
			return src;
		
	}
	
	public boolean isNeedDecorator() {
		return true;
	}
	
	public String toString() {
		return this.toString(0);
	}
	
	/**
	 * Children are indented one tab deeper than the xmlWrap lines, each followed by a newline;
	 * decorators come after at the wrap's own indent.
	 */
	public String toString(int tabCount) {
		StringBuffer buf = new StringBuffer();
		for(int i=0 ;i<tabCount ;i++){
			buf.append("\t");
		}
		buf.append("<xmlWrap>\n");
		for(int i = 0 ; i < fmtElements.size() ; i++){
			FormatElement fmt = (FormatElement)fmtElements.get(i);
			buf.append(fmt.toString(tabCount+1));
			buf.append("\n");
		}
		for(int i=0 ;i<tabCount ;i++){
			buf.append("\t");
		}
		buf.append("</xmlWrap>");
		
		for(int i = 0 ; i < this.getDecorators().size() ;i++){
			FormatElement fmt = (FormatElement)this.getDecorators().get(i);
			buf.append(fmt.toString(tabCount));
			buf.append("\n");
		}
		return buf.toString();
	}

	/**
	 * Gives the start index of the wrap tag at or after offset, found by XMLCommon.locateTag.
	 */
	public int locate(Object src, int offset) throws EMPFormatException {
		return XMLCommon.locateTag((String)src, offset, tagName, new StringBuffer(), this.getClass());    
	}
}
