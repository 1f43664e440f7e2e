/*
 * Ends the user's session when a request finishes: endRequest records the monitored time, removes
 * the session from its manager, unchains the session context, clears every session attribute and
 * terminates the model's flow context when it differs from the session context.
 */
package com.obmerex.emp.web.servlet.mvc;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.session.Session;
import com.obmerex.emp.web.servlet.ModelAndView;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EMPEndSessionRequestController extends EMPRequestController {

	public EMPEndSessionRequestController() {
		super();
	}

	public void endRequest(ModelAndView mv, HttpServletRequest request, long timeUsed) {
		try {
			if (openMonitor) {
				accessInfo.endAccess(timeUsed);
			}
			// A null response and create=false fetch only an existing session; without one there
			// is nothing to clear.
			Session session = sessionManager.getSession(request, null, false);
			if (session == null) {
				return;
			}
			// remove session from sessionManager
			sessionManager.removeSession(session);
			// unchain the session context from its parent context
			Context sessionContext = (Context)session.getAttribute(EMPConstance.ATTR_CONTEXT);
			// Read before the attributes are removed, since the context is found through a session
			// attribute.
			if (sessionContext != null) {
				sessionContext.unChain();
			}
			// remove all attributes in the session
			Enumeration attrNames = session.getAttributeNames();
			while (attrNames.hasMoreElements()){
				String attrName = (String)attrNames.nextElement() ;
				session.removeAttribute(attrName);
			}
			if (mv != null && mv.getModel() != null) {
				Context context = (Context)mv.getModel().get(EMPConstance.ATTR_CONTEXT);
				// for not the session context, all attrs has been removed, terminate the context
				if (context != null && context != sessionContext) {
					context.terminate();
				}
			}
		} catch (Exception e) {
			// Failures are logged, not thrown, so the servlet still runs completeHandle and
			// multipart cleanup.
			EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0, "Failed to end request!", e);
		}
	}
}
