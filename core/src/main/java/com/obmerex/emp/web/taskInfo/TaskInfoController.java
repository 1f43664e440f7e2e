/*
 * Serves a task menu over HTTP. Each request first initializes the injected TaskInfoProvider once,
 * lazily. It may then store that provider and the request URI in the session Context, and finally
 * dispatches on the cmd parameter. Related-task and help-item commands, and task lists when no
 * taskView is configured, are rendered to markup by the TaskMenuMaker and written straight to the
 * response, so doRequest returns null. With a taskView, the task list becomes a TaskTreeNode model
 * whose links are built from the request URI, context path and URL encoding. Every lookup passes
 * the session Context and, when userIdField is set, a user id read from it.
 */
package com.obmerex.emp.web.taskInfo;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.session.Session;
import com.obmerex.emp.session.SessionManager;
import com.obmerex.emp.web.servlet.ModelAndView;
import com.obmerex.emp.web.servlet.mvc.EMPRequestController;
import com.obmerex.emp.web.servlet.view.View;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * TaskInfo控制控制器
 * 
 * 处理模型模板请求
 * 
 */
public class TaskInfoController extends EMPRequestController {
	/**
	 * Query parameter name appended to each TaskInfo action link built for the tree model,
	 * carrying that task's id.
	 */
	private String taskIdParam = "_TSKID";
	/**
	 * Volatile so the double-checked initialization in doRequest sees a completed initializeFrom
	 * from other threads; it stays false after a failed attempt, so the next request retries.
	 */
	private volatile boolean isInit = false;

	/**
	 * When true, doRequest stores the provider and the request URI in the session Context under
	 * the two names below.
	 */
	private boolean reserveTaskProvider = false;
	private String providerParamName = "_TSKPRV";
	private String taskActionURLParamName = "_TSKURL";

	
	/**
	 * Optional view map; only the entry keyed taskView is read, and its presence switches task
	 * lists from directly written markup to a ModelAndView.
	 */
	private Map views = null;

	protected TaskInfoProvider taskInfoProvider = null;

	/**
	 * Turns provider results into the markup written by the direct-output paths; the taskView
	 * model path does not use it.
	 */
	protected TaskMenuMaker taskMenuMaker;
	///////////////////////////////////////////////////////////////////////////////
	// 属性
	///////////////////////////////////////////////////////////////////////////////
	private String name;
	/**
	 * Both contentType and encoding are applied only in outputContent; responses returned as a
	 * ModelAndView are left to the view.
	 */
	private String contentType = null;
	private String encoding = null;

	/**
	 * Name of the session Context data field holding the user id; when null, every lookup passes a
	 * null user id.
	 */
	private String userIdField;

	/* (non-Javadoc)
	 * @see com.obmerex.emp.web.servlet.mvc.EMPRequestController#doRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public ModelAndView doRequest(HttpServletRequest request,
			HttpServletResponse response) {

		if(openMonitor) accessInfo.newAccess();

		// The unsynchronized test keeps later requests off the lock, and the inner test stops two
		// threads that both saw false from initializing twice. The root path comes from a request
		// attribute, so initialization needs a live request.
		if (!isInit) {
			synchronized (this) {
				if (!isInit) {
					try {
						String rootPath = (String) request.getAttribute(EMPConstance.ATTR_ROOTPATH);
						taskInfoProvider.initializeFrom(rootPath);
						isInit = true;
					} catch (Exception e) {
						EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0,
								"Failed to initialize taskinfo!", e);
						outputContent(response, "Internal error!");
						return null;
					}
				}
			}
		}
		String cmd = request.getParameter("cmd");

		// check and reserve TaskInfoProvider for follow-up
		try {
			// Any failure here, including a missing session or Context, is swallowed so that
			// reservation never stops the request.
			Session	session = this.getSessionManager().getSession(request, response, false);
			if (session != null && reserveTaskProvider) {
				Context ctx = (Context) session.getAttribute(EMPConstance.ATTR_CONTEXT);
				if (ctx != null) {
					ctx.setAttribute(providerParamName, taskInfoProvider);
					ctx.setAttribute(taskActionURLParamName, request.getRequestURI());
				}
			}
		} catch (Exception e) {
			// do nothing!
		}

		
		if (taskInfoProvider == null) {
			outputContent(response, "Internal error!");
			EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0,
					"TaskInfoProvider not initialize for TaskInfoController!");
			return null;
		}

		// relativeTask and helpItem always write their output directly; any other cmd value, or
		// none, falls through to the task list.
		if ("relativeTask".equals(cmd)) {
			doGetRelativeTask(request, response);
			return null;
		} else if ("helpItem".equals(cmd)) {
			doGetHelpItem(request, response);
			return null;
		}


		// Only a configured taskView switches to the model path; otherwise the same child list is
		// written as markup by doGetTask.
		if(views!=null && views.get("taskView")!=null){
			View view = (View) views.get("taskView");
			Map model = getTaskTreeModel(request, response);
			return new ModelAndView(model , view);
		} else {
			doGetTask(request, response);
			return null;
		}
		
	}

	/**
	 * Writes the children of the pNodeID group as menu markup. A failed session lookup leaves
	 * sessionCtx null and a failed user-id read leaves userId null, and both are passed to the
	 * provider as they are. A null list is reported as an internal error, not as an empty menu.
	 */
	private void doGetTask(HttpServletRequest request,
			HttpServletResponse response) {
		String userId = null;
		Context sessionCtx = null;

		try {
			Session	session = this.getSessionManager().getSession(request, response, false);
			sessionCtx = (Context) session.getAttribute(EMPConstance.ATTR_CONTEXT);
		} catch (Exception e) {
			// do nothing!
		}

		if (userIdField != null) {
			try {
				userId = (String) sessionCtx.getDataValue(userIdField);
			} catch (Exception e) {
				// do nothing!
			}
		}

		String pNodeID = request.getParameter("pNodeID");
		request.getParameter("divId");

		List childs = taskInfoProvider.getTaskInfos(sessionCtx, userId, pNodeID);
		if (childs == null) {
			outputContent(response, "Internal error!");
			EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0,
					"TaskInfoProvider return null for " + pNodeID);
			return;
		}

		String content = taskMenuMaker.getTaskMenu(request, response, this,
				childs);
		outputContent(response, content);
		EMPLog.log(EMPConstance.EMP_TASKINFO, EMPLog.INFO, 0, content);
	}

	/**
	 * Writes the tasks related to the taskInfoId parameter; a null list is treated as an unknown
	 * id, and the id is echoed back escaped in a plain message.
	 */
	private void doGetRelativeTask(HttpServletRequest request,
			HttpServletResponse response) {
		String taskInfoId = request.getParameter("taskInfoId");
		String userId = null;
		Context sessionCtx = null;

		try {
			Session	session = this.getSessionManager().getSession(request, response, false);
			sessionCtx = (Context) session.getAttribute(EMPConstance.ATTR_CONTEXT);
		} catch (Exception e) {
			// do nothing!
		}

		if (userIdField != null) {
			try {
				userId = (String) sessionCtx.getDataValue(userIdField);
			} catch (Exception e) {
				// do nothing!
			}
		}

		List relativeTasks = taskInfoProvider.getRelativeTasks(sessionCtx,
				userId, taskInfoId);
		if (relativeTasks == null) {
			outputContent(response, "task info not found: " + escapeText(taskInfoId));
			return;
		}

		String content = taskMenuMaker.getRelativeTaskMenu(request, response, this,
				relativeTasks);
		outputContent(response, content);
		EMPLog.log(EMPConstance.EMP_TASKINFO, EMPLog.INFO, 0, content);
	}

	
	/**
	 * Looks up one TaskInfo by id with the same session Context and user-id rules as the request
	 * handlers, passing a null response to the session lookup; it returns whatever the provider
	 * returns, including null.
	 */
	public TaskInfo getTaskInfo(HttpServletRequest request, String taskInfoId){
		String userId = null;
		Context sessionCtx = null;

		try {
			Session	session = this.getSessionManager().getSession(request, null, false);
			sessionCtx = (Context) session.getAttribute(EMPConstance.ATTR_CONTEXT);
		} catch (Exception e) {
			// do nothing!
		}

		if (userIdField != null) {
			try {
				userId = (String) sessionCtx.getDataValue(userIdField);
			} catch (Exception e) {
				// do nothing!
			}
		}

		TaskInfo taskInfo = taskInfoProvider.getTaskInfo(sessionCtx, userId, taskInfoId);
		return taskInfo;
	}
	
	/**
	 * Renders help for one task by handing the whole TaskInfo to TaskMenuMaker.getHelpMenu; the
	 * provider's getHelpItems is not called here.
	 */
	private void doGetHelpItem(HttpServletRequest request,
			HttpServletResponse response) {
		String taskInfoId = request.getParameter("taskInfoId");
		String userId = null;
		Context sessionCtx = null;

		try {
			Session	session = this.getSessionManager().getSession(request, response, false);
			sessionCtx = (Context) session.getAttribute(EMPConstance.ATTR_CONTEXT);
		} catch (Exception e) {
			// do nothing!
		}

		if (userIdField != null) {
			try {
				userId = (String) sessionCtx.getDataValue(userIdField);
			} catch (Exception e) {
				// do nothing!
			}
		}

		TaskInfo taskInfo = taskInfoProvider.getTaskInfo(sessionCtx, userId,
				taskInfoId);
		if (taskInfo == null) {
			outputContent(response, "task info not found: " + escapeText(taskInfoId));
			return;
		}

		String content = taskMenuMaker.getHelpMenu(request, response, this, taskInfo);
		outputContent(response, content);
	}

	/**
	 * Escapes the five HTML-special characters, e.g. a<b&'c becomes a&lt;b&amp;&#39;c. Null stays
	 * null.
	 */
	private static String escapeText(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Writes raw bytes to the servlet output stream, so the content type is set before the write.
	 * Without a configured encoding, String.getBytes uses the platform default charset. An
	 * unsupported encoding name or an I/O error is logged and swallowed, so callers cannot tell
	 * that the write failed.
	 */
	private void outputContent(HttpServletResponse response, String content) {
		try {
			if (contentType != null) {
				response.setContentType(contentType);
			}

			if (encoding != null) {
				response.getOutputStream().write(content.getBytes(encoding));
			} else {
				response.getOutputStream().write(content.getBytes());
			}
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0,
					"Failed to output taskInfo content.", e);
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		name = value;
	}

	/**
	 * Alias of setName: an id given in configuration becomes the controller's name.
	 */
	public void setId(String value) {
		name = value;
	}

	/* (non-Javadoc)
	 * @see com.obmerex.emp.web.servlet.mvc.EMPRequestController#getLastModified(javax.servlet.http.HttpServletRequest)
	 */
	public long getLastModified(HttpServletRequest request) {
		// By the servlet getLastModified convention, -1 means the modification time is unknown.
		return -1;
	}

	/**
	 * Parses entries like d1:on:off;d2:on2:off2 into DivInfo objects keyed by divId and chained in
	 * input order, so d1.nextDiv is d2 and d2.lastDiv is d1. A null source gives an empty map.
	 * Each entry needs three non-empty colon parts, because StringTokenizer skips empty tokens:
	 * d1::off yields only two, and the third nextToken throws NoSuchElementException. Extra parts
	 * are ignored. A repeated divId replaces the earlier map entry, but both objects stay in the
	 * chain.
	 */
	protected HashMap parseDivInfo(String src) {
		HashMap divs = new HashMap();
		if (src == null) {
			return divs;
		}

		DivInfo divInfo;
		DivInfo lastDivInfo = null;
		StringTokenizer token = new StringTokenizer(src, ";");
		StringTokenizer divInfoToken;

		String divStr;
		String divId;
		String activeClass;
		String normalClass;

		while (token.hasMoreTokens()) {
			divStr = token.nextToken();
			divInfoToken = new StringTokenizer(divStr, ":");
			divId = divInfoToken.nextToken();
			activeClass = divInfoToken.nextToken();
			normalClass = divInfoToken.nextToken();
			divInfo = new DivInfo();
			divInfo.divId = divId;
			divInfo.activeClass = activeClass;
			divInfo.normalClass = normalClass;
			if (lastDivInfo != null) {
				(lastDivInfo).nextDiv = divInfo;
			}
			divInfo.lastDiv = lastDivInfo;
			lastDivInfo = divInfo;
			divs.put(divId, divInfo);
		}

		return divs;
	}

	/**
	 * No setup happens here; the provider is initialized lazily on the first request instead.
	 */
	public void initialize() {
	}

	/**
	 * @return Returns the taskInfoProvider.
	 */
	public TaskInfoProvider getTaskInfoProvider() {
		return taskInfoProvider;
	}

	/**
	 * @param taskInfoProvider
	 *            The taskInfoProvider to set.
	 */
	public void setTaskInfoProvider(TaskInfoProvider taskInfoProvider) {
		this.taskInfoProvider = taskInfoProvider;
	}

	/**
	 * @return the userIdField
	 */
	public String getUserIdField() {
		return userIdField;
	}

	/**
	 * @param userIdField the userIdField to set
	 */
	public void setUserIdField(String userIdField) {
		this.userIdField = userIdField;
	}

	/**
	 * @return the taskMenuMaker
	 */
	public TaskMenuMaker getTaskMenuMaker() {
		return taskMenuMaker;
	}

	/**
	 * @param taskMenuMaker the taskMenuMaker to set
	 */
	public void setTaskMenuMaker(TaskMenuMaker taskMenuMaker) {
		this.taskMenuMaker = taskMenuMaker;
	}

	/**
	 * @return the contentType
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * @param contentType the contentType to set
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * @return the providerParamName
	 */
	public String getProviderParamName() {
		return providerParamName;
	}

	/**
	 * @param providerParamName the providerParamName to set
	 */
	public void setProviderParamName(String providerParamName) {
		this.providerParamName = providerParamName;
	}

	/**
	 * @return the reserveTaskProvider
	 */
	public boolean isReserveTaskProvider() {
		return reserveTaskProvider;
	}

	/**
	 * @param reserveTaskProvider the reserveTaskProvider to set
	 */
	public void setReserveTaskProvider(boolean reserveTaskProvider) {
		this.reserveTaskProvider = reserveTaskProvider;
	}

	/**
	 * @return the taskActionURLParamName
	 */
	public String getTaskActionURLParamName() {
		return taskActionURLParamName;
	}

	/**
	 * @param taskActionURLParamName the taskActionURLParamName to set
	 */
	public void setTaskActionURLParamName(String taskActionURLParamName) {
		this.taskActionURLParamName = taskActionURLParamName;
	}

	/**
	 * @return the encoding
	 */
	public String getEncoding() {
		return encoding;
	}

	/**
	 * @param encoding the encoding to set
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public Map getViews() {
		return views;
	}

	public void setViews(Map views) {
		this.views = views;
	}
	
	/**
	 * Builds the taskView model. TASK_TREE holds a root TaskTreeNode with one child per item under
	 * pNodeID, and _PrevNode, present only when pNodeID is given, links one level up. If the
	 * provider returns null, an error is written to the response and an empty model is still
	 * returned to doRequest.
	 */
	private Map getTaskTreeModel(HttpServletRequest request,
			HttpServletResponse response){
		String reqURL = request.getRequestURI();
		String ctxName = request.getContextPath();
		//返回的model数据
		Map model = new HashMap();
		String userId = null;
		Context sessionCtx = null;

		try {
			Session	session = this.getSessionManager().getSession(request, response, false);
			sessionCtx = (Context) session.getAttribute(EMPConstance.ATTR_CONTEXT);
		} catch (Exception e) {
			// do nothing!
		}

		if (userIdField != null) {
			try {
				userId = (String) sessionCtx.getDataValue(userIdField);
			} catch (Exception e) {
				// do nothing!
			}
		}

		String pNodeID = request.getParameter("pNodeID");
		request.getParameter("divId");

		List childs = taskInfoProvider.getTaskInfos(sessionCtx, userId, pNodeID);
		if (childs == null) {
			outputContent(response, "Internal error!");
			EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0,
					"TaskInfoProvider return null for " + pNodeID);
			return model;
		}

		TaskTreeNode treeNode = new TaskTreeNode();
		model.put("TASK_TREE", treeNode);
		for(int i=0; i<childs.size(); i++){
			Object obj = childs.get(i);
			if(obj instanceof TaskGroup){
				TaskGroup taskGroup = (TaskGroup) obj;
				TaskGroup pGroup = taskGroup.getParent();
				String label = taskGroup.getName();
				
				//解析资源信息
				label = this.getResourceValue(request, label);
				
				// When the parent is shown as groups, this group's own items are expanded inline
				// one level deep by getSubTaskMenu under the extended path. Otherwise the group
				// becomes a single link that reloads this controller one level deeper.
				if (pGroup.isGroupShow()) {
					// 显示为组
					String pnd;
					if (pNodeID == null) {
						pnd = taskGroup.getId();
					} else {
						// For example, pNodeID "A" and group id "B" give "A:B".
						pnd = new StringBuilder(pNodeID).append(":").append(taskGroup.getId()).toString();
					}
					TaskTreeNode cNode = this.getSubTaskMenu(request, response,
							taskGroup.getChilds(), pnd);
					treeNode.add(cNode);
					cNode.setLabel(label);
				} else {
					// 不显示为组
					TaskTreeNode aNode = new TaskTreeNode();
					treeNode.add(aNode);
					aNode.setLabel(label);
					
					// For example, request URI /app/task, pNodeID A and group id B give
					// /app/task?cmd=task&pNodeID=A:B; with no pNodeID the link ends in pNodeID=B.
					String url = reqURL + "?cmd=task&pNodeID=";
					if (pNodeID != null) {
						url += pNodeID + ":";
					}
					url = url + taskGroup.getId();	//attach topGroup's id to the current href
					
					aNode.setHref(this.encodeURL(request, response, url));

				}
			}
			else if(obj instanceof TaskInfo){
				TaskInfo taskInfo = (TaskInfo) obj;
				String label = taskInfo.getName();
				
				//解析资源信息
				label = this.getResourceValue(request, label);
				
				String url = taskInfo.getAction();
				// strip the leading "/WebContent/" from the action path
				if (url.startsWith("/WebContent")) {
					url = url.substring(12);
				}
				// For example, context path /app, action /WebContent/a.jsp and task id 7 give
				// /app/a.jsp?_TSKID=7, or /app/a.jsp?x=1&_TSKID=7 when the action already carries
				// a query.
				url = ctxName + "/" + url;
				if (url.indexOf('?') == -1) {
					url = url + "?" + taskIdParam + "=" + taskInfo.getId();
				} else {
					url = url + "&" + taskIdParam + "=" + taskInfo.getId();
				}
				url = this.encodeURL(request, response, url);
				TaskTreeNode aNode = new TaskTreeNode();
				treeNode.add(aNode);
				aNode.setLabel(label);
				aNode.setHref(url);

			}
		}
		
		// add task navi
		if (pNodeID != null) {
			// The Prev link drops the last path segment: pNodeID A:B leads back to pNodeID A,
			// while a single segment such as A leads to cmd=task with no pNodeID, the top level.
			String url = reqURL + "?cmd=task";
			int idx = pNodeID.lastIndexOf(':');
			if (idx != -1) {
				url = url + "&pNodeID=";
				url = url
						+ pNodeID.substring(0, idx);
			}
			TaskTreeNode lNode = new TaskTreeNode();
			lNode.setHref(this.encodeURL(request, response,url));

			String prevLabel = "Prev";
			prevLabel = this.getResourceValue(request, prevLabel);
			lNode.setLabel(prevLabel);
			
			model.put("_PrevNode", lNode);
	
		}

		return model;
	}
	
	/**
	 * Builds one unlabeled node holding a child per item of tasks, and returns null for a null
	 * list. Nested groups become drill-down links whose pNodeID is the given path plus their id,
	 * and TaskInfo items follow the same link rules as the top level. The child node is added
	 * before the type check, so an item of any other type leaves a node with no label or link.
	 */
	private TaskTreeNode getSubTaskMenu(HttpServletRequest request,
			HttpServletResponse response, List tasks, String pNodeID) {

		String reqURL = request.getRequestURI();
		String ctxName = request.getContextPath();
		List childs = tasks;
		if (childs == null) {
			return null;
		}
		
		TaskTreeNode treeNode = new TaskTreeNode();
		for(int i=0; i<childs.size(); i++){
			Object obj = childs.get(i);
			TaskTreeNode aNode = new TaskTreeNode();
			
			treeNode.add(aNode);
			if(obj instanceof TaskGroup){
				TaskGroup taskGroup = (TaskGroup) obj;
				taskGroup.getParent();
				String label = taskGroup.getName();
				//解析资源信息
				label = this.getResourceValue(request, label);
				aNode.setLabel(label);
				String url = reqURL + "?cmd=task&pNodeID=";
				if (pNodeID != null) {
					url += pNodeID + ":";
				}
				url = url + taskGroup.getId();	//attach topGroup's id to the current href
				aNode.setHref(this.encodeURL(request, response, url));
			}
			else if(obj instanceof TaskInfo){
				TaskInfo taskInfo = (TaskInfo) obj;
				String label = taskInfo.getName();
				//解析资源信息
				label = this.getResourceValue(request, label);
				String url = taskInfo.getAction();
				// strip the leading "/WebContent/" from the action path
				if (url.startsWith("/WebContent")) {
					url = url.substring(12);
				}
				url = ctxName + "/" + url;
				if (url.indexOf('?') == -1) {
					url = url + "?" + taskIdParam + "=" + taskInfo.getId();
				} else {
					url = url + "&" + taskIdParam + "=" + taskInfo.getId();
				}
					
				url = this.encodeURL(request, response, url);
				
				aNode.setLabel(label);
				aNode.setHref(url);
			}
		}
		
		return treeNode;
	}
	
	/**
	 * Prefers the SessionManager stored as a request attribute, encoding for GET. Without one it
	 * falls back to HttpServletResponse.encodeURL, which may add the session id for URL-based
	 * session tracking.
	 */
	private String encodeURL(HttpServletRequest request,
			HttpServletResponse response, String url)
	{
		SessionManager sessionManager = (SessionManager) request.getAttribute(EMPConstance.ATTR_SESSION_MGR);
		if (sessionManager != null) {
			String retURL = sessionManager.encodeURL(request, response, url, "GET");
			return retURL;
		}
		else
		{
			String retURL = response.encodeURL(url);
			return retURL;
		}
	}
	
	/**
	 * Replaces each literal, non-overlapping occurrence of regx, scanning left to right; regx is
	 * not a regular expression. For example, src a.b.c with regx . and replacement - appends a-
	 * and then b-, finds no more matches, and adds the tail c after the loop, giving a-b-c. A
	 * source with no match comes back unchanged, and a match at the very end leaves no tail to
	 * append.
	 */
	protected String replaceAll(String src, String regx, String replacement) {
		String dst = "";
		int len = regx.length();
		int idx = 0;
		int idx1;
		while (true) {
			idx1 = src.indexOf(regx, idx);
			if (idx1 != -1) {
				dst += src.substring(idx, idx1) + replacement;
				idx = idx1 + len;
				if (!(idx < src.length()))
					break;
			} else
				break;
		}

		if (idx < src.length())
			dst += src.substring(idx);
		return dst;
	}


}
