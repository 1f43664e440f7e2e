/*
 * Describes one layer of the task menu, each layer rendered as its own div: its id, layout
 * direction, CSS classes for active and normal items, an optional delimiter and trailing string,
 * and links to neighbouring layers.
 */
package com.obmerex.emp.web.taskInfo;

/**
 * 任务信息的内容层次信息类, 任务信息的顺序层对应于div 层
 *
 */
public class DivInfo  {
	public String divId;
	/**
	 * Only the value 1 makes EMPStaticTaskMenuMaker wrap the items in ul/li; any other value
	 * writes the links inline one after another.
	 */
	public int direction;  // 1, vertical, 0 hoizontal
	
	public String activeClass;
	public String normalClass;
	
	public String delimStr;
	public String appendStr; //附加串，通常添加于末尾部分
	
	public DivInfo nextDiv = null; //下一层 DIV
	public DivInfo lastDiv = null; //上一层 DIV
	
	public String getActiveClass() {
		return activeClass;
	}
	public void setActiveClass(String activeClass) {
		this.activeClass = activeClass;
	}
	public int getDirection() {
		return direction;
	}
	public void setDirection(int direction) {
		this.direction = direction;
	}
	public String getDivId() {
		return divId;
	}
	public void setDivId(String divId) {
		this.divId = divId;
	}
	public String getNormalClass() {
		return normalClass;
	}
	public void setNormalClass(String normalClass) {
		this.normalClass = normalClass;
	}


	public String getAppendStr() {
		return appendStr;
	}
	public void setAppendStr(String appendStr) {
		this.appendStr = appendStr;
	}
	public String getDelimStr() {
		return delimStr;
	}
	public void setDelimStr(String delimStr) {
		this.delimStr = delimStr;
	}
}
