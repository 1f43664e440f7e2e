/*
 * Defines what a portlet controller provides: action-phase handling, a render-phase ModelAndView,
 * a hook that takes the rendered ModelAndView back, and the name it is registered under.
 */
package com.obmerex.emp.web.portlet.mvc;

import com.obmerex.emp.web.portlet.ModelAndView;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

public interface Controller {
	public void doActionRequest(ActionRequest request, ActionResponse response) throws Exception ;
	public ModelAndView doRenderRequest(RenderRequest request,
			RenderResponse response) throws Exception ;
	/**
	 * EMPRequestDispatcher uses this value as the lookup key, so names must be unique per
	 * dispatcher.
	 */
	public String getName();
    public void endRequest(ModelAndView mv, RenderRequest request);
	public boolean isSelfProcessMultiPart();	
}
