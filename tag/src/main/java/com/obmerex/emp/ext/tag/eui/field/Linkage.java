/*
 * Renders a linked-select input, styled as easyui-linkage, whose client behaviour is configured
 * through data-options. beforeStartTag fixes the CSS class and data type. renderInnerHtml writes
 * the input with a style built from width, height and style, then calls addDataOptions. That
 * method appends the page-supplied options, then the field, panel, tab, URL, callback and change
 * settings, and the id of the enclosing Table when there is one. clone copies the default
 * attributes, the parent and every field of this class.
 */
package com.obmerex.emp.ext.tag.eui.field;

import com.obmerex.emp.ext.tag.eui.container.table.Table;

public class Linkage extends FieldBase{

	private static final long serialVersionUID = 4473278645680556431L;

	protected String endLabel = "";
	protected String dataUrl = "";
	protected String tabs = "";
	protected String textField = "";
	protected String valueField = "";
	protected String groupField = "";
	/**
	 * Unlike the other fields, panel height and width start non-empty, at auto and 300.
	 */
	protected String panelHeight = "auto";
	protected String linkedSelect = "";
	protected String panelWidth = "300";
	protected String preSelect = "";

	protected String callback = "";
	
	/**
	 * Holds the change handler itself; getOnchange and setOnchange below are overridden to use
	 * this field instead of the inherited one.
	 */
	protected String onchange = "";
	
	public String getCallback() {
		return callback;
	}
	public void setCallback(String callback) {
		this.callback = callback;
	}

	public String getPreSelect() {
		return preSelect;
	}
	public void setPreSelect(String preSelect) {
		this.preSelect = preSelect;
	}
	public String getLinkedSelect() {
		return linkedSelect;
	}
	public void setLinkedSelect(String linkedSelect) {
		this.linkedSelect = linkedSelect;
	}
	public String getPanelWidth() {
		return panelWidth;
	}
	public void setPanelWidth(String panelWidth) {
		this.panelWidth = panelWidth;
	}
	public String getPanelHeight() {
		return panelHeight;
	}
	public void setPanelHeight(String panelHeight) {
		this.panelHeight = panelHeight;
	}
	public String getEndLabel() {
		return endLabel;
	}
	public void setEndLabel(String endLabel) {
		this.endLabel = endLabel;
	}
	/**
	 * The field keeps the raw URL and encodeUrl is applied on every read, so clone copies the
	 * unencoded value.
	 */
	public String getDataUrl() {
		return encodeUrl(this.dataUrl);
	}
	public void setDataUrl(String dataUrl) {
		this.dataUrl = dataUrl;
	}
	public String getTabs() {
		return tabs;
	}
	public void setTabs(String tabs) {
		this.tabs = tabs;
	}
	public String getTextField() {
		return textField;
	}
	public void setTextField(String textField) {
		this.textField = textField;
	}
	public String getValueField() {
		return valueField;
	}
	public void setValueField(String valueField) {
		this.valueField = valueField;
	}
	public String getGroupField() {
		return groupField;
	}
	public void setGroupField(String groupField) {
		this.groupField = groupField;
	}

	@Override
	public Object clone() {
		Linkage tag = new Linkage();
		this.cloneDafaultAttributes(tag);
		tag.endLabel = this.endLabel;
		tag.dataUrl = this.dataUrl;
		tag.tabs = this.tabs;
		tag.textField = this.textField;
		tag.valueField = this.valueField;
		tag.groupField = this.groupField;
		tag.panelHeight = this.panelHeight;
		tag.panelWidth = this.panelWidth;
		tag.preSelect = this.preSelect;
		// The parent is copied so that a cloned field still finds its enclosing Table and emits
		// tableID.
		tag.parent=this.parent;
		tag.linkedSelect = this.linkedSelect;
		tag.preSelect = this.preSelect;
		
		tag.callback = this.callback;
		tag.onchange = this.onchange;
		return tag;
	}

	
	@Override
	public void renderInnerHtml(StringBuffer sb) {
		sb.append("    <input id=\"").append(this.getId()).append("\" name=\"").append(this.getId()).append("\" ");
		sb.append("class=\"").append(this.getCssClass()).append("\" ");
		sb.append("cssClass=\"").append(this.getCssClass()).append("\" ");
		
		String rStyle = "";
		// Width and height are taken as pixel numbers, and the free style follows them: width 120,
		// an empty height and style color:red give width:120px;color:red.
		rStyle += this.getWidth().equals("") ? "" : "width:"+this.getWidth()+"px;";
		rStyle += this.getHeight().equals("") ? "" : "height:"+this.getHeight()+"px;";
		rStyle += getStyle();
		sb.append("style=\"").append(rStyle).append("\" ");
		// dType is written as Text here, even though beforeStartTag sets the data type to linkage.
		sb.append("dType=\"Text\" dSpace=\"").append(this.getDataSpace()).append("\" ");
		
		// Disabled and readonly are checked separately and each one appends disabled; all three
		// getters must return non-null Booleans for booleanValue to succeed.
		sb.append(this.isRequired().booleanValue()?"required ":"").append(this.getDisabled().booleanValue()?"disabled ":"").append(this.getReadonly().booleanValue()?"disabled ":"");
		
		addDefaultAttributes(sb);
		
		
		StringBuffer options = new StringBuffer();
		addDataOptions(options);
		sb.append(" data-options=\"").append(getOptions(options)).append("\" ");

		// Unlike the other fields, this input is written with an explicit closing tag rather than
		// in self-closing form.
		sb.append(">");
		sb.append("</input>\n");
	}
	
	@Override
	protected void beforeStartTag() {
		this.setCssClass("easyui-linkage");
		this.setDataType("linkage");
	}
	

	@Override
	protected void addDataOptions(StringBuffer options) {		
		// Page-supplied dataOptions come first, and the named settings are appended after them.
		options.append(getDataOptions());			
		addAttributeToDataOptions(options, "valueField", getValueField(), true);
		addAttributeToDataOptions(options, "textField", getTextField(), true);
		addAttributeToDataOptions(options, "groupField", getGroupField(), true);
		addAttributeToDataOptions(options, "panelWidth", getPanelWidth(), true);
		addAttributeToDataOptions(options, "panelHeight", getPanelHeight(), true);
		addAttributeToDataOptions(options, "linkedSelect", getLinkedSelect(), true);
		// Single quotes in tabs become &quot; so the value fits inside the double-quoted
		// attribute: ['a'] becomes [&quot;a&quot;].
		addAttributeToDataOptions(options, "tabs", getTabs().replaceAll("'", "&quot;"), true);
		
		addAttributeToDataOptions(options, "endLabel", getEndLabel(), true);
		addAttributeToDataOptions(options, "preSelect", getPreSelect(), true);
		addAttributeToDataOptions(options, "callback", getCallback(), false);
		addAttributeToDataOptions(options, "dataUrl", getDataUrl(), true);

		
		
		addAttributeToDataOptions(options, "onChange", getOnchange(), false);
		
		// instanceof is already false for null; tableID is added only when the direct parent is a
		// Table.
		if(this.parent!=null && this.parent instanceof Table){
			String tableId = ((Table)parent).getId();
			addAttributeToDataOptions(options, "tableID", tableId, true);
		}
		
	}


	@Override
	public String getOnchange() {
		return onchange;
	}
	@Override
	public void setOnchange(String onchange) {
		this.onchange = onchange;
	}
	
}
