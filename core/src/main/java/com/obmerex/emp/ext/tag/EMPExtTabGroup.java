/*
 * Writes the frame for a tab group. The first div, "relatedtabs_<id>_tabs", carries mainTab and is
 * closed at once with no content. The second div, "relatedtabs_<id>_main", stays open so the child
 * tab divs render inside it, and doEndTag closes it.
 */
package com.obmerex.emp.ext.tag;

import javax.servlet.jsp.JspException;

/**
 * 选项卡组标签，在其下呈现若干个单独的页签。
 * 
 * 
 */
public class EMPExtTabGroup extends EMPExtTagSupport{
    protected String mainTab = null;
    public String getMainTab(){
        return mainTab;
    }

    public void setMainTab(String mainTab){
        this.mainTab = mainTab;
    }

    public int doStartTag() throws JspException {

        StringBuffer sb = new StringBuffer();
        sb.append("<div id='relatedtabs_").append(id).append("_tabs'");
        writeAttribute(sb, "mainTab", mainTab);
        sb.append(">");
        sb.append("</div>\n");
        sb.append("<div id='relatedtabs_").append(id).append("_main'>\n");
        outputContent(sb.toString());
        return EVAL_BODY_INCLUDE;
    }

    public int doEndTag() throws JspException {
        // This closes only the "_main" div, since the "_tabs" div was already closed in
        // doStartTag.
        outputContent("</div>");
        return SKIP_BODY;
    }
    
    
}
