package com.obmerex.emp.web.servlet;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * An HttpServletRequest with a URI, parameters and attributes, for tests without a container.
 */
public class RequestStub {

	public static HttpServletRequest create(String contextPath, String uri, String... nameValues) {
		final Map<String, String[]> params = new LinkedHashMap<String, String[]>();
		for (int i = 0; i < nameValues.length; i += 2)
			params.put(nameValues[i], new String[] { nameValues[i + 1] });
		final Map<String, Object> attrs = new HashMap<String, Object>();
		return (HttpServletRequest) Proxy.newProxyInstance(RequestStub.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getContextPath": return contextPath;
					case "getRequestURI": return uri;
					case "getMethod": return "POST";
					case "getParameterNames": return Collections.enumeration(params.keySet());
					case "getParameterValues": return params.get(args[0]);
					case "getParameter": return params.containsKey(args[0]) ? params.get(args[0])[0] : null;
					case "getAttribute": return attrs.get(args[0]);
					case "setAttribute": attrs.put((String) args[0], args[1]); return null;
					default: throw new UnsupportedOperationException(method.getName());
					}
				});
	}
}
