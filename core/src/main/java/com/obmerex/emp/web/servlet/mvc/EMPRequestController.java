/*
 * Handles one HTTP request for a configured action by checking the session, then either showing an
 * input view or running a flow and choosing a view from its result. A request starts in doRequest,
 * which calls doSessionCheck and, for GET with an input view, returns that view with the session
 * context and an optional duplicate-submit id. Other requests go through executeTheFlow:
 * initSession, doCheckDuplicateSubmit, then executeEMPLogic, which clones the flow context, fills
 * it (doUpdateModel, doPreprocessModelData), executes the flow and commits or rolls back. The
 * session carries state between calls: the duplicate-id map issued on GET and checked on submit,
 * the stored verify pin, and the soft keyboard key order. endRequest must follow each request so
 * the per-request context is terminated.
 */
package com.obmerex.emp.web.servlet.mvc;

import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.flow.EMPFlow;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.session.InvalidSessionException;
import com.obmerex.emp.session.Session;
import com.obmerex.emp.session.SessionException;
import com.obmerex.emp.transaction.EMPTransactionManager;
import com.obmerex.emp.web.dynpassword.DynamicPasswordBean;
import com.obmerex.emp.web.servlet.ModelAndView;
import com.obmerex.emp.web.servlet.view.ExceptionView;
import com.obmerex.emp.web.servlet.view.JSPView;
import com.obmerex.emp.web.servlet.view.View;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Request controller whose behaviour is set through its setters: views, flow invoker, component
 * factory, session checks, verify pin, soft keyboard and duplicate-submit checks.
 */
public class EMPRequestController extends AbstractController implements EMPController {

    /**
     * input view of the command controller
     */
    protected View inputView;

    /**
     * The model update component for the controller, needed
     */
    protected ModelUpdater modelUpdater;

    /**
     * The flow definition
     */
    protected EMPFlowInvoker flowDef;

    /**
     * The multi-views for the controller, can be used to jump out of the flow
     */
    protected Map outputViews = null;

    /**
     * The exception handler related to the controller
     */
    private ExceptionHandler exceptionHandler;

    protected String jspRootPath;

    /**
     * The root path of the resource for this controller
     */
    protected String rootPath;

    /**
     * The EMP Flow Component Factory
     */
    protected EMPFlowComponentFactory empFactory;

    /**
     * Specific a controller label
     */
    private String label;
    
    private String actionName;
    
    private boolean enabled;

    /**
     * Flag to check if the session exists
     */
    private boolean checkSession = true;

    /**
     * The field whose value "1" enables the soft key pin processing
     */
    private String choiceField = null;
    
    /**
     * Passed as the last argument of ModelUpdater.updateModel in doUpdateModel; this class does
     * not read it in any other place.
     */
    private boolean dynamicDataModel = false;
    
    /**
     * Flag to check the secure factor of the biz data input
     */
    private boolean checkVerifyPin = false;

    /**
     * Name of the request parameter compared with the pin stored in the session under
     * ATTR_VERIFY_PIN; it is also the key under which verifyPinMessage is added to the error
     * collection.
     */
    private String verifyPinField;

    /**
     * Text added to the error collection when the verify pin is missing or does not match.
     */
    private String verifyPinMessage = "Please input verify pin";
    
    /**
     * Flag to check the duplicate submit of the biz data input
     */
    private boolean checkDuplicateSubmit = false;
    
    /**
     * Counter shared by every session served by this controller instance, so ids are unique per
     * instance, not per session; it is only changed inside synchronized(this) in
     * doGenerateTheDuplicateId.
     */
    private int duplicateId = 0;
    
    /**
     * flag to determine if we use soft key pin
     */
    private boolean useSoftKeyPin = false;

    /**
     * Name of the parameter or context field holding the soft keyboard input; the translated value
     * is written back to the context under the same name.
     */
    private String softKeyPinField;
    

    /**
     * Installs EMPModelUpdater as the default; setModelUpdater can replace it, and a null updater
     * makes doUpdateModel skip copying request data.
     */
    public EMPRequestController() {
        super();
        this.modelUpdater = new EMPModelUpdater();
    }

    /**
     * Returns the context stored in the session, or null when checkSession is false and there is
     * no session or no manager; when checkSession is true a missing manager or session throws
     * instead.
     */
    protected Context getSessionContext(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	// check required session
        if (checkSession && sessionManager == null) {
            throw new EMPException("Session manager not set for the EMP component factory!"
                    + " please set it in common Service and set aliasName as [EMPSessionManager] parameter in web.xml");
        }

        // Goes through getSession, so a session already cached on the request is reused without
        // asking the manager again.
        Session session = getSession(request, response);
        // Session is required but no session established
        if (session == null && checkSession) {
            throw new SessionException("Session not established or timeout!");
        }
        Context sessionContext = session == null ? null : (Context) session.getAttribute(EMPConstance.ATTR_CONTEXT);
        return sessionContext;
    }

    /**
     * Get the session object from request
     * 
     * @param request
     * @param response
     * @throws EMPException
     * @return Session instance
     */
    protected Session getSession(HttpServletRequest request, HttpServletResponse response) throws EMPException {
        // Looks in the request attribute first and asks the manager only on a miss, always with
        // create=false, so this method never creates a session.
        Session session = null;
        // try to get the session object then
        session = (Session) request.getAttribute(EMPConstance.EMP_SESSION);
        if (session != null) {
            return session;
        }

        if (sessionManager != null) {
            // use the initial session if the session exists
            session = sessionManager.getSession(request, response, false);
            // Caches the manager's answer on the request for later calls; when that answer is null
            // nothing usable is cached and the next call asks the manager again.
            request.setAttribute(EMPConstance.EMP_SESSION, session);
            return session;
        } else {
            return null;
        }

    }

    /**
     * Checks that the session rules hold before any work. If checkSession is set, the manager, the
     * session and the session context are all required. Verify pin and soft keyboard need a
     * manager even when checkSession is off, because they keep their data in the session. Returns
     * null only when there is no manager.
     */
    protected Session doSessionCheck(HttpServletRequest request, HttpServletResponse response) throws Exception {

        if (checkSession && sessionManager == null) {
            throw new EMPException("Session manager not set for the EMP component factory!"
                    + " please set it in common Service and set aliasName as [EMPSessionManager] parameter in web.xml");
        }

        // Reached only when checkSession is false, because the first check already throws when it
        // is true and there is no manager.
        if ((isCheckVerifyPin() || isUseSoftKeyPin()) && sessionManager == null) {
            throw new EMPException("Session manager not set for the EMP component factory!"
                    + " please set it in common Service and set aliasName as [EMPSessionManager] parameter in web.xml，"
                    + "the EMP verifyPin and keyboard use the session to keep server side infos, please set the session manager!");
        }

        if (sessionManager != null) {
            Session session = sessionManager.getSession(request, response, false);
            if (session == null) {
                // A missing session is fatal only when checkSession is set; otherwise one is
                // created only when the pin features need somewhere to keep their server-side
                // values.
                if (checkSession) {
                    throw new SessionException("Session not established or timeout!");
                } else {
                    // create the session if needed
                    if (isCheckVerifyPin() || isUseSoftKeyPin()) {
                        session = sessionManager.getSession(request, response, true);
                    }
                }
            }
            if (session != null) {
                Context sessionContext = (Context) session.getAttribute(EMPConstance.ATTR_CONTEXT);
                // An existing session without a context counts as not established when
                // checkSession is set; with checkSession off, such a session is returned as it is.
                if (sessionContext == null && checkSession) {
                    throw new SessionException("Session not established or timeout!");
                }
            }
            return session;
        }

        return null;
    }

    /**
     * the do request service if a http request comes on
     * 
     * @param request
     * @param response
     * @return ModelAndView
     * @throws Exception
     */
    public ModelAndView doRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Each newAccess here is paired with endAccess in endRequest, which receives the elapsed
        // time.
        if (this.openMonitor) {
            this.accessInfo.newAccess();
        }
        String method = request.getMethod();
        Session session = doSessionCheck(request, response);
        // Stores the checked session, even null, so getSession calls later in this request reuse
        // it.
        request.setAttribute(EMPConstance.EMP_SESSION, session);
        Context sessionContext = null;
        if (session != null) {
            sessionContext = (Context) session.getAttribute(EMPConstance.ATTR_CONTEXT);
        }
        // A GET with an input view only renders the form and does not run the flow; any other
        // method, or a GET with no input view, executes the flow.
        if ("GET".equalsIgnoreCase(method)) {
            if (inputView == null) {
                return executeTheFlow(request, response);
            } else {
                Map model = new HashMap();
                model.put(EMPConstance.ATTR_CONTEXT, sessionContext);
                // The id is issued only when a session exists, because doCheckDuplicateSubmit
                // later looks for it in the same session's map.
                if (checkDuplicateSubmit && session!=null) {
                    Integer dpId = doGenerateTheDuplicateId(session);
                    model.put(EMPConstance.ATTR_DPID, dpId);
                }
                return new ModelAndView(model, inputView);
            }
        } else {
            return executeTheFlow(request, response);
        }

    }

    /**
     * Issues a new id and stores it in the session map under this controller's name, replacing any
     * earlier one. Example: a first GET stores 5 and a second GET stores 6, so submitting the
     * first form with 5 fails the comparison.
     */
    protected Integer doGenerateTheDuplicateId(Session session) {

        Map dpMap = (Map) session.getAttribute(EMPConstance.ATTR_DPID_MAP);
        if (dpMap == null) {
            dpMap = new HashMap();
            session.setAttribute(EMPConstance.ATTR_DPID_MAP, dpMap);
        }
        Integer dpId = null;
        // The lock is needed because concurrent requests on this controller instance increment the
        // same counter.
        synchronized (this) {
            duplicateId++;
            dpId = new Integer(duplicateId);
        }
        dpMap.put(getName(), dpId);
        return dpId;
    }

    /**
     * Consumes the saved id and compares it with the submitted one. No session throws
     * DuplicateSubmitException. A missing map means no GET issued an id, and throws EMPException.
     * Example: saved 7 and submitted "7" passes and removes the entry, so resubmitting "7" finds
     * nothing and throws DuplicateSubmitException.
     */
    protected void doCheckDuplicateSubmit(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Session session = getSession(request, response);
        if (session == null) {
            throw new DuplicateSubmitException("Duplicate submit for action "+ getName());
        }
        Map dpMap = (Map) session.getAttribute(EMPConstance.ATTR_DPID_MAP);
        String msg;
        if (dpMap == null) {
            msg = "Duplicate check not initialize yet in check duplicate submit for action "+ getName();
            throw new EMPException(msg+"!");
        }
        // Removing before any comparison makes the id single-use whether or not the check then
        // passes.
        Integer dpId = (Integer)dpMap.remove(getName());
        
        String subDpId = request.getParameter(EMPConstance.ATTR_DPID);
        // A missing parameter is only logged when an id was saved; the request goes on and only
        // the saved entry is consumed.
        if (subDpId == null) {
        	EMPLog.log(EMPConstance.EMP_MVC, EMPLog.WARNING, 0, "The duplicateId not submited in check duplicate submit for action "+ getName() + "!");
        	msg = "Duplicate submit for action "+ getName();
            if (dpId == null) {
            	throw new DuplicateSubmitException(msg);
            }
        } else {
            if (dpId == null) {
                msg = "Duplicate submit for action "+ getName();
                throw new DuplicateSubmitException(msg);
            } 
            int savValue = dpId.intValue();
            // A non-numeric parameter makes Integer.parseInt throw NumberFormatException instead
            // of a DuplicateSubmitException.
            if (savValue != Integer.parseInt(subDpId)) {
            	msg = "Duplicate submit for action "+ getName()+" the submit duplicate id is not equal to saved one!";
                throw new DuplicateSubmitException(msg);
            }
        }

    }
    
    /**
     * Returns null when there is no handler or the handler has no view for this exception, which
     * leaves the exception for the caller to handle; otherwise the exception is the only model
     * entry.
     */
    public ModelAndView handleException(HttpServletRequest request, HttpServletResponse response, Exception e) {
        if (this.exceptionHandler == null) {
            return null;
        }
        ExceptionView view = this.exceptionHandler.getExceptionView(e);
        if (view == null) {
            return null;
        }
        Map model = new HashMap();
        model.put(EMPConstance.ATTR_EXCEPTION, e);
        return new ModelAndView(model, view);
    }

    /**
     * get the model and view to view the input
     * 
     * @param request
     * @param response
     * @return ModelAndView
     * @throws Exception
     */
    protected ModelAndView getInputModelAndView(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Context sessionContext = getSessionContext(request, response);
        Map model = null;
        if (sessionContext != null) {
            model = new HashMap();
            model.put(EMPConstance.ATTR_CONTEXT, sessionContext);
        }
        return new ModelAndView(model, inputView);
    }

    protected ModelAndView executeTheFlow(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Context sessionContext = null;
        
        // Unlike doSessionCheck, this never creates a session; it only fails when checkSession is
        // set and the manager or session is missing.
        Session session = initSession(request, response);
        if (session != null) {
            sessionContext = (Context) session.getAttribute(EMPConstance.ATTR_CONTEXT);
        }
        
        // The duplicate check runs before the flow, so a rejected resubmit never executes flow
        // logic or opens a transaction.
        if (checkDuplicateSubmit) {
        	doCheckDuplicateSubmit(request, response);
        }

        Map model = new HashMap();
        model.put(EMPConstance.ATTR_CONTEXT, sessionContext);

        // With no flow the view is chosen in this order: "default", "output", the first value of
        // outputViews, then inputView. Example: outputViews holding only "success" resolves to
        // that view. With more than one entry the HashMap order decides which one is first.
        if(flowDef == null) {//no flow to execute, just go to output view
        	View retView = inputView;
            if (outputViews!=null && outputViews.size() > 0 ) {
            	retView = (View)outputViews.get("default");
            	if (retView==null) {
            		retView = (View)outputViews.get("output");
            	}
            	if (retView==null) {
            		retView = (View)(outputViews.values().toArray()[0]);
            	}
            }
            
            if (retView==null) {
            	throw new EMPException("required to execute flow, but no flow defined, and no input/out view defined! "+this.toString());
            }
            
            return new ModelAndView(model, retView);
        }

        // executeEMPLogic does not throw; any failure comes back in result.e together with
        // whatever context was built by then.
        EMPFlowExecuteResult result = executeEMPLogic(sessionContext, request, response);

        // Replaces the session context with the flow's cloned context, which endRequest later
        // terminates; it is null if the failure came before the clone.
        model.put(EMPConstance.ATTR_CONTEXT, result.context);

        View retView = null;
        if (result.e != null) {
            // Input errors show the input view (else propagate); an invalid session is removed before wrapping;
            // every other failure is wrapped in BizLogicException together with the model so the
            // flow context is still available.
            if (result.e instanceof InvalidInputException) {
                if (inputView != null) {
                    handleException(request, response, result.e); // a session controller drops the session it opened
                    return new ModelAndView(model, inputView);
                }
                throw result.e;
            } else if (result.e instanceof InvalidSessionException) {
                sessionManager.removeSession(session);
                throw new BizLogicException(model, result.e);
            } else {
                throw new BizLogicException(model, result.e);
            }
        }

        // The flow invoker turns the flow's result string into a destination name, which is looked
        // up as an output view key.
        String dest = flowDef.getDest(result.context, result.result);
        if (dest == null) {
            throw new EMPException("Dest not found for result of " + result.result + " in execute flow " + flowDef.getFlowId() + "." + flowDef.getOpId());
        }

        View outputView = null;
        if(outputViews!=null) {
        	 outputView = (View) outputViews.get(dest);
        }
        // auto flip the jsp page if defined
        if (outputView == null && dest.endsWith(".jsp")) {
            outputView = new JSPView();
            ((JSPView)outputView).setUrl(dest);
        }
        
        retView = outputView;
        return new ModelAndView(model, retView);
    }

    /**
     * Runs the flow in this order: get the flow from the factory, clone its context, chain it to
     * the session context, fetch the transaction manager, copy request data, preprocess pins, add
     * the request, execute, then commit. Any exception rolls back and is stored in the result
     * instead of being thrown.
     */
    protected EMPFlowExecuteResult executeEMPLogic(Context sessionContext, HttpServletRequest request, HttpServletResponse response) {
        Context context = null;
        EMPFlow flow = null;
        String retValue = null;
        EMPTransactionManager transactionManager = null;

        EMPFlowExecuteResult result = new EMPFlowExecuteResult();
        try {
            EMPLog.log(EMPConstance.EMP_MVC, EMPLog.DEBUG, 0, "begin to execute flow " + flowDef.getFlowId() + " ...");
            if (flowDef == null) {
                throw new EMPException("FlowInvoker not defined for controller " + getName());
            }
            String flowId = flowDef.getFlowId();
            String opId = flowDef.getOpId();
            EMPLog.log(EMPConstance.EMP_MVC, EMPLog.DEBUG, 0, "Get flow " + flowDef.getFlowId() + "  from factory...");
            flow = empFactory.getEMPFlow(flowId);
            result.flow = flow;

            // get a cloned context object for each flow execute
            context = (Context) flow.getContext().clone();
            result.context = context;
            // chain the context together from unique session to local context
            if (sessionContext != null && context.getParentContextName() == null) {
                context.chainedTo(sessionContext);
            } else {
                EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0, "The sessionContext is null , maybe a unvalid session request ...");
            }
            // get the transaction manager service from the context
            transactionManager = (EMPTransactionManager) context.getService(EMPConstance.TRX_SVC_NAME);

            EMPLog.log(EMPConstance.EMP_MVC, EMPLog.DEBUG, 0, "Update the request data ...");
            doUpdateModel(request, context, flow, opId);
            doPreprocessModelData(request, context, flow, opId);
            // The servlet request is added after preprocessing, through addDataField, which
            // overwrites a field that already exists.
            addDataField(context, EMPConstance.SERVLET_REQUEST, request);
            retValue = flow.execute(context, opId);
            // Commit happens only after the flow returns normally; without a transaction manager
            // nothing is committed or rolled back.
            if (transactionManager != null) {
                transactionManager.commit();
            }
            result.result = retValue;
            return result;
        } catch (Exception e) {
            EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0, "Failed to execute flow " + flowDef.getFlowId(), e);
            result.e = e;
            if (transactionManager != null) {
                transactionManager.rollback();
            }
            return result;
        }
    }

    /**
     * Passes the factory's data type definitions and the dynamicDataModel flag to the updater,
     * which copies request data into the cloned context.
     */
    protected void doUpdateModel(HttpServletRequest request, Context context, EMPFlow flow, String opId) throws EMPException {
        if (modelUpdater != null) {
            modelUpdater.updateModel(request, context, flow, opId, empFactory.getDataTypeDefine(), dynamicDataModel);
        }
    }

    /**
     * Runs two independent checks before the flow executes: verify pin comparison, then soft
     * keyboard translation. A failed pin check adds an error message and throws
     * InvalidInputException, which executeTheFlow answers with the input view.
     */
    protected void doPreprocessModelData(HttpServletRequest request, Context context, EMPFlow flow, String opId) throws EMPException {
        if (checkVerifyPin) {
            Session session = getSession(request, null);
            if (session == null) {
                throw new SessionException("Session not established!");
            }

            if (verifyPinField == null) {
                throw new EMPException("verifyPinField not set for controller " + getName() + " but required to check VerfyPin!");
            }

            String pinValue = request.getParameter(verifyPinField);

            if (pinValue == null || pinValue.length() == 0) {
                addErrorMessage(context, verifyPinField, verifyPinMessage);
                throw new InvalidInputException("verify pin not input!");
            }

            String savePinValue = (String) session.getAttribute(EMPConstance.ATTR_VERIFY_PIN);

            // the saved verify pin is valid for one check only
            session.removeAttribute(EMPConstance.ATTR_VERIFY_PIN);

            // pinValue is non-null here, so a missing saved pin simply compares as unequal and is
            // rejected.
            if (!pinValue.equals(savePinValue)) {
                EMPLog.log(EMPConstance.EMP_DYN_PASSWORD, EMPLog.DEBUG, 0, "Invalid verify pin input!");
                addErrorMessage(context, verifyPinField, verifyPinMessage);
                throw new InvalidInputException("verify pin not equal!");
            }
        }
        if (useSoftKeyPin) {
        	// With choiceField set, the parameter is read first, then the context value; only "1"
        	// continues. With no choiceField the translation always runs.
        	if(choiceField!=null) {
        		String value = request.getParameter(choiceField);
        		if(value==null) {
        			value = (String)context.getDataValue(choiceField);
        		}
        		if(!"1".equals(value)) {
        			//not invoked from a soft keyboard, nothing to preprocess
        			return;
        		}
        	}
        	
            Session session = getSession(request, null);
            if (session == null) {
                throw new SessionException("Session not established!");
            }

            if (softKeyPinField == null) {
                throw new EMPException("attribute 'softKeyPinField' not set for controller " + getName() + " but required to change softkeyboard pin!");
            }

            // A request parameter takes precedence over a value already in the context.
            String inputPin = request.getParameter(softKeyPinField);
            if(inputPin == null) {
            	inputPin = (String)context.getDataValue(softKeyPinField);
            }

            int keySerial[] = null;

            if (session != null) {
                // The key order is removed from the session after reading, so each order serves
                // one submission only.
                keySerial = (int[]) session.getAttribute(EMPConstance.ATTR_DYN_PASS_ORDER);

                session.removeAttribute(EMPConstance.ATTR_DYN_PASS_ORDER);
            }

            // With no stored key order the input is written back unchanged; otherwise
            // DynamicPasswordBean.getPassword maps it using the stored order.
            String retPass = inputPin;
            if (keySerial != null) { // translate the soft keyboard input
                retPass = DynamicPasswordBean.getPassword(keySerial, inputPin);
            }
            context.setDataValue(softKeyPinField, retPass);

            EMPLog.log(EMPConstance.EMP_DYN_PASSWORD, EMPLog.DEBUG, 0, "Change input pin!");
        }

    }

    /**
     * Adds the field, or overwrites it when adding fails; a failure of the overwrite is only
     * logged, so this method never throws.
     */
    protected void addDataField(Context context, String dataName, Object value) {
        try {
            context.addDataField(dataName, value);
        } catch (Exception e) {
            // value exists, set the new value
            try {
                context.setDataValue(dataName, value);
            } catch (Exception ee) {
                EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0, "Failed to add data Field of " + dataName + " to context!!", ee);
            }
        }
    }

    /**
     * Finds the error collection in the context or creates and adds it, then adds one field named
     * dataName holding msg; any failure is silently ignored.
     */
    protected void addErrorMessage(Context context, String dataName, String msg) {
        KeyedCollection errorKColl = null;
        try {
            try {
                errorKColl = (KeyedCollection) context.getDataElement(EMPConstance.ERROR_MSG_KCOLL);
            } catch (Exception e) {
                errorKColl = new KeyedCollection(EMPConstance.ERROR_MSG_KCOLL);
                context.addDataElement(errorKColl);
            }
            errorKColl.addDataField(dataName, msg);
        } catch (Exception e) {

        }
    }

    /**
     * Terminates the flow context stored in the model after the view is done, but never the
     * session context itself, which must outlive the request. Errors are logged and not rethrown,
     * so ending a request cannot fail the response.
     */
    public void endRequest(ModelAndView mv, HttpServletRequest request, long timeUsed) {
        try {
            if (this.openMonitor) {
                this.accessInfo.endAccess(timeUsed);
            }
            
            // A null response is passed because getSession only needs it when the request has no
            // cached session and the manager is asked.
            Session session = getSession(request, null);
            Context sessionContext = null;
            if (session != null) {
                sessionContext = (Context) session.getAttribute(EMPConstance.ATTR_CONTEXT);
            }
            Context context = null;
            if (mv != null && mv.getModel() != null) {
                context = (Context) mv.getModel().get(EMPConstance.ATTR_CONTEXT);
            }
            if (context != null && context != sessionContext) {
                context.terminate();
            }
        } catch (Exception e) {
            EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0, "Failed to end request of " + this.toString(), e);
        }
    }

    /**
     * Without a manager this returns null when checkSession is off; with one it asks for an
     * existing session and never creates one.
     */
    protected Session initSession(HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (sessionManager == null) {
            if (checkSession) {
                throw new SessionException("SessionManager not set for session request of: " + this.toString());
            } else {
                return null;
            }
        }
        Session session = sessionManager.getSession(request, response, false);
        if (checkSession && (session == null)) {
            throw new SessionException("Session time out or session not established!");
        }
        return session;
    }

    /**
     * A view whose type or name is "input" becomes the input view; every other view is stored
     * under its name in outputViews, created on first use, and a view with the same name replaces
     * the earlier one.
     */
    public void setView(View view) {
        if ("input".equals(view.getType()) || "input".equals(view.getName())) {
            this.inputView = view;
        } else {
            if (outputViews == null)
                outputViews = new HashMap();
            outputViews.put(view.getName(), view);
        }
    }

    public ModelUpdater getModelUpdater() {
        return modelUpdater;
    }

    public void setModelUpdater(ModelUpdater modelUpdater) {
        this.modelUpdater = modelUpdater;
    }

    /**
     * @param flowDef
     *            The flow definition to set.
     */
    public void setEMPFlowInvoker(EMPFlowInvoker flowDef) {
        this.flowDef = flowDef;
    }

    /**
     * Return the exactly flow instance
     * 
     * @return
     */
    protected EMPFlow getEMPFlow() throws EMPException, Exception {
        if (flowDef == null) {
            throw new EMPException("FlowInvoker not defined for controller " + getName());
        }
        String flowId = flowDef.getFlowId();
        EMPLog.log(EMPConstance.EMP_MVC, EMPLog.DEBUG, 0, "Get flow " + flowDef.getFlowId() + "  from factory...");
        EMPFlow flow = empFactory.getEMPFlow(flowId);
        return flow;
    }

    /**
     * Returns only the input view; output views are available through getOutputViews.
     */
    public View getView() {
        return this.inputView;
    }

    /**
     * @param factory
     *            The empFactory to set.
     */
    public void setEMPFlowComponentFactory(EMPFlowComponentFactory factory) {
        this.empFactory = factory;
    }

    /**
     * @return Returns the empFactory.
     */
    public EMPFlowComponentFactory getEMPFlowComponentFactory() {
        return empFactory;
    }

    /**
     * @param rootPath
     *            The rootPath to set.
     */
    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    /**
     * @return Returns the rootPath.
     */
    public String getRootPath() {
        return rootPath;
    }

    /**
     * Used in error and log messages to identify the controller by name.
     */
    public String toString() {
        return "EMPRequestController for [" + getName() + "]";
    }

    /**
     * @return Returns the checkSession.
     */
    public boolean isCheckSession() {
        return checkSession;
    }

    /**
     * @param checkSession
     *            The checkSession to set.
     */
    public void setCheckSession(boolean checkSession) {
        this.checkSession = checkSession;
    }

    /**
     * @return Returns the checkVerifyPin.
     */
    public boolean isCheckVerifyPin() {
        return checkVerifyPin;
    }

    /**
     * @param checkVerifyPin
     *            The checkVerifyPin to set.
     */
    public void setCheckVerifyPin(boolean checkVerifyPin) {
        this.checkVerifyPin = checkVerifyPin;
    }

    /**
     * @return Returns the softKeyPinField.
     */
    public String getSoftKeyPinField() {
        return softKeyPinField;
    }

    /**
     * @param softKeyPinField
     *            The softKeyPinField to set.
     */
    public void setSoftKeyPinField(String softKeyPinField) {
        this.softKeyPinField = softKeyPinField;
    }

    /**
     * @return Returns the useSoftKeyPin.
     */
    public boolean isUseSoftKeyPin() {
        return useSoftKeyPin;
    }

    /**
     * @param useSoftKeyPin
     *            The useSoftKeyPin to set.
     */
    public void setUseSoftKeyPin(boolean useSoftKeyPin) {
        this.useSoftKeyPin = useSoftKeyPin;
    }

    /**
     * @return Returns the verifyPinField.
     */
    public String getVerifyPinField() {
        return verifyPinField;
    }

    /**
     * @param verifyPinField
     *            The verifyPinField to set.
     */
    public void setVerifyPinField(String verifyPinField) {
        this.verifyPinField = verifyPinField;
    }

    /**
     * @return Returns the exceptionHandler.
     */
    public ExceptionHandler getExceptionHandler() {
        return exceptionHandler;
    }

    /**
     * @param exceptionHandler
     *            The exceptionHandler to set.
     */
    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    public Map getOutputViews() {
        return outputViews;
    }

    public void setOutputViews(Map outputViews) {
        this.outputViews = outputViews;
    }

    /**
     * @return the verifyPinMessage
     */
    public String getVerifyPinMessage() {
        return verifyPinMessage;
    }

    /**
     * @param verifyPinMessage
     *            the verifyPinMessage to set
     */
    public void setVerifyPinMessage(String verifyPinMessage) {
        this.verifyPinMessage = verifyPinMessage;
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * @param label
     *            the label to set
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * @return the actionName
     */
    public String getActionName() {
        return actionName;
    }

    /**
     * @param actionName
     *            the actionName to set
     */
    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    /**
     * @return the enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @param enabled
     *            the enabled to set
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isDynamicDataModel() {
        return dynamicDataModel;
    }

    public void setDynamicDataModel(boolean dynamicDataModel) {
        this.dynamicDataModel = dynamicDataModel;
    }

    public boolean isCheckDuplicateSubmit() {
        return checkDuplicateSubmit;
    }

    public void setCheckDuplicateSubmit(boolean checkDuplicateSubmit) {
        this.checkDuplicateSubmit = checkDuplicateSubmit;
    }

    /**
     * @return the choiceField
     */
    public String getChoiceField() {
        return choiceField;
    }

    /**
     * @param choiceField the choiceField to set
     */
    public void setChoiceField(String choiceField) {
        this.choiceField = choiceField;
    }

    /**
     * @return the jspRootPath
     */
    public String getJspRootPath() {
        return jspRootPath;
    }

    /**
     * @param jspRootPath the jspRootPath to set
     */
    public void setJspRootPath(String jspRootPath) {
        this.jspRootPath = jspRootPath;
    }

}
