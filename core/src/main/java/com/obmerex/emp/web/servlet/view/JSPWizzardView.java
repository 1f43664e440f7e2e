package com.obmerex.emp.web.servlet.view;

/**
 * A page of a wizard, placed by its page index.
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
