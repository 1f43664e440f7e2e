/*
 * Holds the attributes of an <AdvertInfo> tag (a required href plus optional webContext and
 * appendParam) under a parent TaskInfo, and renders them back as a self-closing XML element for
 * descriptions and debugging.
 */
package com.obmerex.emp.web.taskInfo;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.util.EMPUtils;

/**
 * 对应<AdvertInfo>标签
 */
public class AdvertInfo {
	String webContext;
	String href;
	String appendParam;
	
	private TaskInfo parent;

	/**
	 * Requires href after the attributes are set; the null check is delegated to
	 * EMPUtils.checkParamNull, and any EMPException it raises propagates.
	 */
	public void initialize() throws EMPException {
		EMPUtils.checkParamNull(this, "href", href);
	} 
	

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public String getAppendParam() {
		return appendParam;
	}

	public void setAppendParam(String appendParam) {
		this.appendParam = appendParam;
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
	 * Builds a path such as the parent's full name followed by "->AdvertInfo"; without a parent it
	 * falls back to the XML rendering.
	 */
	public String getBeanDesc() {
		if(parent != null) {
			return parent.getFullName()+"->AdvertInfo";
		}
		return toString();
	}


	public String getEmpCategory() {
		return EMPConstance.EMP_MVC;
	}

	/**
	 * Each tab level adds one tab after a leading newline, so toString(2) starts
	 * "\n\t\t<AdvertInfo href=...". href is always written, even when null, while webContext and
	 * appendParam appear only when non-null.
	 */
	public String toString(int tab){
		StringBuffer tabs = new StringBuffer("\n");
		for (int i = 0; i < tab; i++) {
			tabs.append("\t");
		}
		StringBuffer sb = new StringBuffer();
		sb.append(tabs).append("<AdvertInfo href=\"" + href + "\"");
		if(webContext != null)
			sb.append(" webContext=\"" + webContext + "\"");
		
		if(appendParam != null)
			sb.append(" appendParam=\"" + appendParam + "\"");
		
		sb.append(" />");
		return sb.toString();
	}
	
	public String toString(){
		return toString(0);
	}
}
