package com.obmerex.emp.web.servlet.view;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Base of the servlet views: name, type ("input" marks an input view) and copying the model
 * into request attributes for the JSP pages and tags.
 */
public abstract class AbstractView implements View {

	private String name;

	private String type;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setId(String id) {
		this.name = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	protected void setModelToRequest(Map model, HttpServletRequest request) {
		if (model == null)
			return;
		for (Iterator it = model.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			request.setAttribute((String) entry.getKey(), entry.getValue());
		}
	}
}
