/*
 * Builds proxy requests for tests. create gives one with a context path, a URI and single-valued
 * parameters from name/value pairs. withBody gives a POST under "/app" with a content type and a
 * body read through getInputStream. Both go through the private create, which answers a fixed set
 * of methods and throws UnsupportedOperationException for every other one, so a call beyond them
 * fails the test.
 */
package com.obmerex.emp.web.servlet;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * An HttpServletRequest with a URI, parameters and attributes, for tests without a container.
 */
public class RequestStub {

	public static HttpServletRequest create(String contextPath, String uri, String... nameValues) {
		final Map<String, String[]> params = new LinkedHashMap<String, String[]>();
		// nameValues must come in pairs; a repeated name keeps only its last value.
		for (int i = 0; i < nameValues.length; i += 2)
			params.put(nameValues[i], new String[] { nameValues[i + 1] });
		return create(contextPath, uri, null, null, params);
	}

	/**
	 * A POST with a body of the content type (e.g. a multipart form).
	 */
	public static HttpServletRequest withBody(String uri, String contentType, byte[] body) {
		// No parameters are given, since a multipart parser takes its fields from the body.
		return create("/app", uri, contentType, body, new LinkedHashMap<String, String[]>());
	}

	private static HttpServletRequest create(String contextPath, String uri, String contentType, byte[] body,
			Map<String, String[]> params) {
		final Map<String, Object> attrs = new HashMap<String, Object>();
		// One stream serves every getInputStream call, so the body can be read only once across
		// all of them.
		final ByteArrayInputStream in = body == null ? null : new ByteArrayInputStream(body);
		return (HttpServletRequest) Proxy.newProxyInstance(RequestStub.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getContentType": return contentType;
					// -1 when there is no body, the servlet value for an unknown length.
					case "getContentLength": return body == null ? -1 : body.length;
					// A null encoding leaves the choice of charset to the code reading the
					// request.
					case "getCharacterEncoding": return null;
					case "getInputStream": return new ServletInputStream() {
						public int read() {
							// Returns -1 once the body is used up.
							return in.read();
						}
					};
					case "getContextPath": return contextPath;
					case "getRequestURI": return uri;
					case "getMethod": return "POST";
					case "getParameterNames": return Collections.enumeration(params.keySet());
					case "getParameterValues": return params.get(args[0]);
					// Gives the first value, or null when the name is absent.
					case "getParameter": return params.containsKey(args[0]) ? params.get(args[0])[0] : null;
					case "getAttribute": return attrs.get(args[0]);
					// Stored attributes come back from getAttribute, e.g. the ATTR_ACTIONID the
					// dispatcher sets.
					case "setAttribute": attrs.put((String) args[0], args[1]); return null;
					default: throw new UnsupportedOperationException(method.getName());
					}
				});
	}
}
