/*
 * Password data element whose EMP text form replaces any non-null value with asterisks, while
 * clone copies name, value, data type and append flag into a new field.
 */
package com.obmerex.emp.data;

/**
 * 此类扩展DataField以表达密码类型数据元素
 */
public class PasswordField extends DataField {

	public PasswordField() {
		super();
	}

	/**
	 * 将对象数据转化为字符串
	 * 
	 * @return 字符串对象
	 */
	public String toString() {
		return toString(0);
	}

	/**
	 * 得到字符串形式的EMP配置，密码值以掩码输出
	 * 
	 * @param tabCount
	 * @return String
	 */
	public String toString(int tabCount) {
		StringBuffer buf = new StringBuffer();
		// Leading tabs set the nesting indent, and a zero or negative count gives none.
		for (int i = 0; i < tabCount; i++)
			buf.append("\t");
		buf.append("<passwordField id=\"");
		buf.append(getName());
		if (getValue() != null) {
			buf.append("\" value=\"");
			// The real value is never written, only whether one exists.
			buf.append("********");
		}
		if (getDataType() != null) {
			buf.append("\" dataType=\"");
			buf.append(getDataType());
		}
		buf.append("\"/>");
		return buf.toString();
	}

	@Override
	public Object clone() {
		PasswordField field = new PasswordField();
		field.setName(this.getName());
		field.setValue(this.getValue());
		field.setDataType(this.getDataType());
		field.setAppend(isAppend());
		return field;
	}

}
