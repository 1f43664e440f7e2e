/*
 * Writes the text attribute, after resolving it through the inherited getResourceValue, either as
 * a kjava label element or as plain page text optionally wrapped in a span carrying CSSClass.
 * Output goes straight to the JspWriter, so an exception part way leaves what was already written
 * and is silently dropped.
 */
package com.obmerex.emp.web.jsptags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

/**
 * 纯文本标签,用于将text指定的文本信息显示到界面上 需要处理语言环境
 * 
 */
public class CTPLabelTag extends EMPTagSupport {

    // 标签属性
    private String text; // 文本内容
    private String dataName; // 数据名

    public CTPLabelTag() {
    }

    public int doStartTag() throws JspException {
        // This local shadows the field of the same name, so the attribute is read through getText
        // rather than directly.
        String text = null;
        try {
            JspWriter out = pageContext.getOut();
            text = getText();
            text = super.getResourceValue(text);
            // Only the exact client type "kjava" selects the label element; any other value,
            // including null, takes the HTML branch.
            if ("kjava".equals(cltType)) {
                out.write("<label text=\"");
                if (text != null)
                    out.write(text);
                out.write("\"/>");
            } else {
                // The span is written only for a non-empty CSSClass, and the same test at the
                // closing tag keeps the open and close tags paired.
                if (CSSClass != null && CSSClass.length() > 0) {
                    out.write("<span class=\"");
                    out.write(CSSClass);
                    out.write("\">");
                }
                if (text != null)
                    out.write(text);
                if (CSSClass != null && CSSClass.length() > 0) {
                    out.write("</span>");
                }
            }
        } catch (Exception e) {
        }
        return EVAL_BODY_INCLUDE;
    }

    public String getText() {
        return text;
    }

    public void setText(String string) {
        text = string;
    }

    public String getDataName() {
        return dataName;
    }

    public void setDataName(String string) {
        dataName = string;
    }
}
