/*
 * Writes an img element for a PIN verification image. doStartTag first asks the request's session
 * manager, when present, for the session with the create flag set. It then builds the image URL
 * from imgSrc with the length parameter appended, turns it into a GET URL, escapes & for the wml
 * client type, and adds the alt text and any custom attributes.
 */
package com.obmerex.emp.web.jsptags;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.session.SessionManager;
import com.obmerex.emp.web.dynpassword.DynamicPasswordBean;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

public class EMPAppendPinTag extends EMPTagSupport {

    private int length = 4;

    private String altStr = "append PIN";

    // 验证码图片地址
    private String imgSrc = "dynPassword.do?cmd=verifyPin";

    /* (non-Javadoc)
     * @see javax.servlet.jsp.tagext.Tag#doStartTag()
     */
    public int doStartTag() throws JspException {
        try {
            HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
            HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();

            SessionManager sessionManager = (SessionManager) request.getAttribute(EMPConstance.ATTR_SESSION_MGR);
            // With no session manager on the request, the session step is skipped and only the
            // image tag is written.
            if (sessionManager != null) {
                sessionManager.getSession(request, response, true);
                new DynamicPasswordBean();
            }

            JspWriter out = pageContext.getOut();
            out.write("<img src=\"");
            // The length is joined with "&" because the default imgSrc already has a query string,
            // giving "dynPassword.do?cmd=verifyPin&length=4"; a custom imgSrc must already contain
            // "?".
            String src = super.getURL(this.imgSrc + "&length=" + length, "GET");
            // wml 处理GET参数不兼容, 对"&"字符转义
            if ("wml".equals(cltType)) {
                src = super.replaceAll(src, "&", "&amp;");
            }
            out.write(src);
            out.write("\" ");
            // Setting altStr to null leaves out the alt attribute.
            if (altStr != null) {
                out.write("alt=\"");
                out.write(altStr);
                out.write("\" ");
            }
            // customAttr is written as is, just before the closing "/>".
            if (customAttr != null) {
                out.write(customAttr);
            }
            out.write("/>");
        } catch (Exception e) {
            // 记录异常
            EMPLog.log(EMPConstance.EMP_TAGLIB, EMPLog.ERROR, 0, "Failed to write append PIN image:", e);
        }
        return EVAL_BODY_INCLUDE;
    }

    /**
     * @return the length
     */
    public int getLength() {
        return length;
    }

    /**
     * @param length the length to set
     */
    public void setLength(int length) {
        this.length = length;
    }

    /**
     * @return the altStr
     */
    public String getAltStr() {
        return altStr;
    }

    /**
     * @param altStr the altStr to set
     */
    public void setAltStr(String altStr) {
        this.altStr = altStr;
    }

    /**
     * @return the imgSrc
     */
    public String getImgSrc() {
        return imgSrc;
    }

    /**
     * @param imgSrc the imgSrc to set
     */
    public void setImgSrc(String imgSrc) {
        this.imgSrc = imgSrc;
    }
}
