/*
 * Base class for the extended JSP tags. It reads values and data elements from the request's
 * Context, maps codes to display names through dictionary collections, builds escaped HTML
 * attributes and writes text to the page. A subclass usually fetches data with getDataValue or
 * getDataElement, formats it with str or getDecoratedValue, and writes it with outputContent. The
 * lookups return null instead of throwing when the Context is missing or the lookup fails, so
 * callers must handle null.
 */
package com.obmerex.emp.ext.tag;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.data.DataElement;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.web.jsptags.EMPTagSupport;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

public abstract class EMPExtTagSupport extends EMPTagSupport {
	/**
	 * Prefix under which a dictionary is looked up first. A dictionary named "status" is tried as
	 * "dictColl.status" before "status".
	 */
	public static String ATTR_DICTDATANAME = "dictColl"; 
	
	/**
	 * Key of each dictionary entry's stored code, which is matched against the value being
	 * decorated.
	 */
	public static String ATTR_ENNAME = "enname";
	
	/**
	 * Key of each dictionary entry's display text.
	 */
	public static String ATTR_CNNAME = "cnname";

	/**
	 * An IOException is logged and swallowed, so a failed write leaves the tag running with
	 * partial output.
	 */
	protected void outputContent(String content){
		JspWriter out  = pageContext.getOut();
		try{
			out.write(content);
		}catch(IOException e){
			EMPLog.log("CMIS", EMPLog.ERROR, 0, "将JSP标签内容输出到页面时出错！", e);
		}
	}
	
	/**
	 * Returns null when there is no Context, when the value is absent, or when it is not a String,
	 * because the failed cast is caught.
	 */
	public String getDataValue(String dataName) {
		Context context = (Context) pageContext.getRequest().getAttribute(EMPConstance.ATTR_CONTEXT);
		try{
			if(context == null)
				return null;
			String value = (String)(context.getDataValue(dataName));
			if(value == null){
				return null;
			}
			return value;
		}catch(Exception e){
			EMPLog.log("CMIS", EMPLog.DEBUG, 0, "获取数据域值时出错！", e);
			return null;
		}
	}

	public DataElement getDataElement(String dataName){
		Context context = (Context) pageContext.getRequest().getAttribute(EMPConstance.ATTR_CONTEXT);
		try{
			if(context == null)
				return null;
			DataElement value =  context.getDataElement(dataName);
			return value;
		}catch(Exception e){
			EMPLog.log("CMIS", EMPLog.DEBUG, 0, "获取数据元素时出错！", e);
			return null;
		}
	}

	/**
	 * For example, value "1" with an entry whose enname is "1" and cnname is "Active" gives
	 * "Active". Only the first matching entry counts. With no match or no dictionary, the value
	 * comes back unchanged.
	 */
	protected String getDecoratedValue(String value, String iCollName){
		if(value == null || iCollName == null ){
			return value;
		}
		String decoratedValue = value;
		try{
			IndexedCollection iColl = (IndexedCollection)getDataElement(
					new StringBuffer().append(ATTR_DICTDATANAME).append(".").append(iCollName).toString());
			if(iColl == null){
				iColl = (IndexedCollection)getDataElement(iCollName);
			}
			if(iColl == null){
					EMPLog.log("CMIS", EMPLog.WARNING, 0,
							new StringBuffer().append("使用字典修饰数据时出错！不存在名为").append(iCollName).append("的字典项！").toString());
				return value;
			}
			for(int i = 0; i != iColl.size(); ++ i){
				KeyedCollection kColl = (KeyedCollection)iColl.get(i);
				String enname = (String)kColl.getDataValue(ATTR_ENNAME);
				if(value.equals(enname)){
					String cnname = (String)kColl.getDataValue(ATTR_CNNAME);
					decoratedValue = cnname;
					return decoratedValue;
				}
			}
		}catch(Exception e){
			EMPLog.log("CMIS", EMPLog.WARNING, 0, "使用字典修饰数据时出错！", e);
		}
		return decoratedValue;
	}

	/**
	 * Yields " name='value'" with the value escaped, or an empty string for null, so optional
	 * attributes can be appended without a check.
	 */
	protected String str(String name, Object value){
		if(value != null)
			return new StringBuffer(" ").append(name).append("='").append(escapeAttr(String.valueOf(value))).append("'").toString();
		return "";
	}

	/**
	 * Both quote kinds are escaped, so the result can sit inside either single- or double-quoted
	 * attributes.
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

	/**
	 * Replaces every $name$ in the expression with the value of that data in kcoll.
	 */
	public String repExpress(String express,KeyedCollection kcoll){
	
		// With no collection, the expression is returned with its markers untouched.
		if(kcoll == null) return express;
		
		StringBuffer buffer = new StringBuffer();
		
		int idx_start;
		try{
			// Copies the text between markers. With x="1", "a$x$b" gives "a1b". An empty name "$$"
			// is dropped, and an unmatched "$" and everything after it are copied as they are. Any
			// exception, including one from a lookup, abandons the whole substitution and returns
			// the original expression.
			for(int n = 0;n < express.length();n++){
				idx_start = express.indexOf("$",n);
				if(idx_start < 0){
					buffer.append(express.substring(n));
					break;
				}
				idx_start++;
				int idx_end =  express.indexOf("$",idx_start);
				if(idx_end < 0){
					buffer.append(express.substring(n));
					break;
				}
	
				String st_dataname = express.substring(idx_start,idx_end);
				if(st_dataname.trim().equals("")){
					buffer.append(express.substring(n,idx_start-1));
					n = idx_end;
					continue;
				}
	
				String st_value = (String)kcoll.getDataValue(st_dataname);
				// A name with no value is replaced by nothing, so "a$x$b" becomes "ab".
				if(st_value == null)	st_value = "";
				buffer.append(express.substring(n,idx_start-1));
				buffer.append(st_value);
	
				// n moves to the closing "$", and the loop's n++ then resumes just after it.
				n = idx_end;
			}
	
			express = buffer.toString();
		}catch(Exception ex){
			EMPLog.log(EMPConstance.EMP_TAGLIB, EMPLog.ERROR, 0,
					"Replace expression error!", ex);
		}
		return express;
	}
	
	
	
	/**
	 * The Context value wins, and the request parameter is only the fallback.
	 */
	public String getMenuId(){
		String menuId= getDataValue("menuId");
		if( menuId == null){
			menuId = pageContext.getRequest().getParameter("menuId");
		}
		return menuId;
	}
}
