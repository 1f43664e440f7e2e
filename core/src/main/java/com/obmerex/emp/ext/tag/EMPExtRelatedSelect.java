/*
 * Marks one select inside a related-select group. It adds its own id to the enclosing group's list
 * when it starts.
 */
package com.obmerex.emp.ext.tag;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

/**
 * 配合关联下拉组标签使用，关联下拉的标签。
 * 
 * 
 */
public class EMPExtRelatedSelect extends EMPExtTagSupport{
    private static final long serialVersionUID = 1L;

    protected Tag parent = null;

    public int doStartTag() throws JspException {
        // Only a direct parent that is an EMPExtRelatedSelectGroup gets the id. With any other
        // parent, or none, the tag outputs and records nothing.
        if(parent != null && parent instanceof EMPExtRelatedSelectGroup){
            ((EMPExtRelatedSelectGroup) parent).addLinkSelect(id);
        }
        return EVAL_BODY_INCLUDE;
    }

    public int doEndTag() throws JspException {

        return SKIP_BODY;
    }


    public Tag getParent(){
        return parent;
    }


    public void setParent(Tag parent){
        this.parent = parent;
    }
}
