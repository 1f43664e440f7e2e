/*
 * Contract the portlet controllers use to copy request data into a Context: the flow-and-operation
 * form serves single-flow controllers, and the short form plus getViewName serve wizard pages.
 */
package com.obmerex.emp.web.portlet.mvc;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.flow.EMPFlow;

import java.util.Map;

import javax.portlet.PortletRequest;

public interface ModelUpdater {

  public void updateModel(
    PortletRequest request,
    Context context,
    EMPFlow flow,
		String operation,Map dataTypes) throws EMPException;
	
	public void updateModel(PortletRequest request,
    Context context,Map dataTypes) throws EMPException;

  public String getViewName();
	
}
