/*
 * Renders a pop-up field as a read-only text input followed by a button, and supplies the pop-up's
 * url, return method and parameter as extra attributes. The url is expanded against the record's
 * data, passed through getURL for GET, and gets the menu id added. The field's value is
 * HTML-escaped before output.
 */
package com.obmerex.emp.ext.tag.field;

import com.obmerex.emp.data.KeyedCollection;

public class EMPExtPop extends EMPExtFieldBase {
	private static final long serialVersionUID = 1L;
	protected String url = null;
	protected String returnMethod = null;
	protected String popParam = null;

	protected String getType() {
		return "Pop";
	}

	protected boolean isDftFlatInTable() {
		return true;
	}

	protected String getOtherAttrs(KeyedCollection kColl) {
		StringBuffer sb = new StringBuffer();
		String url = this.url;
		url = repExpress(url, kColl);
		url = getURL(url,"GET");
		String menuId = getMenuId();
		if (menuId != null) {
			// The menu id is joined with "&" if the url already has a query string, else "?", so
			// "a.do?x=1" becomes "a.do?x=1&menuId=M".
			if (url.indexOf("?") != -1) {
				url += "&menuId=" + menuId;
			} else {
				url += "?menuId=" + menuId;
			}
		}			
		sb.append(str("url", url));
		sb.append(str("returnMethod", returnMethod));
		sb.append(str("popParam", popParam));
		return sb.toString();
	}

	protected String getInnerHtml(KeyedCollection kColl) {
		StringBuffer sb = new StringBuffer();
		sb.append("<input readonly name='").append(id);
		sb.append("' class='emp_field_text_input' value='");
		String value = getValue(kColl);
		// A null value renders as an empty value attribute.
		sb.append(escapeHtml(value == null ? "" : value)).append("'/>");
		sb.append("<button>...</button>");
		if (isRequired())
			sb.append(getRequiredStr());
		return sb.toString();
	}

	public Object clone() {
		EMPExtPop tag = new EMPExtPop();
		// Base attributes are copied first, then the three pop-up fields.
		copyAttrsTo(tag);
		tag.url = url;
		tag.returnMethod = returnMethod;
		tag.popParam = popParam;
		return tag;
	}

	public void setPopParam(String popParam) {
		this.popParam = popParam;
	}

	public void setReturnMethod(String returnMethod) {
		this.returnMethod = returnMethod;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			// Escaping the single quote matters because the value attribute is delimited by single
			// quotes.
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
}
