/*
 * Emits script that creates an EMP.widget.MenuBar bound to the div named by div and registers it
 * with the enclosing EMPMenu through that menu's id. Because EMPMenu includes its body inside its
 * loadMenu function, this code runs inside that function, where the var is local. The tag has no
 * body; type picks a tree style, a dropdown style, or classes given by normalClass and
 * activeClass.
 */
package com.obmerex.emp.web.yui.jsptags;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.web.jsptags.EMPTagSupport;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;

/**
 * Menu bar that registers itself with the enclosing menu.
 */
public class EMPMenuBar extends EMPTagSupport {
	private String type;
	private String div;
	private String normalClass;
	private String activeClass;

	private EMPMenu menu;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obmerex.emp.web.jsptags.EMPTagSupport#setParent(javax.servlet.jsp.tagext.Tag)
	 */
	public void setParent(Tag t) {
		// The parent is cast without a check, so nesting this tag directly in anything but an
		// EMPMenu throws ClassCastException here.
		this.menu = (EMPMenu) t;
	}

	public int doStartTag() throws JspException {
		JspWriter out = pageContext.getOut();
		StringBuffer sb = new StringBuffer();
		// EMP.widget.MenuBar(settings)
		if ("tree".equals(type)) {
			sb.append(new StringBuilder("var ").append(id).append(
					" = new EMP.widget.MenuBar({id:\"").append(div).append(
					"\",style:\"tree\"});").toString());
		} else if ("dropdown".equals(type)) {
			sb.append(new StringBuilder("var ").append(id).append(
					" = new EMP.widget.MenuBar({id:\"").append(div).append(
					"\",style:\"menuBar\"});").toString());
		} else {
			// Any other type, including null, lands here; an unset normalClass or activeClass
			// appears as the text null.
			sb.append(new StringBuilder("var ").append(id).append(
					" = new EMP.widget.MenuBar({id:\"").append(div).append(
					"\",normalClass:\"").append(normalClass).append(
					"\", activeClass:\"").append(activeClass).append("\"});")
					.toString());
		}
		// No newline separates this call from the constructor; for id bar1, div nav, type tree and
		// menu id m the output is var bar1 = new
		// EMP.widget.MenuBar({id:"nav",style:"tree"});m.registMenuBar(bar1);
		sb.append(new StringBuilder(String.valueOf(menu.getId())).append(".registMenuBar(").append(
				id).append(");\n").toString());
		try {
			out.write(sb.toString());
		} catch (IOException e) {
			EMPLog.log(EMPConstance.EMP_TAGLIB, EMPLog.ERROR, 0,
					"EMPMenuBar: Output HTML via JSP Writer error!", e);
		}
		return SKIP_BODY;
	}

	public int doEndTag() throws JspException {
		return SKIP_BODY;
	}

	/**
	 * @return the activeClass
	 */
	public String getActiveClass() {
		return activeClass;
	}

	/**
	 * @param activeClass
	 *            the activeClass to set
	 */
	public void setActiveClass(String activeClass) {
		this.activeClass = activeClass;
	}

	/**
	 * @return the div
	 */
	public String getDiv() {
		return div;
	}

	/**
	 * @param div
	 *            the div to set
	 */
	public void setDiv(String div) {
		this.div = div;
	}

	/**
	 * @return the normalClass
	 */
	public String getNormalClass() {
		return normalClass;
	}

	/**
	 * @param normalClass
	 *            the normalClass to set
	 */
	public void setNormalClass(String normalClass) {
		this.normalClass = normalClass;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

}
