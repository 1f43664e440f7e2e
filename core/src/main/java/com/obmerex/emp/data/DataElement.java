/*
 * Holds a name, a destName and an append flag, and renders itself as a one-line XML-like tag
 * through toString(int), which subclasses override. appendTabs and appendAttr are the shared
 * helpers for that output. clone is the field-by-field copy from Object.clone.
 */
package com.obmerex.emp.data;

import java.io.Serializable;

/**
 * 数据元素的基类：名称、映射目标名及追加模式
 */
public class DataElement implements Cloneable, Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	/**
	 * 数据映射时的目标名称(XML属性destName)
	 */
	private String destName;

	/**
	 * 追加模式：按类型查找不存在的数据元素时自动创建
	 */
	private boolean append = false;

	public DataElement() {
		super();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * XML定义中以id属性给出名称
	 */
	public void setId(String id) {
		// setId and setName write the same field, so whichever is called last wins.
		this.name = id;
	}

	public String getDestName() {
		return destName;
	}

	public void setDestName(String destName) {
		this.destName = destName;
	}

	public boolean isAppend() {
		return append;
	}

	public void setAppend(boolean append) {
		this.append = append;
	}

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	public String toString() {
		return toString(0);
	}

	public String toString(int tabCount) {
		StringBuffer buf = new StringBuffer();
		appendTabs(buf, tabCount);
		buf.append("<dataElement");
		appendAttr(buf, "id", name);
		// The base tag carries only id; destName and append are not written.
		buf.append("/>");
		return buf.toString();
	}

	static void appendTabs(StringBuffer buf, int tabCount) {
		for (int i = 0; i < tabCount; i++)
			buf.append("\t");
	}

	/**
	 * 追加 name="value"，值为null时不输出，值按XML规则转义
	 */
	static void appendAttr(StringBuffer buf, String attrName, Object value) {
		// A null value drops the whole attribute, so an element with no name prints as
		// <dataElement/>.
		if (value == null)
			return;
		buf.append(' ').append(attrName).append("=\"");
		String s = String.valueOf(value);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Example: a<"b becomes a&lt;&quot;b. Single quotes pass through unchanged, and
			// non-string values are converted with String.valueOf first.
			switch (c) {
			case '&': buf.append("&amp;"); break;
			case '<': buf.append("&lt;"); break;
			case '>': buf.append("&gt;"); break;
			case '"': buf.append("&quot;"); break;
			default: buf.append(c);
			}
		}
		buf.append('"');
	}
}
