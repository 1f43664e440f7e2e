/*
 * Date field tag that renders a single text input. The input holds the escaped field value, or an
 * empty value when there is none, followed by the required marker when the field is required.
 */
package com.obmerex.emp.ext.tag.field;

import com.obmerex.emp.data.KeyedCollection;

/**
 * EXT 类型：日期控件
 */
public class EMPExtDate extends EMPExtFieldBase {
	private static final long serialVersionUID = 1L;
	protected String getType(){
		return "Date";		
	}
	protected boolean isDftFlatInTable(){
		return true;
	}
	protected String getInnerHtml(KeyedCollection kColl){
		
		StringBuffer sb = new StringBuffer();
		sb.append("<input name='").append(id);
		sb.append("' class='emp_field_text_input' value='");
		String value = getValue(kColl);
		// Escaping keeps quotes in the value from closing the single-quoted attribute.
		sb.append(escapeAttr(value == null ? "" : value)).append("'/>");
		if(isRequired())
			sb.append(getRequiredStr());
		
		return sb.toString();
	}
	
	
	
	
	/**
	 * Copies only the base attributes, because this class adds no fields.
	 */
	public Object clone(){
		EMPExtDate tag = new EMPExtDate();
		copyAttrsTo(tag);		
		return tag;
	}

	/**
	 * Same five-character escaping as in EMPExtTagSupport, where that method is private.
	 */
	private static String escapeAttr(String s){
		StringBuffer sb = new StringBuffer(s.length());
		for(int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			switch(c){
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '\'': sb.append("&#39;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
