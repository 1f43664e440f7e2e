/*
 * Implementations build menus as Strings for a request and controller: one from a task list, one
 * from a relative task list, and a help menu for a single TaskInfo.
 */
package com.obmerex.emp.web.taskInfo;

import com.obmerex.emp.web.servlet.mvc.AbstractController;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 任务菜单的生成接口, 由TaskInfoController调用生成菜单内容
 */
public interface TaskMenuMaker {

	public String getTaskMenu(HttpServletRequest request, HttpServletResponse response,
			AbstractController controller, List tasks);

	public String getRelativeTaskMenu(HttpServletRequest request, HttpServletResponse response,
			AbstractController controller, List tasks);

	public String getHelpMenu(HttpServletRequest request, HttpServletResponse response,
			AbstractController controller, TaskInfo task);
}
