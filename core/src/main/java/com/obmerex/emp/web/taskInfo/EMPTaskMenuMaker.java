/*
 * Renders HTML task menus whose links call the client-side updateDivContent with one or more (url,
 * divId, 'text') triples, so a single click refreshes several page regions at once. Regions are
 * registered with addDivInfo into a chain ordered from the top menu down to the content area, and
 * side regions are registered with addUpdateDivInfo; the menu methods all read this shared state.
 * getTaskMenu writes the menu for the region named by the divId request parameter, and
 * getRelativeTaskMenu writes links that open a task and re-highlight its ancestor groups. Both
 * append getUpdateInfos so registered side regions follow the chosen task, and every generated URL
 * goes through encodeURL so session tracking is kept.
 */
package com.obmerex.emp.web.taskInfo;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.session.SessionManager;
import com.obmerex.emp.web.servlet.mvc.AbstractController;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EMPTaskMenuMaker implements TaskMenuMaker {
	/** 是否使用EMP的默认布局 */
	private boolean useEMPLayout = true;
	/**
	 * Regions keyed by divId; the map is created by the first addDivInfo, so getTaskMenu needs at
	 * least one registered region.
	 */
	private HashMap divInfos;
	/**
	 * Tail of the region chain, i.e. the most recently added region; the menus treat it as the
	 * content area that task actions load into.
	 */
	private DivInfo lastDiv;
	/**
	 * Side regions refreshed with every task selection; getUpdateInfos walks them in the order
	 * they were added.
	 */
	public List updateDivInfos = new ArrayList();//存放要在刷新时改变内容的区域

	public String getTaskMenu(HttpServletRequest request, HttpServletResponse response, AbstractController controller,
			List tasks) {

		String reqURL = request.getRequestURI();
		String ctxName = request.getContextPath();
		String pNodeID = request.getParameter("pNodeID");
		String divId = request.getParameter("divId");
		
		DivInfo curDiv = (DivInfo)divInfos.get(divId);
		// No divId, an unknown one or the last (content) div: there is no menu to write.
		if (curDiv == null || curDiv.nextDiv == null) return "";
		// Task actions always load into the last region, whereas group clicks load into the region
		// just below the current one.
		String contentDivId = lastDiv.divId;
		DivInfo targetDiv = curDiv.nextDiv;
		
		// Appended to every onclick so the clicked link takes the active style within the current
		// region.
		String changeMeStr = "changeMe('"+curDiv.divId+"', this, '"+curDiv.activeClass+"', '"+curDiv.normalClass+"')";
		String activeId = request.getParameter("activeId");
		StringBuffer buffer = new StringBuffer();
		List childs = tasks;
		if (childs == null) return null;//如果找不到子节点，直接返回null
		
		//direction为1时以列表形式输出
		if(curDiv!=null && curDiv.direction==1) {
			buffer.append("\n<ul>\n");
		}
		for (int i = 0; i < childs.size(); i++) {
			Object obj = childs.get(i);
			if(obj instanceof TaskGroup) {
				TaskGroup taskGroup = (TaskGroup)obj;
				String label = taskGroup.getName();
				label = controller.getResourceValue(request, label);
				
				if(curDiv!=null && curDiv.direction==1) {
					buffer.append("\n<li>");
				}
				
				//首先显示组名称，并且将第一个任务当成当前任务
				buffer.append("<a href=# ");
				buffer.append("id=\"");//添加节点的id
				buffer.append(taskGroup.getId());
				buffer.append("\" ");//添加节点的id完
				// With no activeId parameter the first item is shown as active.
				if(i == 0 && activeId == null) {
					buffer.append(" class=\"");
					buffer.append(curDiv.activeClass);
					buffer.append("\" ");
				}
				if(taskGroup.getId().equalsIgnoreCase(activeId)) {
					buffer.append(" class=\"");
					buffer.append(curDiv.activeClass);
					buffer.append("\" ");
				} else if(curDiv.normalClass != null) {
					buffer.append(" class=\"");
					buffer.append(curDiv.normalClass);
					buffer.append("\" ");					
				}
				
				// First triple reloads the region below with this group's children; pNodeID
				// carries the path so far, e.g. pNodeID a and group b give pNodeID=a:b.
				buffer.append(" onclick=\"javascript:updateDivContent('");
				String url = reqURL + "?cmd=task";
				buffer.append(encodeURL(request, response, url));
				buffer.append("&pNodeID=");
				if(pNodeID!=null) {
					buffer.append(encodeParam(pNodeID));
					buffer.append(":");
				}
				buffer.append(taskGroup.getId());
				buffer.append("&divId=");
				buffer.append(targetDiv.divId);
				buffer.append("', '");
				buffer.append(targetDiv.divId);
				buffer.append("', 'text' ");
				
				//在div区域中显示其第一个节点任务组,而如果子任务组有多级并且层级小于树层级，则显示子任务组的第一个任务
				DivInfo div = targetDiv.nextDiv;
				TaskGroup curGroup = taskGroup;
				String nPNodeID = null;
				if(pNodeID!=null) {
					// Deeper levels build their path with '.': pNodeID a and group b give a.b, and
					// a first child group c is then requested with pNodeID=a.b.c.
					nPNodeID = pNodeID + "." + taskGroup.getId();
				} else {
					nPNodeID = taskGroup.getId();
				}
				
				while(div != null && div.nextDiv != null) {
					List child = curGroup.getChilds();
					// A group with no child list stops the descent; a non-null child list is
					// expected to have at least one entry.
					if(child == null) break;
					Object obj1 = child.get(0);
					if(obj1 instanceof TaskGroup) {
						curGroup = (TaskGroup)obj1;
						String tUpID = div.divId;
						try {
							buffer.append(", '");//画好下一个直接点的链接
							url = reqURL + "?cmd=task";
							buffer.append(encodeURL(request, response, url));
							buffer.append("&pNodeID=");
							if(nPNodeID!=null) {
								buffer.append(encodeParam(nPNodeID));
								buffer.append(".");
								nPNodeID = nPNodeID + "." + curGroup.getId();
							} else {
								nPNodeID = curGroup.getId();
							}
							buffer.append(curGroup.getId());
							buffer.append("&divId=");
							buffer.append(tUpID);
							buffer.append("', '");
							buffer.append(tUpID);
							buffer.append("', 'text' ");						
	
							div = div.nextDiv;
						} catch(Exception e) {
							
						}
					} else {
						break;
					}
				}
				
				// Last triple loads the group's default task into the content region, followed by
				// the side-region updates for that task; an unknown task id adds nothing, and the
				// controller must be a TaskInfoController here.
				String dftTaskId = taskGroup.getDftTaskId();//显示默认任务
				if(dftTaskId != null) {
					TaskInfo taskInfo = ((TaskInfoController)controller).getTaskInfo(request, dftTaskId);
					if(taskInfo != null) {
						buffer.append(", '");
						url = taskInfo.getAction();
						// Drops the /WebContent prefix plus the character after it, so
						// /WebContent/a.do becomes a.do, before the context path is prefixed.
						if(url.startsWith("/WebContent")) {
							url = url.substring(12);
						}

						url = ctxName + "/" + url;//补上上下文绝对路径
						url = encodeURL(request,response,url);

						buffer.append(url);
						buffer.append("', '");
						buffer.append(contentDivId);
						buffer.append("', 'text'");
						//更新其他需要一起刷新的区域
						buffer.append(getUpdateInfos(request, response, taskInfo));					
					}
				}
				buffer.append(");");
				buffer.append(changeMeStr);//添加修改超链接当前样式的函数
				buffer.append("\">");
				buffer.append(label);
				buffer.append("</a>\n");
				
				// The delimiter is written after every item, including the last.
				if(curDiv.delimStr != null) {//显示分隔符
					buffer.append(curDiv.delimStr);
				}
				if(curDiv!=null && curDiv.direction==1) {
					buffer.append("\n</li>\n");
				}
			} else if(obj instanceof TaskInfo){
				// A task opens its action in the content region directly and updates the side
				// regions, without reloading intermediate menu regions.
				TaskInfo taskInfo = (TaskInfo)obj;
				String label = taskInfo.getName();
				label = controller.getResourceValue(request, label);
				String url = taskInfo.getAction();
				if(url.startsWith("/WebContent")) {
					url = url.substring(12);
				}
				
				url = ctxName + "/" + url;//补上上下文绝对路径
				url = encodeURL(request,response,url);
				
				if(curDiv!=null && curDiv.direction==1) {
					buffer.append("\n<li>");
				}				

				buffer.append("<a href=# ");
				buffer.append("id=\"");//添加节点的id
				buffer.append(taskInfo.getId());
				buffer.append("\" ");//添加节点的id完
				if(i == 0 && activeId == null) {
					buffer.append("class=\"");
					buffer.append(curDiv.activeClass);
					buffer.append("\" ");
				}		
				if(taskInfo.getId().equalsIgnoreCase(activeId)) {
					buffer.append(" class=\"");
					buffer.append(curDiv.activeClass);
					buffer.append("\" ");
				} else if(curDiv.normalClass != null) {
					buffer.append(" class=\"");
					buffer.append(curDiv.normalClass);
					buffer.append("\" ");					
				}
								
				buffer.append("onclick=\"javascript:updateDivContent('");
				buffer.append(url);
				buffer.append("', '");
				buffer.append(contentDivId);
				buffer.append("', 'text'");
				
				//更新其他需要一起刷新的区域
				buffer.append(getUpdateInfos(request, response, taskInfo));
				
				buffer.append("); ");
				buffer.append(changeMeStr);//添加修改超链接当前样式的函数
				buffer.append("\">");
				buffer.append(label);
				buffer.append("</a>\n");
				
				//显示分隔符
				if(curDiv.delimStr != null) {
					buffer.append(curDiv.delimStr);
				}				
				if(curDiv!=null && curDiv.direction==1) {
					buffer.append("\n</li>\n");
				}
			}
		}
		

		if(curDiv!=null && curDiv.direction==1) {
			buffer.append("\n</ul>\n");
		}	
		
		// Optional fixed markup written after the whole menu.
		if(curDiv.appendStr != null) {
			buffer.append(curDiv.appendStr);
		}		
		return buffer.toString();
	}
	
	/**
	 * 显示相关任务菜单
	 */
	public String getRelativeTaskMenu(HttpServletRequest request, HttpServletResponse response, AbstractController controller,
			List tasks) {
        DivInfo contentDiv = lastDiv;
		
		StringBuffer buffer = new StringBuffer();
		
		String ctxName = request.getContextPath();
		String reqURL = request.getRequestURI();
		
		buffer.append("<ul>");
		for(int i=0; i<tasks.size(); i++) {
			// Every entry must be a TaskInfo, otherwise the cast fails.
			TaskInfo aTaskInfo = (TaskInfo) tasks.get(i);
			String label = aTaskInfo.getName();
			label = controller.getResourceValue(request, label);
			
			String url = aTaskInfo.getAction();
			
			if(url.startsWith("/WebContent")) {
				url = url.substring(12);
			}
			url = ctxName + "/" + url;
			url = encodeURL(request, response, url);			
			buffer.append("<li>");
			
			buffer.append("<a href=# ");
			buffer.append("onclick=\"javascript:updateDivContent('");
			buffer.append(url);
			buffer.append("', '");
			buffer.append(contentDiv.divId);
			buffer.append("', 'text' ");
			
			//更新最下层任务所属组上面的各层
			TaskGroup group = aTaskInfo.getParent();
			DivInfo divInf = contentDiv.lastDiv;
			String actId = aTaskInfo.getId();
			while(group.getParent() != null){
				buffer.append(", '");
				url = reqURL + "?cmd=task";
				buffer.append(encodeURL(request, response, url));
				// Colon-joined id path, e.g. group b under a gives a:b; with a null path only
				// divId is sent.
				String pNodeStr = getPgroupIdStr(group);
				if(pNodeStr != null) {
					buffer.append("&pNodeID=");
					buffer.append(pNodeStr);
					buffer.append("&divId=");
					buffer.append(divInf.divId);
				} else {
					buffer.append("&divId=");
					buffer.append(divInf.divId);
				}
				buffer.append("&activeId=");
				buffer.append(actId);
				buffer.append("', '");
				buffer.append(divInf.divId);
				buffer.append("', 'text' ");
				// Shifts up one level: the group just refreshed becomes the item to highlight in
				// the next region up.
				actId = group.getId();
				group = group.getParent();
				divInf = divInf.lastDiv;
			}
			
			buffer.append(getUpdateInfos(request, response, aTaskInfo));
			buffer.append(");");
			
			
			//激活相关任务位置的任务组节点
			String changeActStr = "changeActiveItem('"+divInf.divId+"', '"+actId+"', '"+divInf.activeClass+"', '"+divInf.normalClass+"');";
			buffer.append(changeActStr);
			buffer.append("\">");
			buffer.append(label);
			buffer.append("</a>\n");

			buffer.append("</li>");
		}
		
		buffer.append("</ul>");
		return buffer.toString();
	}
	
	/**
	 * 获取更新其他任务菜单或层的信息(如：更新相关任务菜单以及帮助等)
	 */
	public String getUpdateInfos(HttpServletRequest request, HttpServletResponse response, TaskInfo taskInfo) {
		StringBuffer buffer = new StringBuffer();
		String reqURL = request.getRequestURI();
		String ctxName = request.getContextPath();
		// Appends one triple per registered region, each starting with a comma so it can follow an
		// existing argument list; a region with any other contentType adds nothing.
		for(int i=0; i<this.updateDivInfos.size(); i++) {
			UpdateDivInfo uDiv = (UpdateDivInfo)updateDivInfos.get(i);
			if("relativeTask".equals(uDiv.contentType)) {
				buffer.append(", '");
				String url = reqURL + "?cmd=relativeTask";
				buffer.append(encodeURL(request, response, url));
				buffer.append("&taskInfoId=");
				buffer.append(taskInfo.getId());
				buffer.append("', '");
				buffer.append(uDiv.divId);
				buffer.append("', 'text'");
			} else if("taskHelpItem".equals(uDiv.contentType)) {
				buffer.append(", '");
				String url = reqURL + "?cmd=helpItem";
				buffer.append(encodeURL(request, response, url));
				buffer.append("&taskInfoId=");
				buffer.append(taskInfo.getId());
				buffer.append("', '");
				buffer.append(uDiv.divId);
				buffer.append("', 'text'");
			} else if("url".equals(uDiv.contentType)) {
				buffer.append(", '");
				String url = uDiv.url;
				// The token $taskInfoId; is 12 characters and only its first occurrence is
				// replaced: view.do?id=$taskInfoId; with task t1 becomes view.do?id=t1.
				int idx = url.indexOf("$taskInfoId;");
				if(idx != -1) {
					url = url.substring(0, idx) + taskInfo.getId() + url.substring(idx + 12);
				} 				
				url = ctxName + "/" + url;
				url = encodeURL(request, response, url);
				buffer.append(url);
				buffer.append("', '");
				buffer.append(uDiv.divId);
				buffer.append("', 'text'");
			}
		}
		return buffer.toString();
	}
	
	/**
	 * Returns a fixed two-item help list labelled with the task id plus a link to help.htm; the
	 * controller is not used.
	 */
	public String getHelpMenu(HttpServletRequest request, HttpServletResponse response, 
			AbstractController controller, TaskInfo task) {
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

	/**
	 * Builds the id path root side first, joined by ':', stopping at the first null group or null
	 * id; returns null when the given group's own id is null.
	 */
	private String getPgroupIdStr(TaskGroup group) {
		String tmp = null;
		TaskGroup agroup = group;
		while(agroup != null && agroup.getId() != null) {
			if(tmp != null) {
				tmp = agroup.getId() + ":" + tmp;
			} else {
				tmp = agroup.getId();
			}
			agroup = agroup.getParent();
		}
		return tmp;
	}
	
	/**
	 * Links the previous tail's nextDiv and this region's lastDiv, then makes it the tail, so
	 * regions must be added from the top menu down to the content region. Re-adding a divId
	 * replaces the map entry but still extends the chain.
	 */
	public void addDivInfo(DivInfo divInfo) {
		if(this.divInfos == null) {
			this.divInfos = new HashMap();
		}
		this.divInfos.put(divInfo.divId, divInfo);
		if(this.lastDiv != null) {
			this.lastDiv.nextDiv = divInfo;
		}
		divInfo.lastDiv = this.lastDiv;
		this.lastDiv = divInfo;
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
	 * UTF-8 is a charset every Java platform must support, so the empty fallback is not expected
	 * to be reached.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * A SessionManager stored in the request takes over URL encoding; otherwise the servlet
	 * container's encodeURL adds the session id when needed.
	 */
	private String encodeURL(HttpServletRequest request, HttpServletResponse response, String url) {
		    SessionManager sessionManager = (SessionManager)request.getAttribute(EMPConstance.ATTR_SESSION_MGR);
		    if(sessionManager!=null){
		        String retURL = sessionManager.encodeURL(request, response, url, "GET");
		        return retURL;
		    }else{
				String retURL = response.encodeURL(url);
				return retURL;
		    }
		
	}
}
