/*
 * Holds one JavaScript definition for a data type as two plain strings, a function name and its
 * script text.
 */
package com.obmerex.emp.datatype;

/**
 * 数据类型的JavaScript定义(validateJS、convertorJS、inputJS)：函数名及脚本内容
 */
public class JavaScriptDef {

	private String function;

	private String script;

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}
}
