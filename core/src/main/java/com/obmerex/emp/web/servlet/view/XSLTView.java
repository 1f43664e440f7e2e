/*
 * Placeholder XSLT view whose render leaves the response untouched; it writes nothing to the
 * client.
 */
package com.obmerex.emp.web.servlet.view;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class XSLTView extends AbstractView {

	public XSLTView() {

	}

	public void render(Map model,HttpServletRequest req,
			HttpServletResponse resp,String encoding) {
	}

}
