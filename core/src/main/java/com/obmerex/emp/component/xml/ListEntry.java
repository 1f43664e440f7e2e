/*
 * Holds one string value of a list entry through a getter and setter.
 */
package com.obmerex.emp.component.xml;

/**
 * 此类代表节点value-add属性中的一个List节点的
 Entry子节点
 * 
 */
public class ListEntry {
	private String Value ;

	public String getValue() {
		return Value;
	}

	public void setValue(String string) {
		Value = string;
	}

}
