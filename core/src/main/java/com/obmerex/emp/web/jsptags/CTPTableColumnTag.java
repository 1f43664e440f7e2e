/*
 * Describes one column of an enclosing CTPTableTag. The container's setParent call casts the
 * parent tag to CTPTableTag, and doStartTag hands that table a copy of this tag's attributes
 * through addTableColumn, then skips the body. The copy matters because a container may reuse one
 * tag instance for later columns, so the table must keep snapshots rather than this object.
 * Attributes cover the heading, the displayed data and its format, an input field, a row action, a
 * lookup of descriptions in a mapped collection, and width.
 */
package com.obmerex.emp.web.jsptags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

/**
 * 表格列标签,以此为子标签进行操作
 * 
 */
public class CTPTableColumnTag extends EMPTagSupport {

    // 内部属性
    private CTPTableTag table; // 父标签
    private String label; // 标题名称
    // 普通文本和指定数据显示
    private String dataName; // 数据名称，对应表格中显示的内容
    private String dataType; // 数据格式
    // 输入框方式显示
    private String formFieldType; // 表单所用类型
    private String formDataName; // 输入框绑定的数据
    private String formValue; // 输入框绑定的值

    private boolean selfAction; // 是否绑定行动作
    private String action; // 与行动作绑定时，绑定的行动作名称
    private String actionType; // 与行动作绑定时，绑定的行动作类型

    private String target; // 浏览方式

    // 显示关联数据时用
    private String mapCollName; // 在dataName的基础上使用，与dataName对应数据关联的数据集合
    private String mapDescName; // 关联数据集合中的描述列
    private String mapValueName; // 关联数据集合中的值列

    // 表格样式
    private String width; // 列的宽度

    public CTPTableColumnTag() {
    }

    /**
     * A parent that is not a CTPTableTag makes this cast throw; a null parent leaves table null so
     * the column is never registered.
     */
    public void setParent(Tag tag) {
        table = (CTPTableTag) tag;
    }

    public int doStartTag() throws JspException {
        if (table != null) {
            // The table receives a fresh copy, so later attribute changes on this reused instance
            // do not alter columns already added.
            table.addTableColumn((CTPTableColumnTag) this.clone());
        }
        // Any body content inside the column tag is ignored.
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        return EVAL_PAGE;
    }

    public void setLabel(String value) {
        this.label = value;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Each attribute is copied by hand, so a new field must be added here or columns handed to the
     * table will lose it. The table reference itself is not copied, leaving the copy's table null.
     */
    public Object clone() {
        CTPTableColumnTag column = new CTPTableColumnTag();
        column.CSSClass = this.CSSClass;
        column.name = this.name;
        column.label = this.label;
        column.dataName = this.dataName;
        column.dataType = this.dataType;
        column.formFieldType = this.formFieldType;
        column.formDataName = this.formDataName;
        column.formValue = this.formValue;
        column.selfAction = this.selfAction;
        column.actionType = this.actionType;
        column.align = this.align;
        column.valign = this.valign;
        column.width = this.width;
        column.mapCollName = this.mapCollName;
        column.mapDescName = this.mapDescName;
        column.mapValueName = this.mapValueName;
        column.action = this.action;
        column.target = this.target;
        column.customAttr = this.customAttr;

        return column;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String string) {
        actionType = string;
    }

    public String getDataName() {
        return dataName;
    }

    public void setDataName(String string) {
        dataName = string;
    }

    public String getFormDataName() {
        return formDataName;
    }

    public void setFormDataName(String string) {
        formDataName = string;
    }

    public String getFormFieldType() {
        return formFieldType;
    }

    public void setFormFieldType(String string) {
        formFieldType = string;
    }

    public String getFormValue() {
        return formValue;
    }

    public void setFormValue(String string) {
        formValue = string;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String string) {
        dataType = string;
    }

    public boolean isSelfAction() {
        return selfAction;
    }

    public void setSelfAction(boolean b) {
        selfAction = b;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String string) {
        width = string;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String string) {
        target = string;
    }

    public String getMapCollName() {
        return mapCollName;
    }

    public void setMapCollName(String string) {
        mapCollName = string;
    }

    public String getMapDescName() {
        return mapDescName;
    }

    public void setMapDescName(String string) {
        mapDescName = string;
    }

    public String getMapValueName() {
        return mapValueName;
    }

    public void setMapValueName(String string) {
        mapValueName = string;
    }

    public CTPTableTag getTable() {
        return table;
    }

    /**
     * Sets the owning table directly, without the cast that setParent performs.
     */
    public void setTable(CTPTableTag tableTag) {
        table = tableTag;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String string) {
        action = string;
    }
}
