/*
 * Renders a configurable grid container as JSP output in two steps. doStartTag builds the whole
 * opening markup in one buffer: a div with the id, the fixed classes followed by cssClass, the
 * style, then one attribute per setting in the order the fields are declared, and finally an open
 * ul. The tag body is written into that ul, and doEndTag closes the ul and then the div. Settings
 * come from the tag attribute setters, which must run before doStartTag; nothing in this class
 * resets them afterwards.
 */
package com.obmerex.emp.ext.tag.eui.layout;

import com.obmerex.emp.ext.tag.eui.MISExtTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

/**
 * Container for MetroPanel tags. It writes a div with class "gridster gridster-f" plus cssClass,
 * writes every setting as a plain attribute, and leaves a ul open for the panels' li elements.
 */
public class MetroLayout extends MISExtTagSupport {
	
	/**
	 * layout U-ID
	 */
	private static final long serialVersionUID = 8582670631853024794L;

	/**
	 * 样式
	 */
	protected String style = "";
	
	/**
	 * Appended after the fixed classes; when empty, the class attribute just ends with a space.
	 */
	protected String cssClass = "";
	
	/**
	 * All these settings are strings written verbatim; an empty one still produces its attribute
	 * with an empty value.
	 */
	protected String widgetBaseWidth= "";
	/**
	 * Like widgetBaseWidth, these three are kept as text, so any value goes out without parsing or
	 * range checks.
	 */
	protected String widgetBaseHeight = "";
	protected String widgetTopMargins = "";
	protected String widgetLeftMargins = "";
	protected String widgetSelector = "";
	/**
	 * Written as "true" or "false"; defaults to true.
	 */
	protected boolean avoidOverlappedWidgets = true;
	/**
	 * The serialize and drag settings are likewise free text, written into their attributes
	 * unchanged; no check ties them to each other.
	 */
	protected String serializeParams = "";
	protected String onDraggableStart = "";
	protected String onDraggableDrag = "";
	protected String onDraggableStop = "";
	/**
	 * Written as "true" or "false"; resizing is off by default.
	 */
	protected boolean resizeEnabled = false;
	/**
	 * resizeAxes and the other resize settings are written even while resizeEnabled is false; the
	 * tag does not link them.
	 */
	protected String resizeAxes = "";
	/**
	 * The only string setting here with a non-empty default.
	 */
	protected String resizeHandleClass = "gs-resize-handle";
	/**
	 * Unset, each of these six still yields an attribute with an empty value, because doStartTag
	 * writes all of them unconditionally.
	 */
	protected String handleAppendTo = "";
	protected String resizeMaxSizeWidth = "";
	protected String resizeMaxSizeHeight = "";
	protected String resizeStart = "";
	protected String resizeResize = "";
	protected String resizeStop = "";
	
	/**
	 * Always the first class on the div, ahead of cssClass.
	 */
	private static final String CSS = "gridster";
	
	/**
	 * A getter returning null is appended by StringBuffer as the text null, so a null setting
	 * appears as the attribute value null rather than being skipped.
	 */
	public int doStartTag() throws JspException {
		StringBuffer content = new StringBuffer();
		content.append(" <div id=\"").append(getId()).append("\" ");
		// For example, cssClass "tiles" with style "height:300px" gives class="gridster gridster-f
		// tiles" style="height:300px".
		content.append(" class=\"").append(CSS).append(" gridster-f ").append(this.getCssClass())
			   .append("\" style=\"").append(this.getStyle()).append("\" ");
		// Each attribute uses the exact property name, camel case included.
		content.append(" widgetBaseWidth=\"").append(this.getWidgetBaseWidth()).append("\"");
		content.append(" widgetBaseHeight=\"").append(this.getWidgetBaseHeight()).append("\"");
		content.append(" widgetTopMargins=\"").append(this.getWidgetTopMargins()).append("\"");
		content.append(" widgetLeftMargins=\"").append(this.getWidgetLeftMargins()).append("\"");
		content.append(" widgetSelector=\"").append(this.getWidgetSelector()).append("\"");
		// StringBuffer.append(boolean) writes the flag as the literal text true or false.
		content.append(" avoidOverlappedWidgets=\"").append(this.isAvoidOverlappedWidgets()).append("\"");
		content.append(" serializeParams=\"").append(this.getSerializeParams()).append("\"");
		content.append(" onDraggableStart=\"").append(this.getOnDraggableStart()).append("\"");
		content.append(" onDraggableDrag=\"").append(this.getOnDraggableDrag()).append("\"");
		content.append(" onDraggableStop=\"").append(this.getOnDraggableStop()).append("\"");
		content.append(" resizeEnabled=\"").append(this.isResizeEnabled()).append("\"");
		content.append(" resizeAxes=\"").append(this.getResizeAxes()).append("\"");
		content.append(" resizeHandleClass=\"").append(this.getResizeHandleClass()).append("\"");
		content.append(" handleAppendTo=\"").append(this.getHandleAppendTo()).append("\"");
		content.append(" resizeMaxSizeWidth=\"").append(this.getResizeMaxSizeWidth()).append("\"");
		content.append(" resizeMaxSizeHeight=\"").append(this.getResizeMaxSizeHeight()).append("\"");
		content.append(" resizeStart=\"").append(this.getResizeStart()).append("\"");
		content.append(" resizeResize=\"").append(this.getResizeResize()).append("\"");
		content.append(" resizeStop=\"").append(this.getResizeStop()).append("\"");
		// The ul is left open for the body; doEndTag closes the ul and then the div, in that
		// order.
		content.append(">\n<ul>\n");
		// The whole start markup goes out in a single outputContent call, after every attribute
		// has been appended.
		outputContent(content.toString());
		// EVAL_BODY_INCLUDE sends the body output straight to the page, so whatever it writes
		// lands inside the open ul.
		return Tag.EVAL_BODY_INCLUDE;
	}
	
	public int doEndTag() throws JspException {
		StringBuffer content = new StringBuffer();
		// Written unconditionally, so each doStartTag must be paired with this call or the ul and
		// div stay open in the page.
		content.append("     </ul>\n</div>\n");
		outputContent(content.toString());
		return SKIP_BODY;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	/**
	 * Returned as stored; doStartTag places it after the two fixed classes.
	 */
	public String getCssClass() {
		return cssClass;
	}

	public void setCssClass(String cssClass) {
		this.cssClass = cssClass;
	}

	public String getWidgetBaseWidth() {
		return widgetBaseWidth;
	}

	/**
	 * Setters only store the value; no trimming or validation happens here or in doStartTag.
	 */
	public void setWidgetBaseWidth(String widgetBaseWidth) {
		this.widgetBaseWidth = widgetBaseWidth;
	}

	public String getWidgetBaseHeight() {
		return widgetBaseHeight;
	}

	public void setWidgetBaseHeight(String widgetBaseHeight) {
		this.widgetBaseHeight = widgetBaseHeight;
	}

	public String getWidgetTopMargins() {
		return widgetTopMargins;
	}

	public void setWidgetTopMargins(String widgetTopMargins) {
		this.widgetTopMargins = widgetTopMargins;
	}

	public String getWidgetLeftMargins() {
		return widgetLeftMargins;
	}

	public void setWidgetLeftMargins(String widgetLeftMargins) {
		this.widgetLeftMargins = widgetLeftMargins;
	}

	public String getWidgetSelector() {
		return widgetSelector;
	}

	public void setWidgetSelector(String widgetSelector) {
		this.widgetSelector = widgetSelector;
	}

	public boolean isAvoidOverlappedWidgets() {
		return avoidOverlappedWidgets;
	}

	/**
	 * Takes a boolean, so the JSP container converts the attribute text before calling this
	 * setter.
	 */
	public void setAvoidOverlappedWidgets(boolean avoidOverlappedWidgets) {
		this.avoidOverlappedWidgets = avoidOverlappedWidgets;
	}

	public String getSerializeParams() {
		return serializeParams;
	}

	public void setSerializeParams(String serializeParams) {
		this.serializeParams = serializeParams;
	}

	public String getOnDraggableStart() {
		return onDraggableStart;
	}

	public void setOnDraggableStart(String onDraggableStart) {
		this.onDraggableStart = onDraggableStart;
	}

	public String getOnDraggableDrag() {
		return onDraggableDrag;
	}

	public void setOnDraggableDrag(String onDraggableDrag) {
		this.onDraggableDrag = onDraggableDrag;
	}

	public String getOnDraggableStop() {
		return onDraggableStop;
	}

	public void setOnDraggableStop(String onDraggableStop) {
		this.onDraggableStop = onDraggableStop;
	}

	public boolean isResizeEnabled() {
		return resizeEnabled;
	}

	public void setResizeEnabled(boolean resizeEnabled) {
		this.resizeEnabled = resizeEnabled;
	}

	public String getResizeAxes() {
		return resizeAxes;
	}

	public void setResizeAxes(String resizeAxes) {
		this.resizeAxes = resizeAxes;
	}

	/**
	 * Returns gs-resize-handle until a page sets another value.
	 */
	public String getResizeHandleClass() {
		return resizeHandleClass;
	}

	public void setResizeHandleClass(String resizeHandleClass) {
		this.resizeHandleClass = resizeHandleClass;
	}

	public String getHandleAppendTo() {
		return handleAppendTo;
	}

	public void setHandleAppendTo(String handleAppendTo) {
		this.handleAppendTo = handleAppendTo;
	}

	/**
	 * The resizeStart accessors are split around the max size pair; accessor order has no effect
	 * on output, which follows doStartTag.
	 */
	public String getResizeStart() {
		return resizeStart;
	}

	public String getResizeMaxSizeWidth() {
		return resizeMaxSizeWidth;
	}

	public void setResizeMaxSizeWidth(String resizeMaxSizeWidth) {
		this.resizeMaxSizeWidth = resizeMaxSizeWidth;
	}

	public String getResizeMaxSizeHeight() {
		return resizeMaxSizeHeight;
	}

	public void setResizeMaxSizeHeight(String resizeMaxSizeHeight) {
		this.resizeMaxSizeHeight = resizeMaxSizeHeight;
	}

	public void setResizeStart(String resizeStart) {
		this.resizeStart = resizeStart;
	}

	public String getResizeResize() {
		return resizeResize;
	}

	public void setResizeResize(String resizeResize) {
		this.resizeResize = resizeResize;
	}

	public String getResizeStop() {
		return resizeStop;
	}

	public void setResizeStop(String resizeStop) {
		this.resizeStop = resizeStop;
	}

		
	
}
