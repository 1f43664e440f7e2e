package com.obmerex.emp.web.portlet.view;

/**
 * A page of the portlet wizard: a JSP view placed at its page index.
 */
public class JSPWizzardView extends JSPView {

	private int pageIndex;

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}
}
