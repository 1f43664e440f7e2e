/*
 * Holds one help link, a label and href with an optional webContext. A TaskInfo attaches it
 * through addHelpItem, which also sets this item's parent. initialize passes label and href to
 * EMPUtils.checkParamNull. The toString methods render the item as one self-closing HelpItem
 * element for the parent task's nested text dump.
 */
package com.obmerex.emp.web.taskInfo;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.util.EMPUtils;

public class HelpItem{
	private String webContext;
	private String label;
	private String href;

	private TaskInfo parent;

	public void initialize() throws EMPException {
		EMPUtils.checkParamNull(this,"label",label);
		EMPUtils.checkParamNull(this,"href",href);
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public String getWebContext() {
		return webContext;
	}

	public void setWebContext(String webContext) {
		this.webContext = webContext;
	}

	public TaskInfo getParent() {
		return parent;
	}

	public void setParent(TaskInfo parent) {
		this.parent = parent;
	}

	/**
	 * With a parent whose id is t1 and name is Query, the label Help gives "t1(Query)->Help".
	 * Without a parent it falls back to the element text.
	 */
	public String getBeanDesc() {
		if(parent!=null){
			return parent.getFullName() + "->" + label;
		}
		return this.toString();
	}

	public String getEmpCategory() {
		return EMPConstance.EMP_MVC;
	}

	public String toString(int tab) {
		StringBuffer tabs = new StringBuffer("\n");
		for(int i=0;i<tab;i++){
			tabs.append("\t");
		}
		StringBuffer sb = new StringBuffer();
		sb.append(tabs).append("<HelpItem label=\"" + label + "\" href=\"" + href + "\"");
		if(this.webContext != null){
			sb.append(" webContext=\"" + webContext + "\"");
		}
		sb.append(" />");
		return sb.toString();
	}

	public String toString() {
		return toString(0);
	}


}
