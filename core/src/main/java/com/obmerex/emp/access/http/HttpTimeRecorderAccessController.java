/*
 * Supplies the time-recording access controller with the request Context for HTTP traffic by
 * reading it from a servlet request attribute.
 */
package com.obmerex.emp.access.http;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.timerecorder.AbstractTimeRecorderAccessController;

import javax.servlet.http.HttpServletRequest;

/**
 * 记录时间的请求响应访问控制器针对HTTP请求的实现，主要实现了获取Request Context的方法
 */
public class HttpTimeRecorderAccessController extends AbstractTimeRecorderAccessController {

	protected Context getRequestContext(Object requestObj) {
		if (requestObj == null) {
			return null;// 防空判断
		}
		// Any non-null argument that is not an HttpServletRequest throws ClassCastException here.
		HttpServletRequest request = (HttpServletRequest) requestObj;
		// Yields null when no Context is stored under this attribute.
		Context context = (Context) request.getAttribute(EMPConstance.ATTR_CONTEXT);
		return context;
	}
}
