/*
 * Four updateModel overloads write request data into a Context with the data type definitions; two
 * also take a flow and operation id, and two take an append flag. getViewName gives the view that
 * an updater is registered for.
 */
package com.obmerex.emp.web.servlet.mvc;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.flow.EMPFlow;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Binds the request data into a Context.
 */
public interface ModelUpdater {

	public void updateModel(HttpServletRequest request, Context context, EMPFlow flow, String opId, Map dataTypeDefs, boolean append) throws EMPException;

	public void updateModel(HttpServletRequest request, Context context, EMPFlow flow, String opId, Map dataTypeDefs) throws EMPException;

	public void updateModel(HttpServletRequest request, Context context, Map dataTypeDefs, boolean append) throws EMPException;

	public void updateModel(HttpServletRequest request, Context context, Map dataTypeDefs) throws EMPException;

	public String getViewName();
}
