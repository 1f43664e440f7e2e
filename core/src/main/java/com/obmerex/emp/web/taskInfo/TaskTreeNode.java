/*
 * Holds a label, an href and ordered child nodes. add appends to the childs list, and getChilds
 * returns that same list.
 */
package com.obmerex.emp.web.taskInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务树节点, 供taskView页面显示任务菜单 (TASK_TREE, _PrevNode)
 */
public class TaskTreeNode {
	private String label;
	private String href;
	/**
	 * Starts empty, never null; children keep insertion order.
	 */
	private List childs = new ArrayList();

	public void add(TaskTreeNode node) {
		childs.add(node);
	}

	public List getChilds() {
		return childs;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}
}
