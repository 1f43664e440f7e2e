/*
 * Adds a value plus a data type name, default value, description and required flag to DataElement.
 * Only id, value and dataType appear in its toString(int) output. The other fields are just
 * stored.
 */
package com.obmerex.emp.data;

/**
 * 数据域：带名称的单个值
 */
public class DataField extends DataElement {

	private static final long serialVersionUID = 1L;

	private Object value;

	/**
	 * 数据类型定义名(dataTypeDef中的id)
	 */
	private String dataType;

	private Object defaultValue;

	private String description;

	private boolean required = false;

	public DataField() {
		super();
	}

	public DataField(String name) {
		super();
		setName(name);
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * XML属性value只能通过String类型的setter设置
	 */
	public void setValue(String value) {
		// A String argument binds to this overload at compile time; both overloads store into the
		// same field.
		this.value = value;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	/**
	 * The getter returns Object, but this setter takes only a String, so a default set here is
	 * always a String.
	 */
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	/**
	 * 得到字符串形式的EMP配置，如 &lt;field id="n" value="v" dataType="t"/&gt;
	 */
	public String toString(int tabCount) {
		StringBuffer buf = new StringBuffer();
		appendTabs(buf, tabCount);
		buf.append("<field");
		appendAttr(buf, "id", getName());
		// Non-string values print through String.valueOf, e.g. Integer 5 gives value="5"; a null
		// value omits the attribute.
		appendAttr(buf, "value", value);
		appendAttr(buf, "dataType", dataType);
		buf.append("/>");
		return buf.toString();
	}
}
