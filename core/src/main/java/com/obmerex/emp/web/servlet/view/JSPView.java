package com.obmerex.emp.web.servlet.view;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;

import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Puts the model into the request and forwards to the JSP page url (under the JSP root path
 * unless it starts with "/").
 */
public class JSPView extends AbstractView {

	private String url;

	public JSPView() {
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void render(Map model, HttpServletRequest request, HttpServletResponse response, String jspRootPath) {
		String path = url;
		try {
			if (!url.startsWith("/"))
				path = jspRootPath + url;
			setModelToRequest(model, request);
			RequestDispatcher dispatcher = request.getRequestDispatcher(path);
			dispatcher.forward(request, response);
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0, "Failed to render to [" + path + "]!", e);
			throw new RuntimeException("Failed to render to [" + path + "]!", e);
		}
	}
}
