/*
 * Records the id of one related task inside a TaskInfo, which adds it through addRelativeTask and
 * becomes its parent. initialize requires taskId. The toString methods emit one self-closing
 * RelativeTask element, indented to the caller's depth.
 */
package com.obmerex.emp.web.taskInfo;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.util.EMPUtils;

public class RelativeTask {
	private String taskId;
	private TaskInfo parent;

	public void initialize() throws EMPException {
		EMPUtils.checkParamNull(this,"taskId",this.taskId);

	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public TaskInfo getParent() {
		return parent;
	}

	public void setParent(TaskInfo parent) {
		this.parent = parent;
	}

	public String getBeanDesc() {
		if(parent!=null){
			return parent.getFullName() + "->" + taskId;
		}
		return this.toString();
	}

	public String getEmpCategory() {
		return EMPConstance.EMP_MVC;
	}

	/**
	 * Each level of tab adds one tab character after a leading newline, so tab 1 gives a new line,
	 * one tab, then the element.
	 */
	public String toString(int tab) {
		StringBuffer tabs = new StringBuffer("\n");
		for(int i=0;i<tab;i++){
			tabs.append("\t");
		}

		StringBuffer sb = new StringBuffer();
		sb.append(tabs).append("<RelativeTask taskId=\"" + taskId + "\" />");
		return sb.toString();
	}

	public String toString() {
		return toString(0);
	}

}
