/*
 * Date range field tag that renders two inputs, named id plus "_begin" and id plus "_end". Unlike
 * its parent, it writes no value and no required marker.
 */
package com.obmerex.emp.ext.tag.field;

import com.obmerex.emp.data.KeyedCollection;

/**
 * EXT 类型：一个区间的日期控件
 */
public class EMPExtDateSpace extends EMPExtDate {
	private static final long serialVersionUID = 1L;
	protected String getInnerHtml(KeyedCollection kColl){
		StringBuffer sb = new StringBuffer();
		sb.append("从：");
		// begin
		sb.append("<input name='").append(id);
		sb.append("_begin' class='emp_field_text_input'/>");
		sb.append("&nbsp;&nbsp;到：");
		// end 
		sb.append("<input name='").append(id);
		sb.append("_end' class='emp_field_text_input'/>");
		
		return sb.toString();
	}
	
	
	protected String getType(){
		return "DateSpace";		
	}
	
	/**
	 * Overridden so that a clone is a DateSpace rather than a plain Date.
	 */
	public Object clone(){
		EMPExtDateSpace tag = new EMPExtDateSpace();
		copyAttrsTo(tag);		
		return tag;
	}
}
