package com.obmerex.emp.web.yui.jsptags;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.web.jsptags.EMPTagSupport;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;

/**
 * Combobox that registers itself with the enclosing combobox group.
 */

public class EMPComboBox extends EMPTagSupport {
    private EMPComboBoxGroup group;
    private String comboBoxId;

    /*
     * (non-Javadoc)
     * 
     * @see com.obmerex.emp.web.jsptags.EMPTagSupport#setParent(javax.servlet.jsp.tagext.Tag)
     */
    public void setParent(Tag t) {
        // The cast requires this tag to be nested directly inside EMPComboBoxGroup; any other
        // parent throws ClassCastException.
        this.group = (EMPComboBoxGroup) t;
    }

    public int doStartTag() throws JspException {
        // Only a box that finds firstBoxName still null sets it; later boxes leave it unchanged.
        // Done here, since the container sets comboBoxId only after setParent.
        if (group.firstBoxName == null) {
            group.firstBoxName = comboBoxId;
        }
        JspWriter out = pageContext.getOut();
        StringBuffer sb = new StringBuffer();
        // Refers to comboxGrp, which is declared by the group's script. That only works because
        // this output lands inside the group's loadComboBox function.
        sb
                .append(new StringBuilder(
                        "comboxGrp.registCombobox(document.getElementById('")
                        .append(comboBoxId).append("'));\n").toString());
        try {
            out.write(sb.toString());
        } catch (IOException e) {
            EMPLog.log(EMPConstance.EMP_TAGLIB, EMPLog.ERROR, 0,
                    "EMPComboBox: Output HTML via JSP Writer error!", e);
        }
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        return SKIP_BODY;
    }

    /**
     * @return the comboBoxId
     */
    public String getComboBoxId() {
        return comboBoxId;
    }

    /**
     * @param comboBoxId
     *            the comboBoxId to set
     */
    public void setComboBoxId(String comboBoxId) {
        this.comboBoxId = comboBoxId;
    }
}
