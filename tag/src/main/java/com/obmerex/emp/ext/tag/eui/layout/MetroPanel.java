/*
 * Renders one grid item as an li whose opening tag carries placement, size, title, styling, click
 * and content settings as attributes. doStartTag writes that opening tag in one call, the body is
 * then output inside the item, and doEndTag closes it. All settings are strings set from tag
 * attributes before doStartTag and are never reset here.
 */
package com.obmerex.emp.ext.tag.eui.layout;

import com.obmerex.emp.ext.tag.eui.MISExtTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

/**
 * 数据Panel<li>
 *
 */
public class MetroPanel extends MISExtTagSupport {


	private static final long serialVersionUID = -6334561410553197596L;
	
	/**
	 * row and col default to empty, so data-row and data-col are written empty unless set; sizex
	 * and sizey default to "1", a 1 by 1 item.
	 */
	protected String row = "";
	protected String col = "";
	protected String sizex = "1";
	protected String sizey = "1";
	
	/**
	 * These four start empty and are written as empty attributes when unset.
	 */
	protected String title="";
	protected String titleStyle="";
	protected String titleClass="";
	protected String clickUrl="";
	/**
	 * Used when no openMode is given; it is written as is into the openMode attribute.
	 */
	protected String openMode="win";
	/**
	 * Stored unencoded; encoding happens only while doStartTag writes it, so getContentLink
	 * returns the raw value.
	 */
	protected String contentLink="";
	protected String imgSrc="";

	
	
	/**
	 * Opens one li inside the enclosing MetroLayout's ul; the body lands inside it until doEndTag.
	 */
	public int doStartTag() throws JspException {
		StringBuffer content = new StringBuffer();
		content.append(" <li");
		// Only the four grid values carry the data- prefix; the remaining attributes use their
		// property names as they are.
		content.append(" data-row=\"").append(this.getRow()).append("\"");
		content.append(" data-col=\"").append(this.getCol()).append("\"");
		content.append(" data-sizex=\"").append(this.getSizex()).append("\"");
		content.append(" data-sizey=\"").append(this.getSizey()).append("\"");
		content.append(" title=\"").append(this.getTitle()).append("\"");
		content.append(" titleStyle=\"").append(this.getTitleStyle()).append("\"");
		content.append(" titleClass=\"").append(this.getTitleClass()).append("\"");
		content.append(" clickUrl=\"").append(this.getClickUrl()).append("\"");
		content.append(" openMode=\"").append(this.getOpenMode()).append("\"");
		// Only contentLink passes through encodeUrl; every other value is written as given.
		content.append(" contentLink=\"").append(encodeUrl(this.getContentLink())).append("\"");
		content.append(" imgSrc=\"").append(this.getImgSrc()).append("\"");
		// Ending the start tag here means the body's output becomes the li's content.
		content.append(" >\n");
		outputContent(content.toString());
		return Tag.EVAL_BODY_INCLUDE;
	}
	
	public int doEndTag() throws JspException {
		StringBuffer content = new StringBuffer();
		// Must follow doStartTag's open li, or the enclosing ul receives an unclosed item.
		content.append("     </li>\n");
		outputContent(content.toString());
		return SKIP_BODY;
	}

	public String getRow() {
		return row;
	}

	public void setRow(String row) {
		this.row = row;
	}

	public String getCol() {
		return col;
	}

	public void setCol(String col) {
		this.col = col;
	}

	public String getSizex() {
		return sizex;
	}

	/**
	 * Kept as text, so a size such as 2 is written verbatim as data-sizex="2" without numeric
	 * checks.
	 */
	public void setSizex(String sizex) {
		this.sizex = sizex;
	}

	public String getSizey() {
		return sizey;
	}

	public void setSizey(String sizey) {
		this.sizey = sizey;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitleStyle() {
		return titleStyle;
	}

	public void setTitleStyle(String titleStyle) {
		this.titleStyle = titleStyle;
	}

	public String getClickUrl() {
		return clickUrl;
	}

	public void setClickUrl(String clickUrl) {
		this.clickUrl = clickUrl;
	}

	public String getOpenMode() {
		return openMode;
	}

	/**
	 * An empty value replaces the win default and is written as an empty openMode attribute; there
	 * is no fallback.
	 */
	public void setOpenMode(String openMode) {
		this.openMode = openMode;
	}

	public String getContentLink() {
		return contentLink;
	}

	public void setContentLink(String contentLink) {
		this.contentLink = contentLink;
	}

	public String getImgSrc() {
		return imgSrc;
	}

	public void setImgSrc(String imgSrc) {
		this.imgSrc = imgSrc;
	}

	public String getTitleClass() {
		return titleClass;
	}

	public void setTitleClass(String titleClass) {
		this.titleClass = titleClass;
	}

}
