/*
 * Describes one tab inside an EMPTabContainer. On start it registers a copy of its attributes with
 * the enclosing container. When there is no dataSrc, it wraps its body in a div whose id is the
 * tag name, and the container's script later moves that div's markup into the tab. With a dataSrc,
 * no wrapper is written, but the body is still included.
 */
package com.obmerex.emp.web.yui.jsptags;

import com.obmerex.emp.web.jsptags.EMPTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;



public class EMPTabPanel extends EMPTagSupport {
	
	private String label;
	private String dataSrc;
	private boolean cacheData = false;
	private boolean active = false;
	
	EMPTabContainer container;
	
	/**
	 * Any other non-null parent tag type fails this cast; a null parent leaves container null, and
	 * registration is then skipped.
	 */
	public void setParent(Tag t){
		container = (EMPTabContainer)t;
	}

	public int doStartTag() throws JspException {
		// Registers a copy, so the container reads these attribute values even if this handler's
		// fields change before the container's doEndTag.
		if (container!=null)
			container.addEMPTabPanel((EMPTabPanel)this.clone());
		if (this.dataSrc!=null)
			return EVAL_BODY_INCLUDE;
		try {
			final JspWriter out = super.pageContext.getOut();
			out.write("\r\n<div id=\"");
			out.write(super.getName());
			out.write("\">\r\n");
		} catch (Exception e) {
		}
		return EVAL_BODY_INCLUDE;
	}
	
	/**
	 * Copies only name, dataSrc, label, active and cacheData; the new instance has no container or
	 * page context.
	 */
	public Object clone(){
		EMPTabPanel tp = new EMPTabPanel();
		tp.setName(this.getName());
		tp.setDataSrc(this.getDataSrc());
		tp.setLabel(this.getLabel());
		tp.setActive(this.active);
		tp.setCacheData(this.cacheData);
		return tp;
	}
	public int doEndTag() throws JspException {
		// Matches doStartTag: a panel with a dataSrc opened no div, so there is none to close.
		if (this.dataSrc!=null)
			return SKIP_BODY;
		try {
			JspWriter out = super.pageContext.getOut();
			out.write("\r\n</div>");
		} catch (Exception e) {
		}
		return SKIP_BODY;
	}
	
	public String getDataSrc() {
		return dataSrc;
	}

	public void setDataSrc(String dataSrc) {
		this.dataSrc = dataSrc;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isCacheData() {
		return cacheData;
	}

	public void setCacheData(boolean cacheData) {
		this.cacheData = cacheData;
	}


	
	public boolean isActive() {
		return active;
	}

	
	public void setActive(boolean active) {
		this.active = active;
	}
}
