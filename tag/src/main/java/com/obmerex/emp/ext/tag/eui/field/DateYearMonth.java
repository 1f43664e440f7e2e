/*
 * Renders a year-month picker as one HTML text input whose data-options carry the combo settings
 * plus close and OK button text, formatter and parser. beforeStartTag fixes the panel size, data
 * type and CSS class. renderInnerHtml then writes the input's attributes, an escaped value and the
 * options string that addDataOptions builds. clone copies the combo attributes and the four fields
 * of this class.
 */
package com.obmerex.emp.ext.tag.eui.field;

public class DateYearMonth extends Combo{
	private static final long serialVersionUID = 3191207231050042387L;
	
	
	/** 警告：本类的属性名必须与data-options参数名称一致*/
	protected String closeText = "Close";
	protected String okText = "Ok";
	protected String formatter = "";
	protected String parser = "";
	
	
	@Override
	public Object clone() {
		// Copies inherited combo state through cloneComboAttributes, then the four fields of this
		// class; a field added here must also be copied here, or clones fall back to its default.
		DateYearMonth tag = new DateYearMonth();
		this.cloneComboAttributes(tag);
		
		tag.closeText = this.closeText;
		tag.okText = this.okText;
		tag.formatter = this.formatter;
		tag.parser = this.parser;
		return tag;
	}

	@Override
	protected void beforeStartTag() {
		// Sets these four values unconditionally, so any earlier value given through the same
		// setters is replaced; a panel width of 250, for example, becomes 180.
		setPanelWidth("180");
		setPanelHeight("auto");
		setDataType("DateYM");
		setCssClass("easyui-dateymbox");
	}
	
	
	
	@Override
	public void renderInnerHtml(StringBuffer sb) {
		// The id is used as both id and name, so the submitted parameter is named after the tag
		// id.
		sb.append("    <input id=\"").append(this.getId()).append("\" name=\""+this.getId()+"\" type=\"text\" ");
		sb.append("class=\"").append(this.getCssClass()).append("\" ");
		sb.append("cssClass=\"").append(this.getCssClass()).append("\" ");
		if(this.getStyle()!=null && !this.getStyle().trim().equals("")){
			sb.append("style=\"").append(this.getStyle()).append("\" ");
		}
		sb.append("dType=\"").append(this.getDataType()).append("\" dSpace=\"").append(this.getDataSpace()).append("\" ");
		// Disabled and readonly both map to the single disabled attribute, so a readonly field is
		// rendered exactly like a disabled one.
		sb.append(this.isRequired()?"required ":"").append((this.getDisabled() || this.getReadonly())?"disabled ":"");
		addDefaultAttributes(sb);
		// String.valueOf inside escapeHtmlAttribute turns a null value into the text null.
		sb.append(" value=\"").append(escapeHtmlAttribute(this.getValue())).append("\" ");
		
		StringBuffer options = new StringBuffer();
		addDataOptions(options);
		sb.append("data-options=\"").append(getOptions(options)).append("\" ");
		
		sb.append("/>");
	}

	/**
	 * Escapes the five HTML-significant characters, one character at a time. Each is replaced
	 * once, so "a&b" gives "a&amp;b" and "&lt;" gives "&amp;lt;".
	 */
	private static String escapeHtmlAttribute(Object value) {
		String s = String.valueOf(value);
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	
	public String getCloseText() {
		return closeText;
	}
	
	public void setCloseText(String closeText) {
		this.closeText = closeText;
	}
	
	public String getOkText() {
		return okText;
	}
	
	public void setOkText(String okText) {
		this.okText = okText;
	}
	
	public String getFormatter() {
		return formatter;
	}
	
	public void setFormatter(String formatter) {
		this.formatter = formatter;
	}
	
	public String getParser() {
		return parser;
	}
	
	public void setParser(String parser) {
		this.parser = parser;
	}

	
	@Override
	protected void addDataOptions(StringBuffer options) {
		addComboAttributes(options);
		
		// validType mirrors the data type, which beforeStartTag sets to DateYM.
		if(getDataType()!=null)	addAttributeToDataOptions(options, "validType", getDataType(), true);
		
		addAttributeToDataOptions(options, "closeText", getCloseText(), true);
		addAttributeToDataOptions(options, "okText", getOkText(), true);
		addAttributeToDataOptions(options, "formatter", getFormatter(), false);
		addAttributeToDataOptions(options, "parser", getParser(), false);
	}
	

}
