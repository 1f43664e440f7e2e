/*
 * Runs a flow in the portlet action phase and, in the render phase, picks either an input view or
 * one of several named output views, passing results between the phases through the session.
 * doActionRequest stores the flow's context as the op context and any exception under its own
 * attribute. doRenderRequest chooses a view from the viewId request parameter, puts the op context
 * into the model, and lets withFlowException substitute an error view. endRequest unchains the
 * rendered context and stores it back as the op context.
 */
package com.obmerex.emp.web.portlet.mvc;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.datatype.InvalidDataException;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.session.Session;
import com.obmerex.emp.web.portlet.ModelAndView;
import com.obmerex.emp.web.portlet.view.JSPView;
import com.obmerex.emp.web.portlet.view.View;
import com.obmerex.emp.web.servlet.mvc.EMPFlowExecuteResult;

import java.util.HashMap;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletRequest;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

public class EMPMultiRequestController extends EMPRequestController{
	
	private View inputView;
	private Map outViews;
	
	/**
	 * Name of the request parameter that selects an output view; it can be changed through
	 * setViewIdFieldName.
	 */
	protected String viewIdFieldName = "viewId";
	
	public EMPMultiRequestController(){
		super();
		outViews = new HashMap();
	}
	
	public void doActionRequest(ActionRequest request, ActionResponse response)
			throws Exception {
		// With no flow definition, the action phase does nothing and leaves the session untouched.
		if(flowDef == null){
			return;
		}
		executeTheFlow(request, response);
		// the flow's context is the op context the output views show
		Session session = sessionManager.getSession(request, response, false);
		EMPFlowExecuteResult result = (EMPFlowExecuteResult) session.getAttribute(EMPConstance.ATTR_EXE_RESULT);
		// The result is removed before use so that a later action cannot pick up a stale one.
		session.removeAttribute(EMPConstance.ATTR_EXE_RESULT);
		if(result != null){
			// When no result was stored, the previous op context stays in the session.
			session.setAttribute(EMPConstance.ATTR_OPCONTEXT, result.context);
			if(result.e != null){
				session.setAttribute(EMPConstance.ATTR_EXCEPTION, result.e);
			}
		}
	}

	public ModelAndView doRenderRequest(RenderRequest request, RenderResponse response)
			throws Exception
	{
		String viewId = request.getParameter(this.viewIdFieldName);
		// A viewId, or the lack of an input view, selects the output-view branch. A null viewId
		// with no input view looks up the null key, which throws unless an output view was added
		// with a null name.
		if(viewId != null || inputView == null){
			View view = (View)this.outViews.get(viewId);
			if(view == null){
				throw new EMPException("Invalid viewId [" + viewId +
						"]parameter was post when execute the wizard controller [" +
						getName() + "]");
			}
			Session session = this.resumeSession(request);
			Context context = (Context)session.getAttribute(EMPConstance.ATTR_OPCONTEXT);
			HashMap model = new HashMap();
			model.put(EMPConstance.ATTR_CONTEXT,context);
			return withFlowException(session, model, view);
		}else{
			// The first render, without a viewId and with an input view, starts through
			// initSession instead of resumeSession.
			Session session = this.initSession(request,response);
			Context context = (Context) session.getAttribute(EMPConstance.ATTR_OPCONTEXT);
			HashMap model = new HashMap();
			model.put(EMPConstance.ATTR_CONTEXT,context);
			return withFlowException(session, model, inputView);
		}
	}

	/**
	 * When the flow of the action phase failed, its exception goes into the model once, and the
	 * view is error.jsp, or the input view for invalid input, as EMPRequestController renders it.
	 */
	private ModelAndView withFlowException(Session session, HashMap model, View view){
		Exception e = (Exception) session.getAttribute(EMPConstance.ATTR_EXCEPTION);
		if(e == null){
			return new ModelAndView(model, view);
		}
		session.removeAttribute(EMPConstance.ATTR_EXCEPTION);
		model.put(EMPConstance.ATTR_EXCEPTION, e);
		if(e instanceof InvalidDataException && inputView != null){
			return new ModelAndView(model, inputView);
		}
		JSPView errorView = new JSPView();
		errorView.setUrl("error.jsp");
		return new ModelAndView(model, errorView);
	}
	
	protected Session resumeSession(PortletRequest request){
		try{
			Session session = sessionManager.getSession(request,null,false);
	        
	        Context sessionContext = (Context) session
	                .getAttribute(EMPConstance.ATTR_CONTEXT);
	        Context opContext = (Context) session
	          .getAttribute(EMPConstance.ATTR_OPCONTEXT);

	        if(sessionContext != null && opContext != null){
	        	// Links the op context to the session context; endRequest later calls unChain on
	        	// the model's context.
	        	opContext.chainedTo(sessionContext);
	        }
	        
	        return session;
		}catch(Exception e){
			EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0, "Failed to initialize session request for ", e);
			return null;
		}
	}
	
	public void endRequest(ModelAndView mv, RenderRequest request){
		try{
			if(mv == null){
				return;
			}
			Session session = sessionManager.getSession(request,null,false);
	
	        Context sessionContext = (Context) session
	                .getAttribute(EMPConstance.ATTR_CONTEXT);
	        
	        if(mv.getModel() == null){
	        	return;
	        }
	       
	        Context context = (Context) mv.getModel()
	                .get(EMPConstance.ATTR_CONTEXT);
	        // The context is unchained before it is stored, so the session does not keep the link
	        // that resumeSession added.
	        if(context != null ){
	            context.unChain();
	        }
	        // Runs even when the model has no context, which replaces the stored op context with
	        // null.
	        session.setAttribute(EMPConstance.ATTR_OPCONTEXT, context);
		}catch(Exception e){
			EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0, "Failed to end request for request: " + getName(), e);
		}
	}
	
	public void addView(View view)
	{
		// A view of type "input" replaces any earlier input view. Every other view is keyed by
		// name, so a repeated name overwrites the earlier view.
		if("input".equals(view.getType())){
			this.inputView = view;
		}else{
			this.outViews.put(view.getName(), view);
		}
	}
	
	public void setView(View view)
	{
		// Adds one view, like addView, rather than replacing the views already registered.
		addView(view);
	}
	
	public String getViewIdFieldName() {
		return viewIdFieldName;
	}
	public void setViewIdFieldName(String viewId) {
		this.viewIdFieldName = viewId;
	}
}
