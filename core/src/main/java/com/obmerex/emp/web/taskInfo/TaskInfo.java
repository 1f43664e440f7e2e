/*
 * Describes one task: its id, name, the action to open and an optional target. Related tasks, help
 * items and an advert block hang under it. Each add or set of a child stores this task as that
 * child's parent, and the help and related-task children build their descriptions from it through
 * getFullName. toString(int) renders the task and its children as indented nested elements.
 */
package com.obmerex.emp.web.taskInfo;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.util.EMPUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述某一功能任务的信息，指明对应该功能任务的action可是jsp，同时指明其父亲节点TaskGroup，以及相关的功能任务RelativeTask
 *
 */
public class TaskInfo {
	private String id;
	private String name;
	private String action;
	private List relativeTasks;
	private List helpItems;
	private AdvertInfo advertInfo;

	private TaskGroup parent;
	private String target = null;


	public void initialize() throws EMPException {
		EMPUtils.checkParamNull(this, "id", id);
		EMPUtils.checkParamNull(this, "name", name);
		EMPUtils.checkParamNull(this, "action", action);
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getId() {
		return id;
	}

	public void setId(String taskId) {
		this.id = taskId;
	}

	public String getName() {
		return name;
	}

	public void setName(String taskName) {
		this.name = taskName;
	}

	/**
	 * setLabel and setName both write name, and setEnterJSP further down writes action, so any of
	 * these aliases can fill the fields that initialize checks.
	 */
	public void setLabel(String label) {
		this.name = label;
	}

	public List getHelpItems() {
		return helpItems;
	}

	public void addHelpItem(HelpItem helpItem) {
		if (helpItems == null) {
			helpItems = new ArrayList();
		}
		helpItems.add(helpItem);
		helpItem.setParent(this);
	}

	public List getRelativeTasks() {
		return relativeTasks;
	}

	public void addRelativeTask(RelativeTask relativeTask) {
		if (relativeTasks == null) {
			relativeTasks = new ArrayList();
		}
		relativeTasks.add(relativeTask);
		relativeTask.setParent(this);

	}

	public AdvertInfo getAdvertInfo() {
		return advertInfo;
	}

	/**
	 * advertInfo must not be null here, because setParent is called on it straight away.
	 */
	public void setAdvertInfo(AdvertInfo advertInfo) {
		this.advertInfo = advertInfo;
		advertInfo.setParent(this);
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public void setEnterJSP(String value) {
		action = value;
	}

	public TaskGroup getParent() {
		return parent;
	}

	public void setParent(TaskGroup parent) {
		this.parent = parent;
	}

	/**
	 * Id t1 and name Query give "t1(Query)", which is the prefix of the help item and related task
	 * descriptions.
	 */
	public String getFullName() {
		return id + "(" + name + ")";
	}

	public String getEmpCategory() {
		return EMPConstance.EMP_MVC;
	}

	public String toString(int tab) {
		StringBuffer tabs = new StringBuffer("\n");
		for (int i = 0; i < tab; i++) {
			tabs.append("\t");
		}
		StringBuffer sb = new StringBuffer();
		sb.append(tabs).append(
				"<TaskInfo id=\"" + id + "\" name=\"" + name + "\" action=\""
						+ action + "\"");
		if (this.target != null) {
			sb.append(" target=\"" + target + "\"");
		}
		// Children are collected first so the tag can end with " />" when there are none.
		// Otherwise it ends with ">", then the children, then a closing tag at the same indent.
		StringBuffer cb = new StringBuffer();
		boolean hasChildren = false;
		if (relativeTasks != null && relativeTasks.size() != 0) {
			for (int i = 0; i < relativeTasks.size(); i++) {
				cb
						.append(((RelativeTask) relativeTasks.get(i))
								.toString(tab + 1));
			}
			hasChildren = true;
		}
		if (helpItems != null && helpItems.size() != 0) {
			for (int i = 0; i < helpItems.size(); i++) {
				cb.append(((HelpItem) helpItems.get(i)).toString(tab + 1));
			}
			hasChildren = true;
		}
		if (advertInfo != null) {
			// The advert block uses its plain toString rather than tab + 1, so its indentation is
			// whatever that method produces.
			cb.append(advertInfo.toString());
			hasChildren = true;
		}
		if (hasChildren) {
			sb.append(">").append(cb);
			sb.append(tabs).append("</TaskInfo>");
		} else {
			sb.append(" />");
		}
		return sb.toString();
	}

	public String toString() {
		return toString(0);
	}
}
