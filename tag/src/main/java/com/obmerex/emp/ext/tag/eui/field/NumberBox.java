/*
 * Renders a numeric entry field as an HTML text input whose client-side behaviour is driven by a
 * data-options string. beforeStartTag forces the CSS class and fills in a default precision from
 * the data type when none was given. renderInnerHtml writes the input's attributes and value, then
 * calls addDataOptions, which appends the tag's own data-options text followed by one entry per
 * configured property. getFormatter derives a formatter name from the data type when none was set.
 * The precision default only reaches the output if beforeStartTag has run before addDataOptions.
 */
package com.obmerex.emp.ext.tag.eui.field;

//input number box
public class NumberBox extends FieldBase {

	private static final long serialVersionUID = 4180336458419059695L;
	protected String maxValue = null; // 最大值
	protected String minValue = null; // 最小值
	/**
	 * Null or empty means "not set", which lets beforeStartTag replace it with a data-type
	 * default.
	 */
	protected String precision = null; // 保留小数点
	protected String decimalSeparator = "."; // 小数分隔符
	protected String groupSeparator = ","; // 组分隔符
	protected String prefix = ""; // 前缀
	protected String suffix = ""; // 后缀
	protected String filter = ""; // 过滤文本
	/**
	 * Null means "not set", so getFormatter builds a name from the data type instead.
	 */
	protected String formatter = null; // 格式化文本

	protected String parser = ""; // 将用户输入的文本转换为实际的数字
	protected String increment = "";
	protected String spin = "";
	
	protected String beforeOnchange;
	protected String afterOnchange;
	
	public NumberBox() {
		super();
	}

	/**
	 * Copies the inherited default attributes through cloneDafaultAttributes, then each field of
	 * this class one by one, so a field added here must also be copied or clones will silently
	 * lose it.
	 */
	public Object clone() {
		NumberBox tag = new NumberBox();
		this.cloneDafaultAttributes(tag);
		tag.maxValue = maxValue;
		tag.minValue = minValue;
		tag.precision = precision;
		tag.decimalSeparator = decimalSeparator;
		tag.groupSeparator = groupSeparator;
		tag.prefix = prefix;
		tag.suffix = suffix;
		tag.filter = filter;
		tag.formatter = formatter;
		tag.parser = parser;
		tag.spin = spin;
		tag.increment = increment;
		// editable is not declared in this class but is still copied explicitly, alongside the
		// default attributes.
		tag.editable = editable;
		tag.beforeOnchange = beforeOnchange;
		tag.afterOnchange = afterOnchange;
		return tag;
	}
	
	public void renderInnerHtml(StringBuffer sb) {
		sb.append("    <input ");
		// The id is written as both id and name, so the submitted form key equals the element id;
		// the CSS class is written twice, as class and as a cssClass attribute.
		sb.append("id=\"").append(this.getId()).append("\" name=\"").append(this.getId()).append("\" type=\"text\" class=\"").append(this.getCssClass()).append("\" cssClass=\"")
				.append(this.getCssClass()).append("\" ");
		sb.append("style=\"").append(this.getStyle()).append("\" ");
		sb.append("dType=\"").append(this.getDataType()).append("\" dSpace=\"").append(this.getDataSpace()).append(
				"\" ");
		// Both disabled and readonly produce the same bare disabled attribute, so a readonly field
		// renders exactly like a disabled one.
		sb.append(this.isRequired() ? "required " : "").append(this.getDisabled() || this.getReadonly() ? "disabled " : "");
		this.addDefaultAttributes(sb);
		sb.append(" value=\"").append(this.getValue()).append("\" ");
		// The options are collected in a separate buffer and passed through getOptions before
		// being placed inside the quoted data-options attribute.
		StringBuffer options = new StringBuffer();
		this.addDataOptions(options);
		sb.append(" data-options=\"").append(this.getOptions(options)).append("\">");
		sb.append("</input>\n");
	}

	/**
	 * Overwrites any CSS class given on the tag. Precision defaults are Percent 4, Permille 6,
	 * Rate 8 and Double 2. Any other type, or a null type (the literal is on the left of equals),
	 * leaves precision unset; for example, a Rate field without precision gets "8".
	 */
	protected void beforeStartTag() {
		this.setCssClass("easyui-numberspinnerext mis-number");
		if (this.precision == null || this.precision.equals("")) {
			if ("Percent".equals(this.getDataType())) {
				this.setPrecision("4");// 百分比默认为4位。例如显示0.0100 表示1.00%
			} else if ("Permille".equals(this.getDataType())) {
				this.setPrecision("6");// 千分比默认为6位
			} else if ("Rate".equals(this.getDataType())) {
				this.setPrecision("8");//利率默认为8位，例如显示0.04960000 表示4.9600%
			} else if ("Double".equals(this.getDataType())) {
				this.setPrecision("2");//双精度浮点数默认为2位
			}
		}
	}

	// 组装data-options内容
	protected void addDataOptions(StringBuffer options) {
		// The tag's own data-options text comes first, then each property. The flag is true for
		// separators, prefix, suffix, tipPosition, dType and tagType, and false for numbers,
		// function names and editable.
		options.append(this.getDataOptions());
		addAttributeToDataOptions(options, "width", this.getWidth(), false);
		addAttributeToDataOptions(options, "height", this.getHeight(), false);
		addAttributeToDataOptions(options, "max", this.getMaxValue(), false);
		addAttributeToDataOptions(options, "min", this.getMinValue(), false);
		addAttributeToDataOptions(options, "precision",  this.getPrecision(), false);
		addAttributeToDataOptions(options, "decimalSeparator", this.getDecimalSeparator(), true);
		addAttributeToDataOptions(options, "groupSeparator", this.getGroupSeparator(), true);
		addAttributeToDataOptions(options, "prefix", this.getPrefix(), true);
		addAttributeToDataOptions(options, "suffix", this.getSuffix(), true);
		addAttributeToDataOptions(options, "filter", this.getFilter(), false);
		addAttributeToDataOptions(options, "formatter", this.getFormatter(), false);
		addAttributeToDataOptions(options, "parser", this.getParser(), false);
		addAttributeToDataOptions(options, "spin", this.getSpin(), false);
		addAttributeToDataOptions(options, "increment", this.getIncrement(), false);
		// 设置是否可编辑
		addAttributeToDataOptions(options, "editable", this.isEditable(), false);
		addAttributeToDataOptions(options, "empOnchange", this.getOnchange(), false);
		addAttributeToDataOptions(options, "beforeOnchange", this.getBeforeOnchange(), false);
		addAttributeToDataOptions(options, "afterOnchange", this.getAfterOnchange(), false);
		addAttributeToDataOptions(options, "tipPosition", this.getTipPosition(), true);
		// 数据类型属性
		addAttributeToDataOptions(options, "dType", this.getDataType(), true);
		// tagType is fixed to "numberbox" whatever the data type.
		addAttributeToDataOptions(options, "tagType", "numberbox", true);
	}

	public String getSuffix() {
		return suffix;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getDecimalSeparator() {
		return decimalSeparator;
	}

	public void setDecimalSeparator(String decimalSeparator) {
		this.decimalSeparator = decimalSeparator;
	}

	public String getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(String maxValue) {
		this.maxValue = maxValue;
	}

	public String getMinValue() {
		return minValue;
	}

	public void setMinValue(String minValue) {
		this.minValue = minValue;
	}

	public String getGroupSeparator() {
		return groupSeparator;
	}

	public void setGroupSeparator(String groupSeparator) {
		this.groupSeparator = groupSeparator;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	/**
	 * An explicit formatter always wins. Otherwise "Text" maps to "$.transNumber4C" and any other
	 * type T to "$.transT4C", so "Rate" gives "$.transRate4C"; with no data type the result is
	 * null.
	 */
	public String getFormatter() {
		if(formatter != null){
			return formatter;
		}
		// Reads the dataType field directly, while the line below goes through getDataType().
		if("Text".equals(dataType)){
			return "$.transNumber4C";
		}else if(dataType != null){
			return "$.trans"+this.getDataType()+"4C";
		}
		return null;
	}

	public void setFormatter(String formatter) {
		this.formatter = formatter;
	}

	public String getIncrement() {
		return increment;
	}

	public void setIncrement(String increment) {
		this.increment = increment;
	}

	public String getParser() {
		return parser;
	}

	public void setParser(String parser) {
		this.parser = parser;
	}

	public String getPrecision() {
		return precision;
	}

	public void setPrecision(String precision) {
		this.precision = precision;
	}

	public String getSpin() {
		return spin;
	}

	public void setSpin(String spin) {
		this.spin = spin;
	}
	
	public String getBeforeOnchange() {
		return beforeOnchange;
	}

	public void setBeforeOnchange(String beforeOnchange) {
		this.beforeOnchange = beforeOnchange;
	}

	public String getAfterOnchange() {
		return afterOnchange;
	}

	public void setAfterOnchange(String afterOnchange) {
		this.afterOnchange = afterOnchange;
	}
	
}
