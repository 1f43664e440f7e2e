package com.obmerex.emp.web.portlet.view;

import java.util.Map;

import javax.portlet.PortletContext;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

public interface View {
	/**
	 * render the view as some format.
	 */
	public void render(Map model, PortletContext pContext, RenderRequest request, RenderResponse response);

	/**
	 * get the instance's viewname
	 */
	public String getName();

	/**
	 * get the instance's viewtype
	 */
	public String getType();

	/**
	 * Path of the page to render. In JSPView this is the root, then "/", then the url.
	 */
	public String getJspFileName();

}
