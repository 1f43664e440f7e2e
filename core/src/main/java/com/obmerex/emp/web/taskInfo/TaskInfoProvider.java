package com.obmerex.emp.web.taskInfo;

import com.obmerex.emp.core.Context;

import java.util.List;

/**
 * 任务提供者接口
 * 根据条件获取提供者需要维护的任务信息列表
 * 条件包括nodeID,userID,parentNodeID,
 * 以及用于获取详细信息的TaskID，相关任务和帮助信息ID等
 * 
 */

public interface TaskInfoProvider {
	///////////////////////////////////////////////////////////////////////////
	//	方法
	///////////////////////////////////////////////////////////////////////////

	/**
	 * 根据指定的组，返回组内的任务列表
	 * 任务列表可以包括子任务组和任务信息
	 */
	List getTaskInfos(Context sessionCtx, String userId, String pNodeID);

	/**
	 * 根据任务ID，返回所对应的TaskInfo对象
	 */
	TaskInfo getTaskInfo(Context sessionCtx, String userId, String taskInfoId);

	/**
	 * 根据任务ID，返回与该任务相关联任务对象列表
	 */
	List getRelativeTasks(Context sessionCtx, String userId, String taskInfoId);

	/**
	 * 根据任务ID，返回该任务对应的帮助列表
	 */
	List getHelpItems(Context sessionCtx, String userId, String taskInfoId);
	
	/**
	 * initialize self
	 */
	void initializeFrom(String rootPath) throws Exception;

}
