/*
 * Public-field holder grouping a flow, its context, its result string and any exception.
 */
package com.obmerex.emp.web.servlet.mvc;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.flow.EMPFlow;

public class EMPFlowExecuteResult {
	public EMPFlow flow;
	public Context context;
	public String result;
	public Exception e;
}
