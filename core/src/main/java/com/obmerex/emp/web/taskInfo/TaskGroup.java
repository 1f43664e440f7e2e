/*
 * Builds a tree of task groups whose leaves are TaskInfo entries. Entries are looked up either by
 * searching the whole subtree or by walking a dot-separated path of group ids. Adding a child
 * through addTaskGroup or addTaskInfo links it three ways: into its typed list, into childs in
 * insertion order, and back to this group as its parent. The typed lists stay null until the first
 * add, so readers check them for null before scanning.
 */
package com.obmerex.emp.web.taskInfo;

import java.util.ArrayList;
import java.util.List;

public class TaskGroup {
	/**
	 * Mixed list of groups and task infos in the order they were added; getChilds hands out this
	 * live list.
	 */
	private List childs = new ArrayList();
	private List subGroups;
	private List taskInfos;
	private String id;
	private String name;

	private TaskGroup parent;
	private String dftTaskId;
	private boolean show = true;
	private String action;
	private String target = null;
	private boolean groupShow = false;   //用于配置某个节点下面是否存在子节点

	public String getId() {
		return id;
	}

	public void setId(String groupId) {
		this.id = groupId;
	}

	public String getName() {
		return name;
	}

	public void setName(String groupName) {
		this.name = groupName;
	}


	/**
	 * The search is depth-first: this group's own tasks are scanned before any subgroup, and
	 * subgroups are tried in insertion order. With a duplicate id, the first one reached wins.
	 */
	public TaskInfo findTaskInfo(String id) {
		if(id == null){
			return null;
		}

		TaskInfo taskInfo = getTaskInfo(id);
		if(taskInfo != null){
			return taskInfo;
		}

		if(subGroups == null){
			return null;
		}

		for(int i=0;i<subGroups.size();i++){
			TaskGroup group = (TaskGroup)subGroups.get(i);
			taskInfo = group.findTaskInfo(id);
			if(taskInfo != null){
				return taskInfo;
			}
		}

		return null;
	}

	/**
	 * 通过目录树的方式取得一个TaskInfo对象
	 */
	public TaskInfo getTaskInfoDirectory(String id) {
		// A dotted id needs at least one subgroup to resolve, so with no subgroups the method
		// returns early. An id without a dot still falls through to this group's own tasks.
		if(subGroups == null && (id == null || id.indexOf('.') != -1)){
			return null;
		}
		TaskInfo taskInfo;
		int idx = 0;
		int idx1 = id.indexOf('.');
		TaskGroup pGroup = this;
		// For "a.b.t" the loop steps into child group a, then its child b, and the remaining "t"
		// is looked up among b's tasks. Any missing segment yields null.
		while(idx1 != -1){
			String aGroupId = id.substring(idx,idx1);
			pGroup = pGroup.getTaskGroup(aGroupId);
			if(pGroup == null){
				return null;
			}
			idx = idx1 + 1;
			idx1 = id.indexOf('.',idx1+1);
		}
		String aTaskId = id.substring(idx);
		taskInfo = pGroup.getTaskInfo(aTaskId);
		return taskInfo;
	}

	public TaskInfo getTaskInfo(String id) {
		if(this.taskInfos == null){
			return null;
		}
		for(int i=0;i<taskInfos.size();i++){
			TaskInfo taskInfo = (TaskInfo)taskInfos.get(i);
			// Comparing from the argument side lets entries with a null id be skipped rather than
			// fail.
			if(id.equals(taskInfo.getId())){
				return taskInfo;
			}
		}
		return null;
	}

	public TaskGroup findTaskGroup(String groupId) {
		if (groupId == null) {
			return null;
		}

		if (subGroups == null) {
			return null;
		}

		// Direct children are checked first, so a matching child wins over a deeper group with the
		// same id.
		TaskGroup group = getTaskGroup(groupId);
		if (group != null) {
			return group;
		}

		for (int i = 0; i < subGroups.size(); i++) {
			TaskGroup aGroup = (TaskGroup) subGroups.get(i);
			group = aGroup.findTaskGroup(groupId);
			if (group != null) {
				return group;
			}
		}

		return null;

	}

	/**
	 * 以目录树的方式取得一个TaskGroup
	 */
	public TaskGroup getTaskGroupDirectory(String groupId) {
		if(subGroups == null){
			return null;
		}
		int idx = 0;
		int idx1 = groupId.indexOf('.');
		TaskGroup pGroup = this;
		while(idx1 != -1){
			String aGroupId = groupId.substring(idx,idx1);
			pGroup = pGroup.getTaskGroup(aGroupId);
			if(pGroup == null){
				return null;
			}
			idx = idx1 + 1;
			idx1 = groupId.indexOf('.',idx1+1);
		}
		// Unlike the task lookup, the last segment is also a group id, so "a.b" returns child b of
		// child a.
		String aGroupId = groupId.substring(idx);
		pGroup = pGroup.getTaskGroup(aGroupId);
		return pGroup;
	}

	public TaskGroup getTaskGroup(String groupId) {
		if(groupId == null){
			return null;
		}
		if(this.subGroups == null){
			return null;
		}
		for(int i=0;i<subGroups.size();i++){
			TaskGroup group = (TaskGroup)subGroups.get(i);
			if(groupId.equals(group.getId())){
				return group;
			}
		}
		return null;
	}

	public void addTaskGroup(TaskGroup taskGroup) {
		if(subGroups == null){
			subGroups = new ArrayList();
		}
		subGroups.add(taskGroup);
		taskGroup.setParent(this);

		this.childs.add(taskGroup);
	}

	public void addTaskInfo(TaskInfo taskInfo) {
		if(taskInfos == null){
			taskInfos = new ArrayList();
		}
		taskInfos.add(taskInfo);
		taskInfo.setParent(this);

		this.childs.add(taskInfo);

	}

	/**
	 * 返回下属的TaskGroup和TaskInfo
	 */
	public List getChilds() {
		return childs;
	}

	public List getSubGroups() {
		return subGroups;
	}

	public List getTaskInfos() {
		return taskInfos;
	}

	public TaskGroup getParent() {
		return parent;
	}

	public void setParent(TaskGroup parent) {
		this.parent = parent;
	}

	public boolean isShow() {
		return show;
	}

	public void setShow(boolean show) {
		this.show = show;
	}

	public String getDftTaskId() {
		return dftTaskId;
	}

	public void setDftTaskId(String dftTaskId) {
		this.dftTaskId = dftTaskId;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public boolean isGroupShow() {
		return groupShow;
	}

	public void setGroupShow(boolean groupShow) {
		this.groupShow = groupShow;
	}

}
