/*
 * Custom tag that writes a resolved URL into the page. The $name$ markers are replaced from the
 * Context's root collection, and the result is passed through getURL. The current menuId,
 * URL-encoded as UTF-8, is then appended as a query parameter.
 */
package com.obmerex.emp.ext.tag;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.data.KeyedCollection;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

/**
 * Outputs the URL with its $name$ expressions resolved from the context,
 * followed by the current menuId if there is one.
 */

public class EMPExtUrl extends EMPExtTagSupport{

	private static final long serialVersionUID = 1L;

	private String url = null;
	
	public int doStartTag() throws JspException {
		
		Context context = (Context) pageContext.getRequest().getAttribute(EMPConstance.ATTR_CONTEXT);
		// The local variable shadows the field, so the url attribute itself is never modified.
		String url = null;
		if(context == null){
			url = repExpress(this.url,null);
		}else{
			url = repExpress(this.url,(KeyedCollection)context.getDataElement());
		}
		
		url = getURL(url, "GET");
		
		String menuId = getMenuId();
		if(menuId != null){
			try{
				menuId = URLEncoder.encode(menuId, "UTF-8");
			}catch(UnsupportedEncodingException e){
				throw new JspException(e);
			}
			// Uses "&" when the URL already has a query string. For example, "a.do?x=1" becomes
			// "a.do?x=1&menuId=5".
			if(url.indexOf("?") != -1){
				url = url+"&menuId="+menuId;
			}else{
				url = url+"?menuId="+menuId;
			}
		}
		
		outputContent(url);
		
		return Tag.EVAL_BODY_INCLUDE;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}


}
