/*
 * Writes the GET access address of the JSP named by jspFileName into the page, built by the
 * inherited getURL; any exception is swallowed, so nothing is written and the body is still
 * evaluated.
 */
package com.obmerex.emp.web.jsptags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

/**
 * 获取JSP文件访问地址（GET方式）的标签
 */
public class CTPJSPURITag extends EMPTagSupport {
    private String jspFileName;

    public int doStartTag() throws JspException {
        try {
            JspWriter out = pageContext.getOut();
            out.write(getURL(jspFileName, "GET"));
        } catch (Exception e) {
            // 如果因为任何原因，无法获取对应的属性，输出一个空串
        }
        return EVAL_BODY_INCLUDE;
    }

    public String getJspFileName() {
        return jspFileName;
    }

    public void setJspFileName(String jspFileName) {
        this.jspFileName = jspFileName;
    }
}
