/*
 * Runs a multi-step web interaction that keeps one operation context in the session under
 * ATTR_OPCONTEXT between requests. doRequest takes one of three paths. A first non-POST request
 * renders the input view after initSession prepares the context. A posted view id resumes the
 * session, applies the request to the stored context and renders the matching output view. Any
 * other request goes to the inherited executeTheFlow. endRequest later detaches the model's
 * context from its parent and writes it back to the session, so resumeSession must re-chain it on
 * the next step.
 */
package com.obmerex.emp.web.servlet.mvc;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.flow.EMPFlow;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.session.Session;
import com.obmerex.emp.session.SessionException;
import com.obmerex.emp.transaction.EMPTransactionManager;
import com.obmerex.emp.web.servlet.ModelAndView;
import com.obmerex.emp.web.servlet.view.View;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Request controller for multi-step requests; the operation context is kept
 * in the session between the steps.
 */

public class EMPMultiRequestController extends EMPRequestController {
    
    /**
     * Name of the request parameter whose value selects an output view; defaults to "viewId" and
     * can be changed through the setter.
     */
    protected String viewIdFieldName = "viewId";
    
    /**
     * Shows the input view on a first non-POST request, the requested output
     * view when a view id is posted, and otherwise executes the flow.
     */
    @Override
    public ModelAndView doRequest(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Each request is counted here when monitoring is on; endRequest records its time with
        // endAccess.
        if (openMonitor) {
            accessInfo.newAccess();
        }
        
        String viewId = request.getParameter(viewIdFieldName);
        String reEnt = request.getParameter("reEnt");
        String method = request.getMethod();
        
        // All four conditions must hold: for example a GET with no reEnt or view id shows the
        // input view, while a POST never takes this path even without parameters.
        if ((reEnt == null) && (viewId == null) && (inputView != null)
                && ("POST".equals(method) == false)) {
            // reEnt is null on this path, so initSession always stores a fresh clone of the flow's
            // context in the session.
            Session session = initSession(request, response);
            Context context = (Context)session.getAttribute(EMPConstance.ATTR_OPCONTEXT);
            HashMap model = new HashMap();
            model.put(EMPConstance.ATTR_CONTEXT, context);
            return new ModelAndView(model, inputView);
        }
        
        // Reattaches the stored operation context to a parent before it is used, since endRequest
        // left it unchained.
        Session session = resumeSession(request);
        if (viewId != null) {
            View view = (View) outputViews.get(viewId);
            // An unknown view id ends the request with an exception instead of rendering anything.
            if (view == null) {
                throw new EMPException("Invalid viewId [" + viewId
                        + "]parameter was post when execute the wizard controller [" + getName()
                        + "]");
            }
            Context context = (Context) session.getAttribute(EMPConstance.ATTR_OPCONTEXT);
            
            // Without a stored context or a flow definition, no request data is applied and the
            // view is rendered with a null context.
            if ((context != null) && (flowDef != null)) {
                String flowId = flowDef.getFlowId();
                String opId = flowDef.getOpId();

                EMPLog.log(EMPConstance.EMP_MVC, EMPLog.DEBUG, 0,
                        "Get flow " + flowDef.getFlowId() + "  from factory...");
                EMPFlow flow = empFactory.getEMPFlow(flowId);

                // The inherited doUpdateModel is applied to the stored context with this
                // controller's flow and operation id before the output view renders.
                super.doUpdateModel(request, context, flow, opId);
            }
            HashMap model = new HashMap();
            model.put(EMPConstance.ATTR_CONTEXT, context);
            return new ModelAndView(model, view);
        } else {
            return executeTheFlow(request, response);
        }
    }
    
    @Override
    protected EMPFlowExecuteResult executeEMPLogic(Context sessionContext, HttpServletRequest request,
            HttpServletResponse response) {
        
        // Collects the flow, context, return value or exception; failures are caught and stored in
        // the result, never thrown.
        EMPFlowExecuteResult result = new EMPFlowExecuteResult();
        EMPTransactionManager transactionManager = null;
        String retValue = null;
        try {
            if (flowDef == null) {
                throw new EMPException("FlowInvoker not defined for controller "
                        + getName());
            }

            EMPLog.log(EMPConstance.EMP_MVC, EMPLog.DEBUG, 0,
                    "begin to execute flow " + flowDef.getFlowId() + " ...");

            String flowId = flowDef.getFlowId();
            String opId = flowDef.getOpId();

            EMPLog.log(EMPConstance.EMP_MVC, EMPLog.DEBUG, 0,
                    "Get flow " + flowDef.getFlowId() + "  from factory...");
            EMPFlow flow = empFactory.getEMPFlow(flowId);
            result.flow = flow;
            
            // The session is only looked up here, never created.
            Session session = getSessionManager().getSession(request, response,
                    false);
            
            Context context = (Context) session
                    .getAttribute(EMPConstance.ATTR_OPCONTEXT);
            if (context == null) {
                // no operation context in the session yet: take a fresh copy from the flow
                context = (Context) flow.getContext().clone();
            }
            result.context = context;
            
  
            // Chains the operation context to the session-wide context only when it has no parent
            // context name of its own.
            if (sessionContext != null
                    && context.getParentContextName() == null) {
                context.chainedTo(sessionContext);
            } else {
                EMPLog
                        .log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0,
                                "The sessionContext is null , maybe a unvalid session request ...");
            }

            // A null transaction manager means neither commit nor rollback is done.
            transactionManager = (EMPTransactionManager) context
                    .getService(EMPConstance.TRX_SVC_NAME);

      
            EMPLog.log(EMPConstance.EMP_MVC, EMPLog.DEBUG, 0,
                    "Update the request data ...");
            
            // The request data is applied before preprocessing, and both run before the flow
            // executes.
            doUpdateModel(request, context, flow, opId);

            doPreprocessModelData(request, context, flow, opId);

            // When adding the request field throws, the existing field's value is set instead;
            // endRequest removes it again.
            try {
                context.addDataField(EMPConstance.SERVLET_REQUEST, request);
            } catch (Exception e) {
                context.setDataValue(EMPConstance.SERVLET_REQUEST, request);
            }

            // The commit below runs only after the flow returns normally.
            retValue = flow.execute(context, opId);

            if (transactionManager != null) {
                transactionManager.commit();
            }

            result.result = retValue;

        } catch (Exception e) {

            // Any failure is logged, kept in result.e and rolled back; result.result then stays
            // null.
            EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0,
                    "Failed to execute flow " + (flowDef == null ? null : flowDef.getFlowId()), e);
            result.e = e;
            if (transactionManager != null) {
                transactionManager.rollback();
            }
        }
        return result;
    }
    
    /**
     * Gets or creates the session and sets up the operation context; with the
     * "reEnt" parameter the operation context already in the session is reused
     * if it belongs to this controller's flow.
     */
    @Override
    protected Session initSession(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        try {
            // An existing session is tried first; a missing one is an error under session
            // checking, otherwise one is created.
            Session session = sessionManager.getSession(request, response, false);
            if (session == null) {
                if (isCheckSession()) {
                    throw new SessionException();
                }
                session = sessionManager.getSession(request, response, true);
            }
            Context sessionContext = (Context) session
                    .getAttribute(EMPConstance.ATTR_CONTEXT);
            Context opContext = null;
            String command = request.getParameter("reEnt");
            if (command != null) {
                opContext = (Context) session
                        .getAttribute(EMPConstance.ATTR_OPCONTEXT);
            }
            EMPFlow flow = getEMPFlow();
            String ctxName = flow.getContextName();
            // A new clone replaces the stored context when reEnt was absent or the stored
            // context's name differs from the flow's context name, for example a context left by
            // another flow.
            if (opContext == null || !opContext.getName().equals(ctxName)) {
                EMPLog
                        .log(EMPConstance.EMP_MVC, EMPLog.INFO, 0,
                                "Initialize new Multi request for " + getName());
                opContext = (Context) flow.getContext().clone();
                session.setAttribute(EMPConstance.ATTR_OPCONTEXT, opContext);
            }
            // Chaining happens only for a context that has no parent yet.
            if (sessionContext != null && opContext.getParent() == null
                    && opContext != null) {
                opContext.chainedTo(sessionContext);
            }
            return session;
        } catch (Exception e) {
            throw e;
        }
    }
    
    /**
     * Finds or creates the session without a response and re-chains the stored operation context
     * to a parent; returns the session unchanged when none is stored.
     */
    protected Session resumeSession(HttpServletRequest request)
            throws Exception {
        try {
            Session session = sessionManager
                    .getSession(request, null, false);
            if (session == null) {
                if (isCheckSession()) {
                    throw new SessionException();
                }
                session = sessionManager
                        .getSession(request, null, true);
            }

            Context sessionContext = (Context) session
                    .getAttribute(EMPConstance.ATTR_CONTEXT);
            Context opContext = (Context) session
                    .getAttribute(EMPConstance.ATTR_OPCONTEXT);

            // A context that names its parent context is chained to the factory's context of that
            // name, and the session context is not consulted.
            if (opContext == null) {
                return session;
            } else if (opContext.getParent() == null
                    && opContext.getParentContextName() != null) {
                Context pContext = empFactory.getContextNamed(opContext
                        .getParentContextName());
                if (pContext != null) {
                    opContext.chainedTo(pContext);
                }
                return session;
            }

            // Before chaining to the session context, any context of the same name already
            // reachable from it is unchained.
            if (sessionContext != null && opContext != null
                    && opContext.getParent() == null) {
                Context oldContext = sessionContext.getContextNamed(opContext
                        .getName());
                if (oldContext != null) {
                    oldContext.unChain();
                }
                opContext.chainedTo(sessionContext);
            }
            return session;

        } catch (SessionException se) {
            throw se;
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public void endRequest(ModelAndView mv, HttpServletRequest request, long timeUsed) {
        try {
            
            if (openMonitor) {
                accessInfo.endAccess(timeUsed);
            }
            
            // With no model and view or no model, nothing is written back to the session.
            if (mv == null) {
                return;
            }
            Session session = sessionManager
                    .getSession(request, null, false);

            if (mv.getModel() == null) {
                return;
            }
            Context context = (Context) mv.getModel().get(
                    EMPConstance.ATTR_CONTEXT);

            // The context is detached from its parent before being stored, and the servlet request
            // field is removed; a failing removal is ignored.
            if (context != null) {
                context.unChain();
                session.setAttribute(EMPConstance.ATTR_OPCONTEXT,
                        context);
                try {
                    context.removeDataElement(EMPConstance.SERVLET_REQUEST);
                } catch (Exception e) {

                }
            }
        } catch (Exception e) {
            EMPLog
                    .log(
                            EMPConstance.EMP_MVC,
                            EMPLog.ERROR,
                            0,
                            "Failed to end request for request: "
                                    + request.getRequestURI(), e);
        }
    }

    /**
     * The first view added becomes the input view; later views are output views keyed by name, and
     * a repeated name replaces the earlier view.
     */
    public void addView(View view) {
        if (inputView == null) {
            inputView = view;
        } else {
            if (outputViews == null) {
                outputViews = new HashMap();
            }
            outputViews.put(view.getName(), view);
        }
    }

    /**
     * Routes setView through addView, so views set this way follow the same first-is-input rule.
     */
    @Override
    public void setView(View view) {
        addView(view);
    }

    public String getViewIdFieldName() {
        return viewIdFieldName;
    }

    public void setViewIdFieldName(String viewIdFieldName) {
        this.viewIdFieldName = viewIdFieldName;
    }
}
