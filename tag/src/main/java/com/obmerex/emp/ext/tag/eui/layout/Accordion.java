/*
 * Wraps its tag body in the accordion div, opening the div in doStartTag and closing it in
 * doEndTag.
 */
package com.obmerex.emp.ext.tag.eui.layout;

import com.obmerex.emp.ext.tag.eui.MISExtTagSupport;

import javax.servlet.jsp.JspException;

/**
 * EasyUI accordion: a div whose child panels (DataPanel) become its sections.
 */
public class Accordion extends MISExtTagSupport {

	private static final long serialVersionUID = 1L;

	protected String style = "";

	protected String dataOptions = "";

	public int doStartTag() throws JspException {
		StringBuffer content = new StringBuffer();
		content.append(" <div id=\"").append(getId()).append("\" class=\"easyui-accordion\" style=\"").append(getStyle())
				.append("\" data-options=\"").append(getDataOptions()).append("\">\n");
		outputContent(content.toString());
		// The body, such as the DataPanel sections, is written inside this open div, which
		// doEndTag closes.
		return EVAL_BODY_INCLUDE;
	}

	public int doEndTag() throws JspException {
		outputContent(" </div>\n");
		return EVAL_PAGE;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public String getDataOptions() {
		return dataOptions;
	}

	public void setDataOptions(String dataOptions) {
		this.dataOptions = dataOptions;
	}
}
