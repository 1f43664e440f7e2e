/*
 * A form field tag that groups other field tags under one label. renderFieldTag opens a field span
 * holding a hidden input and the label, and doEndTag closes it with the required marker and, by
 * default, the table cell. Nested FieldBase tags added through addCMISDataField render their inner
 * HTML in order. Under a FormLayout, doEndTag passes the parent the written cell count and the
 * remaining count so it can pad its last row.
 */
package com.obmerex.emp.ext.tag.eui.layout;

import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.ext.tag.eui.field.FieldBase;
import com.obmerex.emp.ext.tag.eui.page.PageObject;

import java.util.Vector;

import javax.servlet.jsp.JspException;

public class FieldLayout extends FieldBase {
	private static final long serialVersionUID = -8051424136535047195L;
	protected Vector fields = new Vector();
	
	@Override
	protected void beforeStartTag() {
	}
	
    @Override
	public void renderFieldTag(StringBuffer sb) {
    	// The dictionary is loaded and registered on the request's page objects once per name, and
    	// only when a dictname is set and the lookup returns data.
    	PageObject pageObjs = (PageObject) pageContext.getRequest().getAttribute("EMP_JQUERY_PAGE_OBJECTS");
    	if(pageObjs != null && this.getDictname() != null && !pageObjs.hasDataDic(this.getDictname())){
    		IndexedCollection dicIColl = this.getDictMapCollectionByInstuCde(this.getDictname(),this.getDictUnionType());
    		if(dicIColl != null){
    			pageObjs.addDataDic(this.getDictname(), dicIColl,"cn");
    		}
    	}
		sb.append("    <input id=\"").append(getId()).append("\" type=\"hidden\" dType=\"FieldLayout\"/>");
		String _isHidden = "";
		if(getHidden())
			_isHidden = "style=\"display:none\" ";
		sb.append("<span id=\"field_").append(getId()).append("\" ").append(_isHidden).append(">\n");
		sb.append("  &nbsp;&nbsp;<span id=\"label_").append(getId()).append("\" class=\"").append(getCssLabelClass()).append("\" title=\"").append(getHelp()).append("\">").append(getLabel4Render()).append("</span>\n");
	}
	
    public int doEndTag() throws JspException {
		StringBuffer sb = new StringBuffer();
		String _isRequired = "";
		if(!isRequired() || isView())
			_isRequired = "style=\"display:none\" ";
		// Closes both the flag span and the field span opened in renderFieldTag, so that method
		// must have written its output first.
		sb.append("<span id=\"flag_").append(getId()).append("\" class=\"").append(getCssFlagClass()).append("\" ").append(_isRequired).append(">").append("*").append("</span></span>\n");
		// The cell is closed unless nullTag holds a non-blank value other than "false" in any
		// letter case; for example, "true" leaves the td open.
		if (nullTag == null || nullTag.trim().equals("") || nullTag.trim().toLowerCase().equals("false")) 
			sb.append("</td>");
		outputContent(sb.toString());
		// With maxColumn 3 and outputNm 1, the layout receives 2 as its leak count. Each field
		// overwrites the previous values, so the last field decides the padding.
		if (parent instanceof FormLayout) {
		((FormLayout) parent).setOutputNm(outputNm);
		((FormLayout) parent).setLeakTDNM(maxColumn-outputNm);
		}
		return SKIP_BODY;
	}
    
	@Override
	public void renderInnerHtml(StringBuffer sb) {
		for(int i = 0; fields!= null && i < fields.size(); i++) {
			FieldBase column = (FieldBase)fields.elementAt(i);
			column.renderInnerHtml(sb);
		}
	}

	public void addCMISDataField(FieldBase tag){
		fields.addElement(tag);
	}
	
	@Override
	protected void addDataOptions(StringBuffer options) {
	}
	
	@Override
	public Object clone() {
		// The copy shares the same fields Vector, so fields added to either tag show up in both.
		FieldLayout tag = new FieldLayout();
		cloneDafaultAttributes(tag);
		tag.fields = fields;
		return tag;
	}

	public Vector getFields() {
		return fields;
	}

	public void setFields(Vector fields) {
		this.fields = fields;
	}

}
