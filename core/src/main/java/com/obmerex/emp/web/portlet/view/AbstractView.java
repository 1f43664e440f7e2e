package com.obmerex.emp.web.portlet.view;

import java.util.Iterator;
import java.util.Map;

import javax.portlet.PortletContext;
import javax.portlet.PortletRequest;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

/**
 * Base of the portlet views: name, type ("input" marks an input view) and copying the model
 * into request attributes for the JSP pages and tags. Renders nothing by itself.
 */
public abstract class AbstractView implements View {

	private String name;

	private String type;

	public void render(Map model, PortletContext pContext, RenderRequest request, RenderResponse response) {
	}

	public String getJspFileName() {
		return null;
	}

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

	protected void setModelToRequest(Map model, PortletRequest request) {
		if (model == null)
			return;
		for (Iterator it = model.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			request.setAttribute((String) entry.getKey(), entry.getValue());
		}
	}
}
