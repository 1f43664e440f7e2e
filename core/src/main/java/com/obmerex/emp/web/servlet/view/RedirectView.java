/*
 * Redirects the client to the configured url. When contextRelative is true (the default), the url
 * is prefixed with the context path and a slash. It is also encoded for session tracking, through
 * the request's SessionManager when one is present or the response's encodeURL otherwise. When
 * contextRelative is false, the url is sent unchanged.
 */
package com.obmerex.emp.web.servlet.view;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.session.SessionManager;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RedirectView extends AbstractView {

	private String url;

	private boolean contextRelative = true;

	public RedirectView() {

	}

	public void render(Map model, HttpServletRequest req,
			HttpServletResponse resp, String encoding) {
		try {
			String retURL = this.url;
			if (this.contextRelative) {
				SessionManager sessionManager = (SessionManager)req.getAttribute(EMPConstance.ATTR_SESSION_MGR);
				if(sessionManager!=null){
					// For example, context path /app with url page.do gives /app/page.do, plus any
					// session id the encoder adds.
					retURL = req.getContextPath() +"/"
					+ sessionManager.encodeURL(req, resp, url,"GET");
				}else{
					retURL=req.getContextPath() +"/"
					+ resp.encodeURL(url);
				}
				resp.sendRedirect(retURL);
			} else {
				resp.sendRedirect(retURL);
			}
		} catch (Exception e) {
			// A failed redirect is logged only; no error status is sent.
			EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0,"Failed to send redirect!",e);
		}

	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isContextRelative() {
		return contextRelative;
	}

	public void setContextRelative(boolean contextRelative) {
		this.contextRelative = contextRelative;
	}

}
