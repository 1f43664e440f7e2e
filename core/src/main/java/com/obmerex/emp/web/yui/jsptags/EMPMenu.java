/*
 * Emits a script block that declares a page-level variable named by the tag's id, then defines and
 * calls a loadMenu<id> function that assigns an EMP.widget.EMPMenu to it. The start tag includes
 * the body inside that function, so nested EMPMenuBar tags put their registMenuBar calls there.
 * The end tag then adds the div registrations and the menu data load, after every bar in the body,
 * and closes the function and the script.
 */
package com.obmerex.emp.web.yui.jsptags;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.web.jsptags.EMPTagSupport;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

public class EMPMenu extends EMPTagSupport {
	private String contentDiv;
	private String relativeDiv;
	private String helpDiv;
	private String advertDiv;

	private String menuDataSrc;

	public int doStartTag() throws JspException {
		JspWriter out = pageContext.getOut();
		StringBuffer sb = new StringBuffer();
		sb
				.append("<script type=\"text/JavaScript\" language=\"JavaScript\">\n");
		// Declared outside the function, so the menu object stays reachable from other scripts on
		// the page after loadMenu assigns it.
		sb.append(new StringBuilder("var ").append(id).append(";\n")
				.toString());
		sb.append(new StringBuilder("loadMenu").append(id).append("();\n")
				.toString());
		sb.append(new StringBuilder("function loadMenu").append(id).append(
				"() {\n").toString());
		// String.valueOf gives the builder a starting string even when id is null.
		sb.append(new StringBuilder(String.valueOf(id)).append(" = new EMP.widget.EMPMenu('")
				.append(id).append("');\n").toString());
		try {
			out.write(sb.toString());
		} catch (IOException e) {
			EMPLog.log(EMPConstance.EMP_TAGLIB, EMPLog.ERROR, 0,
					"EMPMenu: Output HTML via JSP Writer error!", e);
		}
		return EVAL_BODY_INCLUDE;
	}

	public int doEndTag() throws JspException {
		JspWriter out = pageContext.getOut();
		StringBuffer sb = new StringBuffer();
		// Each div is registered only when its attribute was set; a null attribute produces no
		// call.
		if (this.contentDiv != null) {
			sb.append(new StringBuilder(String.valueOf(id)).append(".registContentDiv('")
					.append(contentDiv).append("');\n").toString());
		}
		if (this.relativeDiv != null) {
			sb.append(new StringBuilder(String.valueOf(id)).append(".registRelativeDiv('")
					.append(relativeDiv).append("');\n").toString());
		}
		if (this.helpDiv != null) {
			sb.append(new StringBuilder(String.valueOf(id)).append(".registHelpDiv('").append(
					helpDiv).append("');\n").toString());
		}
		if (this.advertDiv != null) {
			sb.append(new StringBuilder(String.valueOf(id)).append(".registAdvertDiv('").append(
					advertDiv).append("');\n").toString());
		}
		// The data source goes through getURL with GET, and this call is emitted after all
		// registrations.
		if (this.menuDataSrc != null) {
			sb.append(new StringBuilder(String.valueOf(id)).append(".loadMenuData('").append(
					getURL(menuDataSrc, "GET")).append("');\n")
					.toString());
		}
		sb.append("}\n</script>\n");
		try {
			out.write(sb.toString());
		} catch (IOException e) {
			EMPLog.log(EMPConstance.EMP_TAGLIB, EMPLog.ERROR, 0,
					"EMPMenu: Output HTML via JSP Writer error!", e);
		}
		return SKIP_BODY;
	}

	public void setAdvertDiv(String advertDiv) {
		this.advertDiv = advertDiv;
	}

	public void setContentDiv(String contentDiv) {
		this.contentDiv = contentDiv;
	}

	public void setHelpDiv(String helpDiv) {
		this.helpDiv = helpDiv;
	}

	public void setMenuDataSrc(String menuDataSrc) {
		this.menuDataSrc = menuDataSrc;
	}

	public void setRelativeDiv(String relativeDiv) {
		this.relativeDiv = relativeDiv;
	}
}
