/*
 * Configures a table tag to render as a tree grid. doStartTag turns pagination off and editing on,
 * and clears the inherited column lists. addOtherAttribute then adds the tree-specific keys to the
 * data options the table builds. Clearing the lists at start keeps columns from an earlier use of
 * the same handler out of the new output.
 */
package com.obmerex.emp.ext.tag.eui.container.tree;

import com.obmerex.emp.ext.tag.eui.container.table.Table;

import javax.servlet.jsp.JspException;

public class TreeGrid extends Table {

	private static final long serialVersionUID = 8998053412829889508L;
	protected String treeField = "";
	protected String parentField = "";
	protected String keyFields = "";
	protected boolean animate=false;
	
	/**
	 * 执行开始标签操作
	 * @throws JspException
	 */
	public int doStartTag() throws JspException {
		setCSSClass("easyui-treegrid");
		setPagination(false);
		setEditable(true);
		columns.clear();
		frozenColumns.clear();
		return EVAL_BODY_INCLUDE;
	}

	/**
	 * 添加其他属性到data option
	 * 
	 * @param options
	 */
	public void addOtherAttribute(StringBuffer options) {
		// The three field names are written as quoted strings, while animate is passed unquoted so
		// it lands as a bare boolean.
		addAttributeToDataOptions(options, "treeField", this.getTreeField(),
				true);
		addAttributeToDataOptions(options, "parentField", this.getParentField(),
				true);
		addAttributeToDataOptions(options, "keyFields", this.getKeyFields(),
				true);
		addAttributeToDataOptions(options, "animate", this.isAnimate(), false);
	}
	
	public String getTreeField() {
		return treeField;
	}

	public void setTreeField(String treeField) {
		this.treeField = treeField;
	}
	public boolean isAnimate() {
		return animate;
	}

	public void setAnimate(boolean animate) {
		this.animate = animate;
	}
	public String getParentField() {
		return parentField;
	}

	public void setParentField(String parentField) {
		this.parentField = parentField;
	}

	public String getKeyFields() {
		return keyFields;
	}

	public void setKeyFields(String keyFields) {
		this.keyFields = keyFields;
	}


}
