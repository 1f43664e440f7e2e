/*
 * JSP tag that ignores its body and, at the end tag, outputs its text after passing it through
 * LanguageManager translation for the current page.
 */
package com.obmerex.emp.ext.tag.eui.field;

import com.obmerex.emp.ext.tag.eui.MISExtTagSupport;
import com.lanrovio.cmis.pub.language.LanguageManager;

import javax.servlet.jsp.JspException;

public class Label extends MISExtTagSupport{

	private static final long serialVersionUID = 1L;
	protected String text;
	
	@Override
	public int doStartTag() throws JspException {
		return SKIP_BODY;
	}

	@Override
	public int doEndTag() throws JspException {
		outputContent(getText());
		return EVAL_PAGE;
	}

	
	public String getText() {
		// Translates on each call; the raw text stays in the field.
		return LanguageManager.translation(pageContext,text);
	}
	public void setText(String text) {
		this.text = text;
	}


}
