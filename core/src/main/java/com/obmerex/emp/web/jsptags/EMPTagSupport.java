package com.obmerex.emp.web.jsptags;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.data.DataElement;
import com.obmerex.emp.data.DataField;
import com.obmerex.emp.datatype.EMPDataType;
import com.obmerex.emp.log.EMPLog;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Base of the EMP JSP tags: tag attributes shared by all tags, and access to the request's
 * context, resources, data types and URLs through an EMPJSPBean over the page's request.
 */
public class EMPTagSupport extends TagSupport implements Cloneable {

	protected String name;

	protected String CSSClass;

	protected String customAttr;

	/** null for HTML, "wml" or "kjava" */
	protected String cltType;

	protected String align;

	protected String valign;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCSSClass() {
		return CSSClass;
	}

	public void setCSSClass(String cssClass) {
		CSSClass = cssClass;
	}

	public String getCustomAttr() {
		return customAttr;
	}

	public void setCustomAttr(String customAttr) {
		this.customAttr = customAttr;
	}

	public String getCltType() {
		return cltType;
	}

	public void setCltType(String cltType) {
		this.cltType = cltType;
	}

	public String getAlign() {
		return align;
	}

	public void setAlign(String align) {
		this.align = align;
	}

	public String getValign() {
		return valign;
	}

	public void setValign(String valign) {
		this.valign = valign;
	}

	public int doStartTag() throws JspException {
		return EVAL_BODY_INCLUDE;
	}

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	private EMPJSPBean getBean() {
		return new EMPJSPBean((HttpServletRequest) pageContext.getRequest(),
				(HttpServletResponse) pageContext.getResponse());
	}

	public String getLanguage() {
		return getBean().getLanguage();
	}

	public String getResourceValue(String resId) {
		return getBean().getResourceValue(resId);
	}

	public String getDataValue(String dataName) {
		return getBean().getDataValue(dataName);
	}

	public DataElement getDataElement(String dataName) throws Exception {
		return getBean().getDataElement(dataName);
	}

	public String getRequestValue(String paramName) {
		return pageContext.getRequest().getParameter(paramName);
	}

	/**
	 * The name of the data type of a data field, null when the field has none or is missing.
	 */
	public String getDataTypeName(String dataName) {
		try {
			return ((DataField) getDataElement(dataName)).getDataType();
		} catch (Exception e) {
			return null;
		}
	}

	public EMPDataType getDataType(String typeName) {
		return getBean().getDataType(typeName);
	}

	public String formatValue(String value, String typeName) {
		return getBean().formatValue(value, typeName);
	}

	public String getFileURL(String srcURL) {
		return getBean().getFileURL(srcURL);
	}

	public String getURL(String srcURL, String method) {
		return getBean().getURL(srcURL, method);
	}

	protected String getGetURL(String srcURL) {
		return getBean().getGetURL(srcURL);
	}

	public String getPostURL(String srcURL) {
		return getBean().getPostURL(srcURL);
	}

	public String getAppendPostField(String targetClient) {
		return getBean().getAppendPostField(targetClient);
	}

	public String getContentDivId() {
		return getBean().getContentDivId();
	}

	/**
	 * Replaces each $name$ in the text by the value of that data in the request's context
	 * (empty when it has none), so "query.do?id=$custId$" becomes "query.do?id=C001".
	 */
	protected String parsePamaterStr(String src) {
		if (src == null)
			return null;
		StringBuffer buf = new StringBuffer();
		int from = 0;
		while (true) {
			int start = src.indexOf('$', from);
			int end = start == -1 ? -1 : src.indexOf('$', start + 1);
			if (end == -1) {
				buf.append(src.substring(from));
				return buf.toString();
			}
			buf.append(src.substring(from, start));
			String value = getDataValue(src.substring(start + 1, end));
			if (value != null)
				buf.append(value);
			from = end + 1;
		}
	}

	protected String encodeUrl(String url) {
		return getGetURL(url);
	}

	protected void outputContent(String content) {
		try {
			pageContext.getOut().write(content);
		} catch (IOException e) {
			EMPLog.log(EMPConstance.EMP_TAGLIB, EMPLog.ERROR, 0, "Failed to write the tag's content", e);
		}
	}

	/**
	 * Appends ' name="value"' with the value escaped; nothing for a null value.
	 */
	protected void writeAttribute(StringBuffer sb, String attrName, Object value) {
		if (value == null)
			return;
		sb.append(' ').append(attrName).append("=\"").append(XMLencode(String.valueOf(value))).append('"');
	}

	protected String replaceAll(String src, String regx, String replacement) {
		return getBean().replaceAll(src, regx, replacement);
	}

	/**
	 * Escapes the XML special characters of a text.
	 */
	protected String XMLencode(String src) {
		if (src == null)
			return null;
		String dst = replaceAll(src, "&", "&amp;");
		dst = replaceAll(dst, "<", "&lt;");
		dst = replaceAll(dst, ">", "&gt;");
		return replaceAll(dst, "\"", "&quot;");
	}

	protected String XMLDecode(String src) {
		return getBean().XMLDecode(src);
	}

	/**
	 * Escapes a text for a single- or double-quoted script string: quotes, the backslash, markup
	 * characters, '/' and control characters become four-digit unicode escapes. null stays null.
	 */
	protected static String escapeJsString(String value) {
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c == '/'
					|| c < 0x20 || c == 0x2028 || c == 0x2029) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
