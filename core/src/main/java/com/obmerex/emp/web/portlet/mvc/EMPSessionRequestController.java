/*
 * Works like its parent controller but sets up the session itself during the action phase. The
 * constructor turns off checkSession, and initSession gets or creates the session and stores a
 * fresh context built by the factory from sessionContextName under ATTR_CONTEXT. executeTheFlow
 * then chains the flow's cloned context to that new session context.
 */
package com.obmerex.emp.web.portlet.mvc;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.session.Session;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;

public class EMPSessionRequestController extends EMPRequestController {

	/**
	 * The name the factory uses to build the session context for each action.
	 */
	private String sessionContextName;

	public EMPSessionRequestController() {
		// Turned off because initSession creates the session, while the render phase may still run
		// without one.
		super.setCheckSession(false);
	}

	public String getSessionContextName() {
		return sessionContextName;
	}

	public void setSessionContextName(String sessionContextName) {
		this.sessionContextName = sessionContextName;
	}

	public void doActionRequest(
			ActionRequest request,
			ActionResponse response) throws Exception {
		if (this.flowDef == null) {
			return;
		}
		this.executeTheFlow(request, response);
	}

	protected Session initSession(PortletRequest request,
			PortletResponse response) {
		try {
			// Passes true, so a session is created when none exists.
			Session session = this.sessionManager.getSession(request,
					response, true);

			Context sessionContext = this.empFactory.getContext(null,
					sessionContextName);

			// Replaces any existing session context on every action request.
			session.setAttribute(EMPConstance.ATTR_CONTEXT, sessionContext);
			return session;
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0,
					"Failed to initialize session for request ", e);
			return null;
		}

	}

	public String toString() {
		return "EMPSessionRequestController for [" + this.getName() + "]";
	}

}
