/*
 * Emits a script block that defines and calls a loadComboBox<id> function, whose body builds an
 * EMP.widget.ComboboxGroup from the data source URL. The start tag opens the function and includes
 * the body, so nested EMPComboBox tags write their registCombobox lines into it, and the first of
 * them records its id in firstBoxName. The end tag then starts content loading from that first box
 * and closes the function and the script.
 */
package com.obmerex.emp.web.yui.jsptags;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.web.jsptags.EMPTagSupport;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

public class EMPComboBoxGroup extends EMPTagSupport {
    private String comboDataSrc;
    /**
     * Package-private so nested EMPComboBox tags can set it directly; it holds the id of the first
     * box in the current use, or null.
     */
    String firstBoxName;

    public int doStartTag() throws JspException {
        // A pooled handler starts each use with no box, so that the boxes of this use are initialised.
        firstBoxName = null;
        JspWriter out = pageContext.getOut();
        StringBuffer sb = new StringBuffer();
        sb
                .append("<script type=\"text/JavaScript\" language=\"JavaScript\">\n");
        // The call comes before the function text, which works because JavaScript hoists function
        // declarations.
        sb.append(new StringBuilder("loadComboBox").append(id).append("();\n")
                .toString());
        sb.append(new StringBuilder("function loadComboBox").append(id).append(
                "() {\n").toString());
        sb.append(new StringBuilder("var dataSrc = '").append(
                getURL(comboDataSrc, "GET")).append("';\n")
                .toString());
        sb.append("var comboxGrp = new EMP.widget.ComboboxGroup( dataSrc );\n");
        try {
            out.write(sb.toString());
        } catch (IOException e) {
            EMPLog.log(EMPConstance.EMP_TAGLIB, EMPLog.ERROR, 0,
                    "EMPComboBoxGroup: Output HTML via JSP Writer error!", e);
        }
        return EVAL_BODY_INCLUDE;
    }

    public int doEndTag() throws JspException {
        JspWriter out = pageContext.getOut();
        StringBuffer sb = new StringBuffer();
        // With no nested box, the function is still closed but nothing is asked to load.
        if (firstBoxName != null) {
            sb
                    .append(
                            new StringBuilder(
                                    "comboxGrp.doInitComboboxContent(null, document.getElementById('")
                            .append(firstBoxName).append("'));\n").toString());
        }
        sb.append("}\n</script>\n");
        try {
            out.write(sb.toString());
        } catch (IOException e) {
            EMPLog.log(EMPConstance.EMP_TAGLIB, EMPLog.ERROR, 0,
                    "EMPComboBoxGroup: Output HTML via JSP Writer error!", e);
        }
        return SKIP_BODY;
    }

    public void setComboDataSrc(String comboDataSrc) {
        this.comboDataSrc = comboDataSrc;
    }
}
