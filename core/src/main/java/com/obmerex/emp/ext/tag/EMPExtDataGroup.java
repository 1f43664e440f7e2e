/*
 * Wraps the tag body in data group markup. doStartTag clears the collected fields and writes an
 * opening DataGroup div whose objectName is "cmistaggroup_" plus the tag id, followed by an inner
 * GridLayout div when maxColumn is positive. doEndTag then closes the same number of divs. Field
 * tags in the body can register through addCMISTextTag. css and needPermission are only stored and
 * exposed here.
 */
package com.obmerex.emp.ext.tag;

import com.obmerex.emp.ext.tag.field.EMPExtFieldBase;

import java.util.Vector;

import javax.servlet.jsp.JspException;

/**
 * 用于构造一个数据单元。字段可以放置在该标签下，由组标签统一输出数据组及布局容器。
 * 
 */
public class EMPExtDataGroup extends EMPExtTagSupport{
    private static final long serialVersionUID = 1L;

    /**
     * Holds the registered field tags in the order they were added. It is emptied at each
     * doStartTag.
     */
    protected Vector fields = new Vector();
    /**
     * The default of -1 means no grid layout div. Any value of zero or less behaves the same way.
     */
    protected int maxColumn = -1;
    protected String css = null;
    protected boolean needPermission = true;

    public int doStartTag() throws JspException {
        // Clearing here stops a reused tag instance from keeping the fields of an earlier use.
        fields.clear();
        StringBuffer sb = new StringBuffer();
        sb.append("<div empClass='EMP.widget.DataGroup' objectName='cmistaggroup_").append(id).append("' >");
		if(maxColumn>0){
			sb.append("<div empClass='EMP.widget.GridLayout' maxColumn='").append(maxColumn).append("'>");
		}
        outputContent(sb.toString());
        return EVAL_BODY_INCLUDE;
    }

    public int doEndTag() throws JspException {
        StringBuffer sb = new StringBuffer();
		// This must repeat the test in doStartTag exactly, so the number of closing divs matches
		// the number of opening ones.
		if(maxColumn>0){
			sb.append("</div>\n");
		}
        sb.append("</div>\n");
        outputContent(sb.toString());
        return SKIP_BODY;
    }

    /**
     * 将tag添加到仓库中，保持添加的顺序。
     * @param tag
     */
    public void addCMISTextTag(EMPExtFieldBase tag){
        fields.addElement(tag);
    }

    public int getMaxColumn(){
        return maxColumn;
    }

    public void setMaxColumn(int maxColumn){
        this.maxColumn = maxColumn;
    }

    public String getCss(){
        return css;
    }

    public void setCss(String css){
        this.css = css;
    }

    public boolean isNeedPermission(){
        return needPermission;
    }

    public void setNeedPermission(boolean needPermission){
        this.needPermission = needPermission;
    }
}
