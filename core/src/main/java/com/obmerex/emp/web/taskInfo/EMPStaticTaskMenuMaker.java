/*
 * Renders task groups and tasks as nested HTML link menus whose inline JavaScript calls
 * (showSubMenu, updateDivContent, changeMe, changeActiveItem) switch submenus and load task pages
 * into a content div. DivInfo layers are registered in order with addDivInfo; the first is the top
 * menu and the last one added becomes the content div that task links load into. getTaskMenu opens
 * one div per layer, lets generateSubmenu recurse through the group tree writing each depth into
 * its own buffer, then closes the divs and joins them. Every task link also carries the extra div
 * updates built by getUpdateInfos from the registered UpdateDivInfo entries. Each URL is prefixed
 * with the context path and passed through encodeURL.
 */
package com.obmerex.emp.web.taskInfo;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.session.SessionManager;
import com.obmerex.emp.web.servlet.mvc.AbstractController;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * EMPTaskInfo 中的任务菜单渲染
 *
 */
public class EMPStaticTaskMenuMaker implements TaskMenuMaker{
	private boolean useEMPLayout = true;
	private List divInfos;
	private DivInfo lastDiv;
	/**
	 * Number of layers getTaskMenu writes; divInfos must hold at least this many entries. A group
	 * writes into the next layer's buffer, so groups may appear only at depths below layerCount-1.
	 */
	private int layerCount = 2;
	/**
	 * Filled by addUpdateDivInfo; each entry adds an extra (url, divId, 'text') triple to every
	 * task link.
	 */
	public List updateDivInfos = new java.util.ArrayList();
	
	/*
	 * @see com.obmerex.emp.web.taskInfo.TaskMenuMaker#getTaskMenu(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, com.obmerex.emp.web.servlet.mvc.AbstractController, java.util.List)
	 */
	public String getTaskMenu(HttpServletRequest request, HttpServletResponse response,
			AbstractController controller, List tasks) {
		request.getRequestURI();
		request.getContextPath();
		// One buffer per layer, each opened with its div tag; generateSubmenu appends into them,
		// and the second loop closes each with </DIV> in layer order.
		StringBuffer[] strBufs = new StringBuffer[layerCount];
		
		
		for(int i=0; i<layerCount; i++) {
			DivInfo divInfo = (DivInfo) divInfos.get(i);
			strBufs[i] = new StringBuffer("<DIV id=\"");
			strBufs[i].append(divInfo.divId);
			strBufs[i].append("\">");
		}

		
		// Recursion starts at depth 0 with the first layer's div id, which each top-level changeMe
		// call receives.
		DivInfo curDiv = (DivInfo)divInfos.get(0);
		generateSubmenu(strBufs, tasks, 0, curDiv.divId, request, response, controller);

		StringBuffer buffer =new StringBuffer();
		for(int i=0; i<layerCount; i++) {
			buffer.append(strBufs[i]);
			buffer.append("</DIV>\n");
		}
		
		return buffer.toString();
	}
	
	/* 生成相关任务菜单内容
	 * @see com.obmerex.emp.web.taskInfo.TaskMenuMaker#getRelativeTaskMenu(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, com.obmerex.emp.web.servlet.mvc.AbstractController, java.util.List)
	 */
	public String getRelativeTaskMenu(HttpServletRequest request,
			HttpServletResponse response, AbstractController controller,
			List tasks) {
		// The last registered layer is the div that each related task's page is loaded into.
		DivInfo contentDiv = lastDiv;
		StringBuffer buffer = new StringBuffer();
		buffer.append("<ul>");
		
		String ctxName = request.getContextPath();
		
		String reqURL = request.getRequestURI();
		for(int i=0; i< tasks.size(); i++) {
			TaskInfo aTaskInfo = (TaskInfo)tasks.get(i);
			String label = aTaskInfo.getName();
			label = controller.getResourceValue(request, label);
			
			String url = aTaskInfo.getAction();
			// Drops "/WebContent" and the slash after it: "/WebContent/a.jsp" becomes "a.jsp",
			// then "/ctx/a.jsp" with context path "/ctx".
			if(url.startsWith("/WebContent"))
				url = url.substring(12);
			url = ctxName + "/"+ url;
			url = encodeURL(request, response, url);
			
			buffer.append("<li>");
			buffer.append("<a href=# ");	
			buffer.append("onclick=\"javascript:updateDivContent('");
			buffer.append(url);
			buffer.append("', '");
			buffer.append(contentDiv.divId);
			buffer.append("', 'text' ");
			buffer.append(getUpdateInfos(request, response, aTaskInfo));
			buffer.append(");");	

			TaskGroup group = aTaskInfo.getParent();
			String actId = aTaskInfo.getId();
			String fActId = group.getId();
			String changeActStr;
			// idx starts at the second-to-last layer and moves one layer toward the top for each
			// enclosing group.
			int idx = divInfos.size()-2;
			// Walks from the task's group up to the root (the group without a parent), opening and
			// highlighting each enclosing submenu. For root→G1→G2→T it emits showSubMenu G2 and
			// changeActiveItem(G2,'m_T'), then showSubMenu G1 and changeActiveItem(G1,'m_G2'),
			// leaving fActId as G1.
			while(group.getParent() != null) {
				buffer.append(" showSubMenu('");
				buffer.append(group.getId());
				buffer.append("');");
				
				DivInfo divInfo = (DivInfo) divInfos.get(idx);
				changeActStr = " changeActiveItem('" + group.getId()+ "', 'm_" + actId 
					+ "', '" +divInfo.activeClass +"', '" + divInfo.normalClass+ "');";
				buffer.append(changeActStr);
				idx--;

				actId = group.getId();
				group = group.getParent();
				if(group.getParent() != null) {
					fActId = group.getId();
				}
			}
			
			// fActId ends as the topmost group below the root, which is the item highlighted in
			// the first layer.
			DivInfo divInfo = (DivInfo) divInfos.get(0);
			changeActStr = "changeActiveItem('" + divInfo.divId+ "', 'm_" + fActId
				+ "', '" +divInfo.activeClass +"', '" + divInfo.normalClass+ "');";
			buffer.append(changeActStr);

			buffer.append("\">");
			buffer.append(label);
			buffer.append("</a>\n");
			
			buffer.append("</li>");
		
		}
		
		buffer.append("</ul>");
		return buffer.toString();
	}	
	
	private void generateSubmenu(StringBuffer[] bufs, List tasks, int deep, String divId, HttpServletRequest request,
			HttpServletResponse response, AbstractController controller) {
		String reqURL = request.getRequestURI();
		String ctxName = request.getContextPath();
		String contentDivId = lastDiv.divId;
		
		//最后1个div的id, 一般为某几个div的内容所在处
		DivInfo curDiv = (DivInfo)divInfos.get(deep);
		// One changeMe call shared by every link at this depth, naming the div id passed in (the
		// parent group's id, or the first layer's id at depth 0) and this layer's classes.
		String changeMeStr = "changeMe('"
			+divId +"', this, '" +curDiv.activeClass +"', '" + curDiv.normalClass+ "')";
		
		StringBuffer buffer = bufs[deep];
		List childs = tasks;
		
		// A layer with direction 1 becomes a ul list, with each link in its own li.
		if(curDiv != null && curDiv.direction == 1)
				buffer.append("\n<ul>\n");
		for(int i=0; i<childs.size(); i++) {
			Object obj = childs.get(i);
			if(obj instanceof TaskGroup) {
				TaskGroup taskGroup = (TaskGroup)obj;
				String label = taskGroup.getName();
				label = controller.getResourceValue(request, label);

				if(curDiv != null && curDiv.direction == 1)
					buffer.append("\n<li>");
				buffer.append("<a href=#"+taskGroup.getId() + " id=\"m_");
				buffer.append(taskGroup.getId());
				buffer.append("\" ");
				// The first child at each level gets the active class and the others the normal
				// class, matching the rule below that only the first child's subdiv starts
				// visible.
				if (i == 0){
					buffer.append(" class=\"");
					buffer.append(curDiv.activeClass);
					buffer.append("\" ");
				}else{
					if(curDiv.normalClass != null) {
						buffer.append(" class=\"");
						buffer.append(curDiv.normalClass);
						buffer.append("\" ");
					}
				}
					
				buffer.append(" onclick=\"javascript:showSubMenu('");
				buffer.append(taskGroup.getId());
				buffer.append("'); ");
				List subGroups = taskGroup.getSubGroups();
				// Also opens the first subgroup's submenu, so one click drills down two levels.
				if(subGroups != null && subGroups.size() > 0) {
					TaskGroup group = (TaskGroup)subGroups.get(0);
					//第一个代表
					buffer.append(" showSubMenu('");
					buffer.append(group.getId());
					buffer.append("'); ");
				}
				// The default task's page loads into the content div on click. The controller must
				// be a TaskInfoController; if the id is not found, an empty updateDivContent()
				// call is still written.
				String dftTaskId = taskGroup.getDftTaskId();
				if(dftTaskId != null) {
					buffer.append(" updateDivContent('");
					TaskInfo taskInfo = ((TaskInfoController)controller).getTaskInfo(request,dftTaskId);
					if(taskInfo != null) {
						String url = taskInfo.getAction();
						if(url.startsWith("/WebContent"))
							url = url.substring(12);
						url = ctxName + "/"+ url;
						url = encodeURL(request, response, url);
						buffer.append(url);
						buffer.append("', '");
						buffer.append(contentDivId);
						buffer.append("', 'text'");
						buffer.append(getUpdateInfos(request, response, taskInfo));
					}
					buffer.append(");");
				}
				
				buffer.append(changeMeStr);
				buffer.append("; return false;\">");
				buffer.append(label);
				buffer.append("</a>\n");
				
				//menu delimiter
				if(curDiv.delimStr != null) {
					buffer.append(curDiv.delimStr);
				}
				if(curDiv != null && curDiv.direction == 1)
					buffer.append("\n</li>\n");

				List subChilds = taskGroup.getChilds();
				
				// Each group gets its own div in the next layer's buffer, hidden unless it is the
				// first child, and recursion fills it with the group's children before it is
				// closed.
				bufs[deep+1].append("<DIV id=\"");
				bufs[deep+1].append(taskGroup.getId());
				if(i != 0) {
					bufs[deep+1].append("\" style=\"display:none\">\n"); //缺省不显示
				}else {
					bufs[deep+1].append("\">\n");
				}
				
				generateSubmenu(bufs, subChilds, deep + 1, taskGroup.getId(), request, response, controller);
				bufs[deep+1].append("\n</DIV>\n");
			}else if(obj instanceof TaskInfo) {
				// A plain task link loads its page into the content div, together with the extra
				// updates from getUpdateInfos.
				TaskInfo taskInfo = (TaskInfo) obj;
				String label = taskInfo.getName();
				label = controller.getResourceValue(request, label);
				
				String url = taskInfo.getAction();
				
				//action 中可能含有"/WebContent"前缀，去掉
				if(url.startsWith("/WebContent"))
					url = url.substring(12);
				
				url = ctxName + "/"+ url;

				url = encodeURL(request, response, url);
				
				if(curDiv != null && curDiv.direction == 1)
					buffer.append("\n<li>");
				buffer.append("<a href=#"+taskInfo.getId() + " id=\"m_");
				buffer.append(taskInfo.getId());
				buffer.append("\" ");
				if (i == 0){
					buffer.append("class=\"");
					buffer.append(curDiv.activeClass);
					buffer.append("\" ");
				}else{
					if(curDiv.normalClass != null) {
						buffer.append(" class=\"");
						buffer.append(curDiv.normalClass);
						buffer.append("\" ");
					}
				}

				buffer.append("onclick=\"javascript:updateDivContent('");
				buffer.append(url);
				buffer.append("', '");
				buffer.append(contentDivId);
				buffer.append("', 'text'");
				buffer.append(getUpdateInfos(request, response, taskInfo));
						
				buffer.append("); ");

				buffer.append(changeMeStr);
				buffer.append("; return false;\">");
				buffer.append(label);
				buffer.append("</a>\n");
				//menu delimiter
				if(curDiv.delimStr != null) {
					buffer.append(curDiv.delimStr);
				}
				if(curDiv != null && curDiv.direction == 1)
					buffer.append("\n</li>\n");
			}
			
			
		}
		
		if(curDiv != null && curDiv.direction == 1)
				buffer.append("\n</ul>\n");
		
		// appendStr goes after the whole list of this level, once per call.
		if(curDiv.appendStr != null) {
			buffer.append(curDiv.appendStr);
		}
	}

	/**
	 * 把所有relativeTask的动作更新信息传递给前端，生成更新动作信息
	 * @param request
	 * @param response
	 * @param taskInfo
	 * @return
	 */
	public String getUpdateInfos(HttpServletRequest request, HttpServletResponse response, TaskInfo taskInfo) {
		StringBuffer buffer =new StringBuffer();
		String reqURL = request.getRequestURI();
		
		String ctxName = request.getContextPath();
	
		
		// Each fragment starts with a comma because it is spliced into an existing JavaScript
		// argument list; with no registered entries the result is empty. Unknown contentType
		// values add nothing.
		for(int i=0; i<updateDivInfos.size(); i++) {
			UpdateDivInfo uDiv = (UpdateDivInfo) updateDivInfos.get(i);
			if("relativeTask".equals(uDiv.contentType)) {

				buffer.append(", '");

				// relativeTask and taskHelpItem point back to the current request URI with a cmd
				// parameter; taskInfoId is appended after encoding, so it follows any session
				// encoding that encodeURL adds.
				String url = reqURL+"?cmd=relativeTask";
				buffer.append(encodeURL(request, response, url));
				buffer.append("&taskInfoId=");
				buffer.append(taskInfo.getId());
				buffer.append("', '");
				buffer.append(uDiv.divId);
				buffer.append("', 'text'");
			}else if("taskHelpItem".equals(uDiv.contentType)) {
				buffer.append(", '");
				String url = reqURL+"?cmd=helpItem";
				buffer.append(encodeURL(request, response, url));
				buffer.append("&taskInfoId=");
				buffer.append(taskInfo.getId());
				buffer.append("', '");
				buffer.append(uDiv.divId);
				buffer.append("', 'text'");
			}
			else if("url".equals(uDiv.contentType)) {
				buffer.append(", '");

				String url = uDiv.url;
				// Replaces only the first "$taskInfoId;": "task/help.jsp?id=$taskInfoId;" with
				// task id t1 becomes "task/help.jsp?id=t1", then gets the context path in front.
				int idx = url.indexOf("$taskInfoId;");
				if(idx != -1) {
					url = url.substring(0, idx) + taskInfo.getId()+
						url.substring(idx + "$taskInfoId;".length());
				}
				url = ctxName + "/"+ url;

				url = encodeURL(request, response, url);
				buffer.append(url);
				buffer.append("', '");
				buffer.append(uDiv.divId);
				buffer.append("', 'text'");
			}
		}
		
		return buffer.toString();
	}
	
	public String getHelpMenu(HttpServletRequest request, HttpServletResponse response, AbstractController controller, TaskInfo task) { 
		String appendStr = "<div class=\"text_right\"><a onclick='javascript:window.open (\"help.htm\", \"exit_snapshot\", \"height=650, width=800, top=0, left=100, toolbar=no, menubar=no, scrollbars=no,status=no,resizable=yes\")'>更多疑问 >></a></div>";
	
		StringBuffer buf = new StringBuffer();
		buf.append("<ul>");		
		buf.append("<li><a  onclick='javascript:window.open (\"help.htm\", \"exit_snapshot\", \"height=650, width=800, top=0, left=100, toolbar=no, menubar=no, scrollbars=no,status=no,resizable=yes\")'>Help Item1 for ");
		buf.append(task.getId());
		buf.append("</a></li>");
		buf.append("<li><a  onclick='javascript:window.open (\"help.htm\", \"exit_snapshot\", \"height=650, width=800, top=0, left=100, toolbar=no, menubar=no, scrollbars=no,status=no,resizable=yes\")'>Help Item2 for ");
		buf.append(task.getId());
		buf.append("</a></li>");	
		buf.append("</ul>");
		buf.append(appendStr);
		return buf.toString();
	}
	
	private String getPgroupIdStr(TaskGroup group) {
		
		String tmp = null;
		for(TaskGroup agroup = group; agroup != null && agroup.getId() != null;
			agroup = agroup.getParent()) {
			if(tmp != null) {
				tmp = agroup.getId() + ":" + tmp;
			}else {
				tmp = agroup.getId();
			}
		}
		
		return tmp;
	}

	
	/**
	 * Call order defines layer order: index 0 is the top menu, and the latest call sets lastDiv,
	 * the content target.
	 */
	public void addDivInfo(DivInfo divInfo) {
		if(divInfos == null)
			divInfos = new java.util.ArrayList();
		divInfos.add(divInfo);
		lastDiv = divInfo; 
	}


	public boolean isUseEMPLayout() {
		return useEMPLayout;
	}

	public void setUseEMPLayout(boolean useEMPLayout) {
		this.useEMPLayout = useEMPLayout;
	}


	public void addUpdateDivInfo(UpdateDivInfo uDiv) {
		this.updateDivInfos.add(uDiv);
	}
	
	/**
	 * Prefers a SessionManager stored as a request attribute, encoding with method GET; without
	 * one it falls back to the servlet container's response.encodeURL.
	 */
	private String encodeURL(HttpServletRequest request, HttpServletResponse response, String url) {
		SessionManager sessionManager = (SessionManager)request
				.getAttribute(EMPConstance.ATTR_SESSION_MGR);
		if (sessionManager != null) {
			String retURL = sessionManager.encodeURL(request, response, url, "GET");
			return retURL;
		}
		String retURL = response.encodeURL(url);
		return retURL;
	}
}
