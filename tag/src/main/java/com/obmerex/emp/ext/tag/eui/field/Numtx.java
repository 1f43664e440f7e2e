/*
 * Renders a numeric text input whose behaviour is configured through a data-options string, much
 * like the number box in the same package, but without spin, increment or editable options. Width
 * and height are written into the inline style rather than into data-options. beforeStartTag sets
 * a CSS class that includes a validation marker and picks a default precision from the data type.
 * renderInnerHtml then writes the attributes and value and calls addDataOptions to build the
 * options. getFormatter supplies a data-type-based formatter name when none was set.
 */
package com.obmerex.emp.ext.tag.eui.field;

//input number box
/**数字输入框tag
 */
public class Numtx extends FieldBase {

	private static final long serialVersionUID = 4180336458419059695L;
	protected String maxValue = null; // 最大值
	protected String minValue = null; // 最小值
	/**
	 * Null or empty lets beforeStartTag substitute a data-type default.
	 */
	protected String precision = null; // 保留小数点
	protected String decimalSeparator = "."; // 小数分隔符
	protected String groupSeparator = ","; // 组分隔符
	protected String prefix = ""; // 前缀
	protected String suffix = ""; // 后缀
	protected String filter = ""; // 过滤文本
	/**
	 * Null makes getFormatter derive a name from the data type.
	 */
	protected String formatter = null; // 格式化文本
	protected String parser = ""; // 将用户输入的文本转换为实际的数字
	
	protected String beforeOnchange;
	protected String afterOnchange;
	
	public Numtx() {
		super();
	}

	/**
	 * Copies the inherited default attributes, then each field declared in this class; a new field
	 * must be added here to survive cloning.
	 */
	@Override
	public Object clone() {
		Numtx tag = new Numtx();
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
		tag.beforeOnchange = beforeOnchange;
		tag.afterOnchange = afterOnchange;
		return tag;
	}
	
	@Override
	public void renderInnerHtml(StringBuffer sb) {
		sb.append("    <input ");
		sb.append("id=\"").append(this.getId()).append("\" name=\"").append(this.getId()).append("\" type=\"text\" class=\"").append(this.getCssClass()).append("\" cssClass=\"")
				.append(this.getCssClass()).append("\" ");
		// The inline style is assembled from width, then height, then the tag's own style. The
		// tag's own style comes last, so any declaration it repeats appears after the generated
		// size entries.
		String rStyle = "";
		rStyle += cssSize("width", getWidth());
		rStyle += cssSize("height", getHeight());
		rStyle += getStyle();
		sb.append("style=\"").append(rStyle).append("\" ");
		sb.append("dType=\"").append(this.getDataType()).append("\" dSpace=\"").append(this.getDataSpace()).append(
				"\" ");
		// Readonly is rendered as disabled, the same as a disabled field.
		sb.append(this.isRequired() ? "required " : "").append(this.getDisabled() || this.getReadonly() ? "disabled " : "");
		this.addDefaultAttributes(sb);
		sb.append(" value=\"").append(this.getValue()).append("\" ");
		// The options go into a separate buffer and through getOptions before being quoted into
		// data-options.
		StringBuffer options = new StringBuffer();
		this.addDataOptions(options);
		sb.append(" data-options=\"").append(this.getOptions(options)).append("\">");
		sb.append("</input>\n");
	}

	@Override
	protected void beforeStartTag() {
		this.setCssClass("easyui-numtx mis-number  easyui-validatebox");// easyui-validatebox 用于easyui 的验证
		if (this.precision == null || this.precision.equals("")) {
			if (this.getDataType().equals("Percent")) {
				this.setPrecision("4");// 百分比默认为4位。例如显示0.0100 表示1.00%
			} else if (this.getDataType().equals("Permille")) {
				this.setPrecision("6");// 千分比默认为6位
			} else if (this.getDataType().equals("Rate")) {
				this.setPrecision("8");//利率默认为8位，例如显示0.04960000 表示4.9600%
			} else if (this.getDataType().equals("Double")) {
				this.setPrecision("2");//双精度浮点数默认为2位
			}
		}
	}

	@Override
	// 组装data-options内容
	protected void addDataOptions(StringBuffer options) {
		options.append(this.getDataOptions());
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
		addAttributeToDataOptions(options, "empOnchange", this.getOnchange(), false);
		addAttributeToDataOptions(options, "beforeOnchange", this.getBeforeOnchange(), false);
		addAttributeToDataOptions(options, "afterOnchange", this.getAfterOnchange(), false);
		addAttributeToDataOptions(options, "tipPosition", this.getTipPosition(), true);
		// 数据类型属性
		addAttributeToDataOptions(options, "dType", this.getDataType(), true);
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
	 * An explicit formatter wins. "Text" gives "$.transNumber4C", any other type T gives
	 * "$.transT4C" (for example "Double" gives "$.transDouble4C"), and a missing type gives null.
	 */
	public String getFormatter() {
		if(formatter != null){
			return formatter;
		}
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
