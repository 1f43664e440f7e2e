/*
 * Wraps a request whose multipart body was parsed before, answering every parameter query from the
 * given field map instead of the wrapped request, and exposing the file map exactly as passed in.
 */
package com.obmerex.emp.web.multipart;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A parsed multipart request: the form fields (name to String[]) and the uploaded files (name
 * to MultipartFile) over the original request.
 */
public class EMPMultipartHttpServletRequest extends HttpServletRequestWrapper implements MultipartHttpServletRequest {

	private Map params;

	private Map files;

	public EMPMultipartHttpServletRequest(HttpServletRequest request, Map params, Map files) {
		super(request);
		this.params = params;
		this.files = files;
	}

	public Map getFiles() {
		return files;
	}

	public Iterator getFileNames() {
		return files.keySet().iterator();
	}

	/**
	 * Takes the first value of the field, so a missing name or an empty array both give null.
	 */
	public String getParameter(String name) {
		String[] values = (String[]) params.get(name);
		return values == null || values.length == 0 ? null : values[0];
	}

	public String[] getParameterValues(String name) {
		return (String[]) params.get(name);
	}

	public Enumeration getParameterNames() {
		return Collections.enumeration(params.keySet());
	}

	/**
	 * The returned view rejects changes made through it, yet still reflects later changes to the
	 * field map itself.
	 */
	public Map getParameterMap() {
		return Collections.unmodifiableMap(params);
	}
}
