/*
 * Ends the session once the request has rendered. It removes the session from the manager,
 * unchains and terminates the session's context, and clears every session attribute. It then
 * terminates the model's context if that is a different one. Any failure is logged and not
 * rethrown.
 */
package com.obmerex.emp.web.portlet.mvc;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.session.Session;
import com.obmerex.emp.web.portlet.ModelAndView;

import java.util.Enumeration;

import javax.portlet.RenderRequest;

public class EMPEndSessionRequestController extends EMPRequestController{
	public void endRequest(ModelAndView mv, RenderRequest request){
		try{
			Session session = sessionManager.getSession(request,null,false);
			if(session == null){
				return;
			}
	        sessionManager.removeSession(session);
	
	        Context sessionContext = (Context) session
	                .getAttribute(EMPConstance.ATTR_CONTEXT);
	        if(sessionContext != null){
	            sessionContext.unChain();
		        sessionContext.terminate();	
	        }
	                
	        Enumeration enumAttr = session.getAttributeNames();
			while (enumAttr.hasMoreElements()) {
				String attrName = (String) enumAttr.nextElement();
				session.removeAttribute(attrName);
			}
	        
	        if(mv.getModel() == null){
	        	return;
	        }
	       
	        Context context = (Context) mv.getModel()
	                .get(EMPConstance.ATTR_CONTEXT);
	        // The session context was already terminated above, so skipping it here keeps it from
	        // being terminated twice.
	        if(context != null && context != sessionContext){
	            context.terminate();
	        }
		}catch(Exception e){
			EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0, "Failed to end request!", e);
		}
	}
}
