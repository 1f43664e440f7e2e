/*
 * Writes the URL of an action as text into the page. getHref takes the action attribute, or the
 * request's action id plus ".do" when action is unset, and appends reqParams. doStartTag passes
 * the result through parsePamaterStr and getGetURL, escapes & for the wml client type and outputs
 * it. Errors are logged to the servlet context.
 */
package com.obmerex.emp.web.jsptags;

import com.obmerex.emp.core.EMPConstance;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

/**
 * 用于生成action(*.do)的响应url的jsp标签，
 * action不显式指定时使用请求中的ActionId。
 */
public class EMPActionTag extends EMPTagSupport {

    private static final long serialVersionUID = 1L;

    /**
     * 未指定时，使用请求中的ActionId。
     */
    protected String action;

    /**
     * 请求的参数，如果只带一个，可以直接表示为a=b; 如果带多个，用&分隔多个参数，如a=b&c=d。
     */
    protected String reqParams;

    /**
     * 处理标签的开始
     * 
     * @exception JspException 如果发生JSP异常
     */
    public int doStartTag() throws JspException {
        try {

            // 确定Action Id
            String action = getHref();
            String hrefStr = this.parsePamaterStr(action);
            hrefStr = getGetURL(hrefStr);
            if ("wml".equals(cltType)) {
                hrefStr = replaceAll(hrefStr, "&", "&amp;");
            }
            outputContent(hrefStr);
        } catch (Exception e) {
            this.pageContext.getServletContext().log("Failed to output action URL", e);
        }
        return EVAL_BODY_INCLUDE;
    }

    /**
     * 获取完整的Action，包括Action名字和查询字符串。
     * 
     * @return String 返回action的标签(?q=1)
     */
    private String getHref() {
        String action = this.action;
        if (action == null) {
            HttpServletRequest request = (HttpServletRequest) this.pageContext.getRequest();
            // 如果 action 没有设定，则使用 ActionId
            action = (String) request.getAttribute(EMPConstance.ATTR_ACTIONID) + ".do";
        }
        // 如果actionId中已经带了参数，则直接添加，否则自行加"?"
        if (this.reqParams != null) {
            // Parameters join with & when a query string already exists: action "query.do?x=1"
            // with reqParams "a=b" gives "query.do?x=1&a=b", while "query.do" gives
            // "query.do?a=b".
            if (action.indexOf('?') != -1) {
                action += "&" + reqParams;
            } else {
                action += "?" + reqParams;
            }
        }
        return action;
    }

    /**
     * 获取在标签中定义了Action Id, 可能包含了要进行上下文处理的内容。
     * 
     * @return 获得了Action的定义的值。
     */
    public String getAction() {
        return action;
    }

    /**
     * 设置标签的Action。
     * 
     * @param action 动作 ID
     */
    public void setAction(String action) {
        this.action = action;
    }

    public String getReqParams() {
        return reqParams;
    }

    public void setReqParams(String reqParams) {
        this.reqParams = reqParams;
    }
}
