/*
 * Renders a WML list of links to the tasks related to the current one, one anchor per task
 * followed by a line break. The provider, task URL and task id are found as in WMLPreviousTaskTag,
 * with the id coming only from a request parameter or the request URI. The tag writes nothing when
 * any of them is missing or an exception occurs. Each link targets the related task's action, with
 * its id added under taskIdParam.
 */
package com.obmerex.emp.web.taskInfo;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.web.jsptags.EMPTagSupport;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

/**
 * 增加获取相关任务的标签
 * 
 */
public class WMLRelativeTaskTag extends EMPTagSupport{
    private String providerParamName = "_TSKPRV";
    private String taskActionURLParamName = "_TSKURL";
    private String taskIdParam = "_TSKID";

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
            String taskId = request.getParameter( taskIdParam );
            if(taskId == null){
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

            List tasks = provider.getRelativeTasks(ctx, null, taskId);
            StringBuffer buffer = new StringBuffer();
            for(int i=0; i< tasks.size(); i++){
                TaskInfo taskInfo = (TaskInfo)tasks.get(i);

                String label = taskInfo.getName();
                // The label passes through the resource lookup and is written as returned.
                label = this.getResourceValue(label);

                String url = taskInfo.getAction();
                // Drops the first 12 characters, i.e. "/WebContent" and the character after it;
                // "/WebContent/pay.jsp" becomes "pay.jsp".
                if(url.startsWith("/WebContent")){
                	url = url.substring(12);
                }
                // The id is joined with '?' or '&' depending on whether the action already has a
                // query. With the default parameter name, "a.do" gives "a.do?_TSKID=T2" and
                // "a.do?x=1" gives "a.do?x=1&_TSKID=T2".
                if(url.indexOf('?') == -1){
                    url = url+"?"+taskIdParam+"="+taskInfo.getId();
                }else{
                    url = url+"&"+taskIdParam+"="+taskInfo.getId();
                }
                url = super.getGetURL(url);
                
                buffer.append("<a href=\"");
                // Escaping runs after getGetURL, so every '&' in the final URL, including any that
                // call added, is written as "&amp;".
                buffer.append( replaceAll(url, "&","&amp;"));
                buffer.append("\">");
                buffer.append(  label  );
                buffer.append("</a><br/>");
            }

            writer.write(buffer.toString());
        }catch(Exception ex){
        }

        return EVAL_BODY_INCLUDE;
    }
}
