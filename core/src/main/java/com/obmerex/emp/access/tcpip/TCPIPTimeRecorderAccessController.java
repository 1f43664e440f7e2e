/*
 * Reads the per-request Context that EMPTCPIPServer stores under ATTR_CONTEXT and terminates after
 * each request.
 */
package com.obmerex.emp.access.tcpip;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.timerecorder.AbstractTimeRecorderAccessController;

/**
 * 从TCPIP请求中取得上下文，用于访问耗时统计
 */
public class TCPIPTimeRecorderAccessController extends AbstractTimeRecorderAccessController {

	
	/**
	 * A null request yields null; any other object must be an EMPTCPIPRequest or the cast throws.
	 */
	protected Context getRequestContext(Object requestObj) {
		if (requestObj == null) return null;
		EMPTCPIPRequest request = (EMPTCPIPRequest)requestObj;
		Context context = (Context)request.getAttribute(EMPConstance.ATTR_CONTEXT);  
		return context;
	}

}
