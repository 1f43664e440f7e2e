/*
 * Renders a grid form layout. doStartTag resets the cell counters, writes an optional title div
 * and a wrapping div, opens a table with its first row, and then lets child tags write their
 * cells. Children such as FieldLayout report through setOutputNm and setLeakTDNM. doEndTag uses
 * the leak count to pad the row before closing the row, table and div. Resetting the counters at
 * each start keeps a reused tag instance from padding with an earlier count.
 */
package com.obmerex.emp.ext.tag.eui.layout;

import com.obmerex.emp.ext.tag.eui.MISExtTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

/**
 * 布局:<emp:formlayout id="" title="">
 * 
 * 
 */
public class FormLayout extends MISExtTagSupport {

	private static final long serialVersionUID = -2494606088976677852L;

	protected Tag parent = null; //父结点
	
	protected int maxColumn = 2; //列数
	
	protected String cssClass = "formlayout";
	
	protected String title = "";
	
	protected int outputNm = 0;   //已写入的td计数
	protected int leakTDNM = 0;  //漏写td的数量
	protected boolean hiddenBorder = false; //是否隐藏边框
	
	protected boolean view = false;
	
	public int doStartTag() throws JspException {
		setOutputNm(0);
		setLeakTDNM(0);
		StringBuffer sb = new StringBuffer();
		// The title div, whose id is the layout id plus "_title", is written only for a non-blank
		// id; the wrapping div gets the id either way.
		if(this.getId()!= null && this.getId().trim().length()>0){
			sb.append("<div class='emp_gridlayout_title'");
			this.writeAttribute(sb,"id", this.id+ "_title");
			sb.append( " >"+this.getTitle() + "</div>");
		}
		sb.append("<div ");
		this.writeAttribute(sb,"id", this.id);
		// An inline style removes the border; without the flag no style attribute is written.
		if(this.isHiddenBorder())
			this.writeAttribute(sb,"style", "border-style: none;");
		sb.append(" class='emp_group_div'>");
		// Only one row is opened here, and doEndTag closes it after any padding cells.
		sb.append("<table class='"+cssClass + "' ><tr>");
		this.outputContent(sb.toString());
		return Tag.EVAL_BODY_INCLUDE;
	}
	
	public int doEndTag() throws JspException {
		StringBuffer sb = new StringBuffer();
		//补全最后遗漏的td
		int leaknm = this.getLeakTDNM();		
		// Pads the missing cells. For example, maxColumn 3 with outputNm 1 from the last child
		// adds two empty cells; the row is ended in any case.
		if(leaknm > 0){
			for(int n = 1; n <= leaknm; n++){
				sb.append("<td class='formFieldLayout'></td>");
			}
		}
		sb.append("</tr>");
		sb.append("</table>");
		sb.append("</div>");
		this.outputContent(sb.toString());
		return SKIP_BODY;
	}

	

	
	public int getMaxColumn() {
		return maxColumn;
	}

	public void setMaxColumn(int maxColumn) {
		this.maxColumn = maxColumn;
	}

	public String getCssClass() {
		return cssClass;
	}

	public void setCssClass(String cssClass) {
		this.cssClass = cssClass;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getOutputNm() {
		return outputNm;
	}

	public void setOutputNm(int outputNm) {
		this.outputNm = outputNm;
	}

	public int getLeakTDNM() {
		return leakTDNM;
	}

	public void setLeakTDNM(int leakTDNM) {
		this.leakTDNM = leakTDNM;
	}

	public Tag getParent() {
		return parent;
	}

	public void setParent(Tag parent) {
		this.parent = parent;
	}

	public boolean isHiddenBorder() {
		return hiddenBorder;
	}

	public void setHiddenBorder(boolean hiddenBorder) {
		this.hiddenBorder = hiddenBorder;
	}

	public boolean isView() {
		return view;
	}

	public void setView(boolean view) {
		this.view = view;
	}
	
}
