/*
 * Supplies one parameter for a redirect: getParamValue returns the fixed value when no dataName is
 * set, otherwise the request attribute of that name as a string, falling back to the request
 * parameter of that name.
 */
package com.lanrovio.cmis.view;

import javax.servlet.http.HttpServletRequest;

/**
 * 转向时附加的参数：固定值(value)，或取请求中名为dataName的属性(模型数据)/参数
 */
public class RedirectParam {

	private String paramName;

	private String value;

	private String dataName;

	public String getParamName() {
		return paramName;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setDataName(String dataName) {
		this.dataName = dataName;
	}

	public String getParamValue(HttpServletRequest request) {
		if (dataName == null)
			return value;
		Object attr = request.getAttribute(dataName);
		return attr != null ? attr.toString() : request.getParameter(dataName);
	}
}
