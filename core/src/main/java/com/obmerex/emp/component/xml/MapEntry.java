/*
 * Plain holder of one key string and one value string; nothing is validated or converted.
 */
package com.obmerex.emp.component.xml;

/**
 * 此类代表一个Map节点的Entry子节点，key/value属性分别作为Map的键和值
 */
public class MapEntry {
	private String Key ;

	private String Value ;

	public String getKey() {
		return Key;
	}

	public void setKey(String string) {
		Key = string;
	}

	public String getValue() {
		return Value;
	}

	public void setValue(String string) {
		Value = string;
	}

}
