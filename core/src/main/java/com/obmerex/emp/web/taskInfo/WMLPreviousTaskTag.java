/*
 * Renders a WML link back to the task tree, opened at the groups that contain the current task.
 * doStartTag takes the provider and tree URL from attributes of the request's Context or its
 * parent, and the task id from the tag attribute, a request parameter or the request URI. It looks
 * the task up, joins its group ids, appends them as pNodeID to the tree URL, encodes the URL for
 * the session and writes the anchor. A missing input or any exception leaves the output empty, and
 * the body is evaluated in every case.
 */
package com.obmerex.emp.web.taskInfo;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.session.SessionManager;
import com.obmerex.emp.web.jsptags.EMPTagSupport;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

/**
 * 增加获取父任务的标签
 * 
 */
public class WMLPreviousTaskTag extends EMPTagSupport{
    /**
     * Names of the Context attributes that hold the provider and the task tree URL, and of the
     * request parameter that carries a task id.
     */
    private String providerParamName = "_TSKPRV";
    private String taskActionURLParamName = "_TSKURL";
    private String taskIdParam = "_TSKID";

    private String taskId = null;
    /**
     * The label goes through the resource lookup before it is written, so it may be a resource
     * key.
     */
    String label = "Prev";

    public int doStartTag() throws JspException {
        try{
            JspWriter writer = pageContext.getOut();
            HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();

            Context ctx = (Context)request.getAttribute(EMPConstance.ATTR_CONTEXT );
            if(ctx == null){
                return EVAL_BODY_INCLUDE;
            }

            TaskInfoProvider provider = (TaskInfoProvider)ctx.getAttribute(providerParamName);
            String taskURL = (String)ctx.getAttribute(taskActionURLParamName);
            String taskId = this.taskId;
            if(taskId == null){
                taskId = request.getParameter(taskIdParam);
            }
            if(taskId == null){
                // Fallback id from the request URI, taken from the last '/' up to the first '.'
                // after it, with the '/' included; e.g. "/app/pay.do" yields "/pay".
                String uri = request.getRequestURI();
                int idx1 = uri.lastIndexOf('/');
                if(idx1 == -1){
                }else{
                    int idx2 = uri.indexOf('.', idx1);
                    if(idx2 == -1){
                    }else{
                        taskId = uri.substring(idx1, idx2 );
                    }
                }
            }
            // The provider and URL are looked up one level up only, in the direct parent Context.
            if(provider == null && ctx.getParent() != null ){
                provider = (TaskInfoProvider)ctx.getParent().getAttribute(providerParamName);
            }
            // The task URL is kept beside the provider, in the same context.
            if(taskURL == null && ctx.getParent() != null ){
                taskURL = (String)ctx.getParent().getAttribute(taskActionURLParamName);
            }
            if(taskId == null || provider == null || taskURL == null ){
                EMPLog.log(EMPConstance.EMP_TAGLIB, EMPLog.INFO, 0,
                        "Invalid param in get relative taskInfo tag! taskId:"+ taskId +
                        "taskProvider: " + provider + "taskURI: " + taskURL);
                return EVAL_BODY_INCLUDE;
            }

            StringBuffer buffer = new StringBuffer();

            TaskInfo taskInfo = provider.getTaskInfo( ctx, null, taskId );
            if(taskInfo == null){
                //未定义的任务信息
                EMPLog.log(EMPConstance.EMP_TAGLIB, EMPLog.INFO, 0,
                        "Task define not find! taskId:"+ taskId);
                return EVAL_BODY_INCLUDE;
            }
            // Walks up the parents until one is missing or has no id, putting each id in front, so
            // a task in group B inside group A gives "A:B".
            String tgIds = null;
            TaskGroup tg = taskInfo.getParent();
            while(tg != null && tg.getId() != null){
                if(tgIds == null){
                    tgIds = tg.getId();
                }else{
                    tgIds = tg.getId() + ":" + tgIds;
                }
                tg = tg.getParent();
            }

            // Any query on the stored URL is dropped so that only cmd and pNodeID remain; e.g.
            // "/app/main.do?x=1" becomes "/app/main.do?cmd=task&pNodeID=A:B".
            int idx = taskURL.indexOf('?');
            if(idx != -1){
                taskURL = taskURL.substring(0, idx);
            }
            if(tgIds != null){
                taskURL = taskURL+"?cmd=task&pNodeID="+tgIds;
            }else{
                taskURL = taskURL+"?cmd=task";
            }
            HttpServletResponse response = (HttpServletResponse)pageContext.getResponse();
            SessionManager sessionManager = (SessionManager)request.getAttribute(EMPConstance.ATTR_SESSION_MGR);
            if(sessionManager != null){
                taskURL = sessionManager.encodeURL(request, response, taskURL, "GET");
            }else{
                taskURL = response.encodeURL( taskURL );
            }

            buffer.append("<br/><a href=\"");
            // In markup, '&' must be written as "&amp;" inside the href.
            buffer.append( replaceAll(taskURL, "&","&amp;"));
            buffer.append("\">");
            buffer.append( super.getResourceValue( label ) );
            buffer.append("</a><br/>");

            // The whole anchor is written in one call at the end, so an earlier exception leaves
            // nothing half-written.
            writer.write(buffer.toString());
        }catch(Exception ex){
        }

        return EVAL_BODY_INCLUDE;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getProviderParamName() {
        return providerParamName;
    }

    public void setProviderParamName(String providerParamName) {
        this.providerParamName = providerParamName;
    }

    public String getTaskActionURLParamName() {
        return taskActionURLParamName;
    }

    public void setTaskActionURLParamName(String taskActionURLParamName) {
        this.taskActionURLParamName = taskActionURLParamName;
    }

    public String getTaskIdParam() {
        return taskIdParam;
    }

    public void setTaskIdParam(String taskIdParam) {
        this.taskIdParam = taskIdParam;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
