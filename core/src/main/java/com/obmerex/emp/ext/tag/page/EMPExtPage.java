package com.obmerex.emp.ext.tag.page;

import com.obmerex.emp.ext.tag.EMPExtTagSupport;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;

/**
 * The page of the Ext tags: creates the EMP_PAGE_OBJECTS holder that the tables, tabs and
 * related selects inside register in, and at its end writes what they registered as
 * page.objectsDefine.
 */
public class EMPExtPage extends EMPExtTagSupport {

	private static final long serialVersionUID = 1L;

	public int doStartTag() throws JspException {
		pageContext.getRequest().setAttribute(EMPExtPageObjects.PARAM_NAME, new EMPExtPageObjects());
		return EVAL_BODY_INCLUDE;
	}

	public int doEndTag() throws JspException {
		ServletRequest request = pageContext.getRequest();
		EMPExtPageObjects pageObjs = (EMPExtPageObjects) request.getAttribute(EMPExtPageObjects.PARAM_NAME);
		request.removeAttribute(EMPExtPageObjects.PARAM_NAME);
		StringBuffer sb = new StringBuffer();
		sb.append("<script type=\"text/javascript\">\n");
		sb.append("if(!page){\n\tvar page = {};\n}\n");
		sb.append("page.objectsDefine = {").append(pageObjs.getJsonDefine()).append("};\n");
		sb.append("</script>\n");
		outputContent(sb.toString());
		return EVAL_PAGE;
	}
}
