/*
 * Serves the task menu as an XML document. On the first request, doRequest initialises the shared
 * TaskInfoProvider from the web root path under a lock. It then sets XML and no-cache headers and
 * calls doGetTaskTree, which reads the session Context and an optional user id, asks the provider
 * for the top-level groups and tasks, and wraps them in a TaskModel root. buildTaskTree walks that
 * list recursively, writing TaskGroup and TaskInfo elements whose labels, action URLs, help links
 * and advert links are resolved against the request and escaped with normalizeTextValue. Every
 * reply, error text included, goes out as UTF-8 through outputContent.
 */
package com.obmerex.emp.web.taskInfo;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.session.Session;
import com.obmerex.emp.web.servlet.ModelAndView;
import com.obmerex.emp.web.servlet.mvc.EMPRequestController;

import java.net.URLEncoder;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 获取当前任务的任务信息数据,转换为xml传回客户端
 * 
 */
public class TaskInfoXMLController extends EMPRequestController {
	/**
	 * Set only after initializeFrom succeeds; volatile so that the unlocked check in doRequest
	 * sees a write made inside the synchronized block by another thread.
	 */
	protected volatile boolean isInit = false;
	
	//parameter from config
    private String helpWebContext = null;
    /**
     * Fallback web contexts: helpWebContext for help items and this one for adverts, each used
     * only when the item names none; when both are null, help and advert hrefs fall back to the
     * request's context path.
     */
    private String advertWebContext = null;
    protected TaskInfoProvider taskInfoProvider = null;

    private String name;
    /**
     * Name of the session Context data field that holds the user id passed to the provider; null
     * means no user id is looked up.
     */
    private String userIdField;

	public ModelAndView doRequest(HttpServletRequest request, HttpServletResponse response) {
        if(openMonitor){
        	accessInfo.newAccess();
        }

        // Double-checked lazy initialisation: only the first request through the lock calls
        // initializeFrom. On failure isInit stays false, the client gets "Internal error!", and
        // the next request tries again.
        if(!isInit){
        	synchronized(this){
        		if(!isInit){
        			try{
	                    String rootPath = (String)request.getAttribute( EMPConstance.ATTR_ROOTPATH );
                        taskInfoProvider.initializeFrom( rootPath );
        				isInit = true;
        			}catch(Exception ex){
        				EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0, "Failed to initialize taskinfo!", ex);
                        outputContent(response, "Internal error!");
        				return null;
        			}
        		}
        	}
        }

        // Headers are set before outputContent writes any body, since they cannot change once the
        // response is committed.
        response.setContentType("text/xml; charset=UTF-8");
        response.addHeader("Cache-Control", "no-cache");

		request.getParameter("cmd");
        try{
        	getSessionManager().getSession(request, response, false);
        }catch(Exception ex){
        }

        if(taskInfoProvider == null){
            outputContent(response, "Internal error!");
        	EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0, "TaskInfoProvider not initialize for TaskInfoController!");
            return null;
        }

       	doGetTaskTree(request, response);
        return null;
	}

	/**
	 * get tasks definition in xml format, send back to client.
	 * 
	 * @param request
	 * @param response
	 */
	private void doGetTaskTree(HttpServletRequest request, HttpServletResponse response) {
		String userId = null;
        Context sessionCtx = null;
        try{
            Session session = getSessionManager().getSession(request, response, false);
            sessionCtx = (Context)session.getAttribute( EMPConstance.ATTR_CONTEXT );
        }catch(Exception ex){
        }

        // userId stays null when no field is configured, when there is no session context, or when
        // the lookup fails, because those exceptions are swallowed.
        if(userIdField != null){
            try{
                userId = (String)sessionCtx.getDataValue(userIdField);
            }catch(Exception ex){
            }
        }

		// The third argument is passed as null. The list mixes TaskGroup and TaskInfo entries, and
		// buildTaskTree skips any other type. A null list is answered with error text instead of
		// XML.
		List childs = taskInfoProvider.getTaskInfos(sessionCtx, userId, null);
		if(childs == null){
			outputContent(response, "Internal error!");
        	EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0, 
        			"TaskInfoProvider return null for ");
			return;
		}

        StringBuffer buf = new StringBuffer( "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<TaskModel>\n");
        buildTaskTree(childs, buf, request, response);
        buf.append( "</TaskModel>" );

        outputContent(response, buf.toString() );	
	}

    /**
     * Rewrites a URL for session tracking. It uses the framework's session manager as a GET link
     * when one is set, and otherwise the container's response.encodeURL, which may append a
     * session id.
     */
    private String encodeURL( HttpServletRequest request, HttpServletResponse response, String url){
        if(sessionManager != null){
            String retURL = sessionManager.encodeURL(request, response, url, "GET");
            return retURL;
        }else{
            String retURL = response.encodeURL( url );
            return retURL;
        }
    }

	/**
	 * build task tree of model in xml format
	 * @param childs
	 * @param buf
	 */
	private void buildTaskTree(List childs, StringBuffer buf, HttpServletRequest request, HttpServletResponse response ) {
        // Fetched again at every recursion level. sessionContext only feeds advert parameters and
        // stays null when there is no session.
        Session session = sessionManager.getSession(request, response, false);
        Context sessionContext = null;
        if( session != null ){
            sessionContext = (Context)session.getAttribute( EMPConstance.ATTR_CONTEXT );
        }

        // The context path is made to start with '/', or stays empty for the root context. A
        // relative action then becomes, e.g., "/app" + "/" + "trans/query.do" =
        // "/app/trans/query.do", or "/trans/query.do" at the root.
        String ctxName = request.getContextPath();
        if(ctxName.length() > 0 && !ctxName.startsWith("/")){
            ctxName = "/" + ctxName;
        }

		for(int i = 0; i<childs.size(); i++){
			Object obj = childs.get(i);
			if(obj instanceof TaskGroup){
				TaskGroup group = (TaskGroup)obj;

                buf.append("\n<TaskGroup id=\"");
                buf.append(group.getId());
                buf.append("\" ");

				if(group.getDftTaskId() != null){
                    buf.append(" dftTaskId=\"");
                    buf.append(group.getDftTaskId());
                    buf.append("\" ");
				}

				String label = group.getName();
                label = normalizeTextValue(getResourceValue(request, label ));
				buf.append(" label=\"");
				buf.append( label);
				buf.append("\" ");

				String url = group.getAction();
				if(url != null){
					buf.append(" action=\"");
                    if(!url.startsWith("http://") && !url.startsWith("https://")){
                        url = ctxName + "/"+url;
                        url = encodeURL(request, response, url);
                    }
					// Escaped after encoding, so any '&' added by the session manager becomes
					// "&amp;".
					buf.append(normalizeTextValue(url));	
					buf.append("\" ");
				}

				String target = group.getTarget();
				if(target != null){
					target = normalizeTextValue(target);
					buf.append(" target=\"");
					buf.append(target);	
					buf.append("\" ");
				}

				// A group with children becomes an open element holding the recursive output; a
				// null or empty child list gives a self-closing element.
				if(group.getChilds() != null && group.getChilds().size()>0){
					buf.append(">");
					buildTaskTree(group.getChilds(), buf, request, response);
					buf.append("\n</TaskGroup>");	
				}else{
					buf.append("/>");	
				}
			}else if(obj instanceof TaskInfo){
				TaskInfo task = (TaskInfo)obj;

                buf.append("\n<TaskInfo id=\"");
                buf.append(task.getId());
                buf.append("\" ");

				// Unlike a group's action, a task's action is required here: getAction must not
				// return null.
				buf.append(" action=\"");
				String url = task.getAction();
                if(!url.startsWith("http://") && !url.startsWith("https://")){
                    url = ctxName + "/"+url;
                    url = encodeURL(request, response, url);
                }
				buf.append(normalizeTextValue(url));	
				buf.append("\" ");	

				String label = task.getName();
                label = normalizeTextValue(getResourceValue(request, label));
				buf.append(" label=\"");
				buf.append(label);	
				buf.append("\" ");

				String target = task.getTarget();
				if(target != null){
					target = normalizeTextValue(target);
					buf.append(" target=\"");
					buf.append(target);	
					buf.append("\" ");
				}

                // The TaskInfo start tag is left open. The first child section present (related
                // tasks, help items or advert) writes '>' once, and hasChild then decides between
                // a closing tag and '/>'.
                boolean hasChild = false;
				if(task.getRelativeTasks() != null){
                    buf.append(">");
					List list = task.getRelativeTasks();
					for(int k=0; k< list.size(); k++){
						RelativeTask rt = (RelativeTask)list.get(k);
                        buf.append("\n<relatedTask taskId=\"");
                        buf.append(rt.getTaskId() );
                        buf.append("\"/>");
					}
                    hasChild = true;
				}

                if(task.getHelpItems() != null ){
                    if(!hasChild){
                        buf.append(">");
                    }
                    hasChild = true;

                    List list = task.getHelpItems();
                    for(int k=0; k< list.size(); k++){
                        HelpItem ht = (HelpItem)list.get(k);
                        buf.append("\n<helpItem label=\"");
                        buf.append(getResourceValue(request, ht.getLabel()) );
                        buf.append( "\" href=\"");
                        // The href source, in order of priority, is the item's own web context,
                        // then helpWebContext, then the request's context path; e.g. web context
                        // "help" with href "a.html" gives "/help/a.html".
                        String value = ctxName +"/"+ ht.getHref();
                        if(ht.getWebContext() != null){
                            value="/"+ht.getWebContext()+"/"+ht.getHref();
                        }else if(helpWebContext != null){
                        	value="/"+helpWebContext+"/"+ht.getHref();
                        }
                        buf.append(normalizeTextValue(value));
                        buf.append("\"/>");
                    }
                }
                if(task.getAdvertInfo() != null){
                    if(!hasChild){
                        buf.append(">");
                    }
                    hasChild = true;

                    AdvertInfo advertInfo = task.getAdvertInfo();
                    buf.append("\n<advertItem href=\"");

                    StringBuffer hrefBuf = new StringBuffer();
	                if(advertInfo.getWebContext() != null){
	                    hrefBuf.append("/"+advertInfo.getWebContext()+"/"+advertInfo.getHref());
	                }else if(advertWebContext != null){
	                    hrefBuf.append("/"+advertWebContext+"/"+advertInfo.getHref());
	                }else{
	                    hrefBuf.append(ctxName + "/"+advertInfo.getHref());
	                }
                    // appendParam is a ';'-separated list of names. "taskId" takes the task's id.
                    // Any other name is read from the session context, URL-encoded as UTF-8, and
                    // skipped when there is no session context, when the value is null, or when
                    // the lookup throws. The first parameter gets '?' and later ones '&'; e.g.
                    // "taskId;branch" with task T1, branch "A B" and href "ad.jsp" under "/app"
                    // gives "/app/ad.jsp?taskId=T1&branch=A+B".
                    if(advertInfo.getAppendParam() != null){
                        StringTokenizer tk = new StringTokenizer(advertInfo.getAppendParam(), ";");
                        boolean isFirst = true;
                        while(tk.hasMoreTokens()){
                            String paramName = tk.nextToken();
                            if(paramName.equals("taskId")){
                                if(isFirst){
                                    hrefBuf.append("?");
                                    isFirst = false;
                                }else{
                                    hrefBuf.append("&");
                                }
                                hrefBuf.append(paramName);
                                hrefBuf.append("=");
                                hrefBuf.append(task.getId());
                            }else if(sessionContext != null){
                                try{
                                    String value = (String)sessionContext.getDataValue(paramName);
                                    if(value == null){
                                        continue;
                                    }
                                    value = URLEncoder.encode(value, "UTF-8");
                                    if(isFirst){
                                        hrefBuf.append("?");
                                        isFirst = false;
                                    }else{
                                        hrefBuf.append("&");
                                    }
                                    hrefBuf.append(paramName);
                                    hrefBuf.append("=");
                                    hrefBuf.append(value);
                                }catch(Exception ex){
                                }
                            }
                        }
                    }

                    // The whole href is escaped at once, so the '&' separators become "&amp;"
                    // inside the attribute.
                    buf.append(normalizeTextValue(hrefBuf.toString()));
                    buf.append("\"/>");
                }
                if(hasChild){
                    buf.append("\n</TaskInfo>");
                }else{
                    buf.append("/>");
                }
			}
		}
	}

    /**
     * 输出xml内容到client
     * @param response
     * @param content
     */
	private void outputContent(HttpServletResponse response, String content){
        try {
            response.getOutputStream().write(content.getBytes("UTF-8") );
        } catch (Exception e) {
        	EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0, "Failed to output taskInfo content.",e);
        }
	}

	/**
	 * 返回控制器名称
	 */
	public String getName() {
		return name;
	}

	/**
	 * 设置名称
	 */
	public void setName(String value) {
		this.name = value;
	}

	/**
	 * A configured id is stored as the name, so getName returns whichever of the two setters ran
	 * last.
	 */
	public void setId(String value) {
		this.name = value;
	}

	/**
	 * 返回lastModified,固定为-1
	 */
	public long getLastModified(HttpServletRequest request) {
		return -1;
	}

	/**
	 * 初始化
	 */
	public void initialize() {
	}

    /**
     * 任务信息提供者
     */
    public TaskInfoProvider getTaskInfoProvider() {
        return taskInfoProvider;
    }

    public void setTaskInfoProvider(TaskInfoProvider taskInfoProvider) {
        this.taskInfoProvider = taskInfoProvider;
    }

    public String getUserIdField() {
        return userIdField;
    }

    public void setUserIdField(String userIdField) {
        this.userIdField = userIdField;
    }

    public String getAdvertWebContext() {
        return advertWebContext;
    }

    public void setAdvertWebContext(String advertWebContext) {
        this.advertWebContext = advertWebContext;
    }

    public String getHelpWebContext() {
        return helpWebContext;
    }

    public void setHelpWebContext(String helpWebContext) {
        this.helpWebContext = helpWebContext;
    }

	/**
	 * Process a string value for use in HTML. The returned value is the
	 * processed string.
	 * 
	 * @param s -
	 *          The original string value
	 * @return The processed string value
	 */
	protected String normalizeTextValue(String s) {
		StringBuffer str = new StringBuffer();
		int len = (s != null) ? s.length() : 0;
		for (int i = 0; i < len; i++)
		{
			char ch = s.charAt(i);
			switch (ch)
			{
			case '<':
				str.append("&lt;");
				break;
			case '>':
				str.append("&gt;");
				break;
			case '&':
				str.append("&amp;");
				break;
			case '"':
				str.append("&quot;");
				break;
			default:
				str.append(ch);
			}
		}
		return (str.toString());
	}
	
}
