/*
 * Renders one HTML button when the tag starts: id, class and an onclick script from
 * getButtonClickFunc, then any custom attribute text, then the label's resource text XML-encoded
 * as the button text. Subclasses override getButtonClickFunc to change only the click script.
 */
package com.obmerex.emp.ext.tag;

import javax.servlet.jsp.JspException;

/**
 * A button whose click runs the script of getButtonClickFunc.
 */
public class EMPExtButton extends EMPExtTagSupport {

	private static final long serialVersionUID = 1L;

	protected String label;

	protected String onclick;

	public int doStartTag() throws JspException {
		StringBuffer sb = new StringBuffer();
		sb.append("<button");
		writeAttribute(sb, "id", id);
		writeAttribute(sb, "class", CSSClass);
		writeAttribute(sb, "onclick", getButtonClickFunc());
		if (customAttr != null)
			sb.append(' ').append(customAttr);
		sb.append(">");
		// The label is looked up as a resource key; when the lookup gives null the button is
		// written with no text.
		String text = getResourceValue(label);
		if (text != null)
			sb.append(XMLencode(text));
		sb.append("</button>");
		outputContent(sb.toString());
		return SKIP_BODY;
	}

	protected String getButtonClickFunc() {
		return onclick;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getOnclick() {
		return onclick;
	}

	public void setOnclick(String onclick) {
		this.onclick = onclick;
	}
}
