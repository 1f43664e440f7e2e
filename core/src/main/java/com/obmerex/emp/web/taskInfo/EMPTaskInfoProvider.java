/*
 * Serves a task tree loaded from a taskInfo configuration file: task lookup by id, a group's
 * children, help items and resolved related tasks. initializeFrom needs taskInfoFile set, and it
 * must run before reloadTaskInfo does anything. Until a load succeeds, every query returns null.
 */
package com.obmerex.emp.web.taskInfo;

import com.obmerex.emp.component.factory.ComponentFactory;
import com.obmerex.emp.core.Context;

import java.util.List;

public class EMPTaskInfoProvider  implements TaskInfoProvider{
	
	protected TaskGroup taskGroup;
	
	private String taskInfoFile;
	
	private String rootPath;
	
	public EMPTaskInfoProvider(){
		
	}
	
	/*
	 * 缺省情况下，用户不同，任务一样
	 * @see com.obmerex.emp.web.taskInfo.TaskInfoProvider#getTaskInfo(com.obmerex.emp.core.Context, java.lang.String, java.lang.String)
	 */
	public TaskInfo getTaskInfo(Context sessionContext, String userId, String taskInfoId) {
		if(taskGroup == null) return null;
		
		return taskGroup.findTaskInfo(taskInfoId);
	}

	public List getHelpItems(Context sessionContext, String userId, String taskInfoId) {
		if(taskGroup == null) return null;
		
		TaskInfo taskInfo = getTaskInfo(sessionContext, userId, taskInfoId);
		// With a loaded tree, an unknown id or a task without help items yields an empty list
		// rather than null.
		if(taskInfo != null && taskInfo.getHelpItems() != null) {
			return taskInfo.getHelpItems();
		}
		
		return new java.util.ArrayList();
	}

	public List getRelativeTasks(Context sessionContext, String userId,
			String taskInfoId) {
		if(taskGroup == null) return null;
		
		List relativeTasks = new java.util.ArrayList();
		
		TaskInfo taskInfo = getTaskInfo(sessionContext, userId, taskInfoId);	
		if(taskInfo == null) return relativeTasks;	
		
		List tasks = taskInfo.getRelativeTasks();
		if(tasks == null || tasks.size() == 0 ) return relativeTasks;	
		
		// Each RelativeTask holds only an id; ids that don't resolve are skipped, so the result
		// can be shorter than the configured list.
		for(int i=0; i<tasks.size(); i++) {
			RelativeTask relativeTask = (RelativeTask) tasks.get(i);
			TaskInfo aTaskInfo = getTaskInfo(sessionContext, userId, relativeTask.getTaskId());
			if(aTaskInfo != null)
				relativeTasks.add(aTaskInfo);
		}
		
		return relativeTasks;
	}

	/*
	 * @see com.obmerex.emp.web.taskInfo.TaskInfoProvider#getTaskInfos(com.obmerex.emp.core.Context, java.lang.String, java.lang.String)
	 */
	public List getTaskInfos(Context sessionContext, String taskId, String pNodeID) {
		if(taskGroup == null) return null;
		
		if(pNodeID == null) return taskGroup.getChilds();
		int idx = 0;
		int beg = idx;
		TaskGroup parentGroup = taskGroup;
		
		// pNodeID separates group ids with ':'; "a:b" becomes "a.b" for getTaskGroupDirectory. A
		// null pNodeID returns the root's children instead.
		String pGroupId = pNodeID.replace(':', '.');
		parentGroup = parentGroup.getTaskGroupDirectory(pGroupId);
			
		return parentGroup.getChilds();
	}

	/**
	 * 从配置文件中加载,
	 *  based on emp component-factory
	 */
	public void loadTaskInfo(String fileName) throws Exception{
		// Parser and factory are wired to each other before parsing, and the root component must
		// be a TaskGroup. The field is replaced only after loading completes, so a failed load
		// keeps the previous tree.
		ComponentFactory factory = new ComponentFactory();
		TaskInfoParser parser = new TaskInfoParser();
		factory.setComponentParser(parser);
		parser.setComponentFactory(factory);
		factory.initializeComponentFactory("taskInfo", fileName);
		TaskGroup taskGroup = (TaskGroup)factory.getRootComponent();		
		this.taskGroup = taskGroup;
	}

	public void initializeFrom(String rootPath) throws Exception{
		 this.rootPath = rootPath;
		 loadTaskInfo(rootPath+"/"+taskInfoFile);
	}

	public String getTaskInfoFile() {
		return taskInfoFile;
	}

	public void setTaskInfoFile(String taskInfoFile) {
		this.taskInfoFile = taskInfoFile;
	}
	public void reloadTaskInfo() throws Exception{
	   // rootPath is set only by initializeFrom, so a reload before that does nothing.
	   if(rootPath == null){
		   return;
	   }
	   loadTaskInfo(rootPath+"/"+taskInfoFile);
	}
}
