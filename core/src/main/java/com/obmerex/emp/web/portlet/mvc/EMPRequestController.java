/*
 * Runs one configured flow in the portlet action phase and passes its outcome to the following
 * render phase through the session. doActionRequest calls executeTheFlow, which looks up the
 * session, can require a posted verify pin to match the one stored in the session, and then calls
 * executeEMPLogic. That method clones the flow's context, chains the clone to the session context,
 * fills it from the request, runs the flow under the transaction manager and stores an
 * EMPFlowExecuteResult under ATTR_EXE_RESULT. doRenderRequest takes that result out of the session
 * once and picks a view from it, and endRequest terminates the per-request context afterwards.
 */
package com.obmerex.emp.web.portlet.mvc;

import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.datatype.InvalidDataException;
import com.obmerex.emp.flow.EMPFlow;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.session.Session;
import com.obmerex.emp.session.SessionException;
import com.obmerex.emp.transaction.EMPTransactionManager;
import com.obmerex.emp.web.dynpassword.DynamicPasswordBean;
import com.obmerex.emp.web.portlet.ModelAndView;
import com.obmerex.emp.web.portlet.view.JSPView;
import com.obmerex.emp.web.portlet.view.View;
import com.obmerex.emp.web.servlet.mvc.EMPController;
import com.obmerex.emp.web.servlet.mvc.EMPFlowExecuteResult;
import com.obmerex.emp.web.servlet.mvc.EMPFlowInvoker;

import java.util.HashMap;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

public class EMPRequestController extends AbstractController implements EMPController {

	/**
	 * Rendered when there is no stored flow result, and also when the flow failed with
	 * InvalidDataException.
	 */
	View view;

	/**
	 * Copies request data into the flow context in doUpdateModel; setting it to null skips that
	 * step.
	 */
	protected ModelUpdater modelUpdater = null;

	/**
	 * When null, the action phase does nothing and the render phase never reads a stored result.
	 */
	protected EMPFlowInvoker flowDef;// Flow Definition
	protected String exceptionDest;
	protected EMPFlowComponentFactory empFactory;

	/**
	 * When true, a missing session or session context raises SessionException; when false, the
	 * render phase falls back to the configured view with no model.
	 */
	private boolean checkSession = true;
	/**
	 * When true, the flow runs only if the request parameter named by verifyPinField equals the
	 * pin stored in the session under ATTR_VERIFY_PIN.
	 */
	private boolean checkVerifyPin = false;
	private String verifyPinField;
	/**
	 * When true, the posted value of softKeyPinField is decoded with the key order held in the
	 * session before the flow runs.
	 */
	private boolean useSoftKeyPin = false;
	private String softKeyPinField;

	/**
	 * Only setJspRootPath assigns this field; setRootPath leaves it unchanged.
	 */
	protected String jspRootPath;

	public EMPRequestController() {
		modelUpdater = new EMPModelUpdater();
	}

	public void doActionRequest(ActionRequest request,
			ActionResponse response)
			throws Exception {
		// With no flow configured nothing is stored, so the render phase shows the plain view.
		if (flowDef == null) {
			return;
		}
		executeTheFlow(request, response);
	}
	
	
	public ModelAndView doRenderRequest(RenderRequest request,RenderResponse response)
	throws Exception {
EMPFlowExecuteResult result = null;
View retView = null;
// Passes false, so the render phase never creates a session.
Session session = this.sessionManager.getSession(request, response,
		false);
if (session != null) {
	// The result is read and then removed, so it is used by one render only; a second render of
	// the same page finds no result and takes the plain-view path below.
	result = (EMPFlowExecuteResult) session
			.getAttribute(EMPConstance.ATTR_EXE_RESULT);
	session.setAttribute(EMPConstance.ATTR_EXE_RESULT, null);
	session.removeAttribute(EMPConstance.ATTR_EXE_RESULT);
	EMPLog.log(EMPConstance.EMP_PORTAL_MVC, EMPLog.INFO, 0,
			"Render in session: " + session);
}
if (result != null && flowDef != null) {
	String dest = null;
	// A failed flow chooses the view by exception type: InvalidDataException keeps the configured
	// view, and any other exception goes to error.jsp.
	if (result.e != null) {
		if (result.e instanceof InvalidDataException) {
			if(this.view!=null){
				// If no view is configured, retView stays null and the ModelAndView carries a null
				// view.
				retView = this.view;
			}
		} else {
			dest = "error.jsp";
			JSPView view = new JSPView();
			view.setUrl(dest);
			retView = view;
		}
	} else {
		// The flow's return value picks the destination JSP. For example, if the flow returned a
		// given value, getDest maps that value together with the context to a URL.
		dest = flowDef.getDest(result.context, result.result);
		JSPView view = new JSPView();
		view.setUrl(dest);
		retView = view;
	}
	Map model = new HashMap();
	model.put(EMPConstance.ATTR_CONTEXT, result.context);
	// The exception is put into the model next to the context so that the chosen view can read
	// both.
	if (result.e != null) { // exception in flow
		model.put(EMPConstance.ATTR_EXCEPTION, result.e);
	}		
	return new ModelAndView(model, retView);
	
}
// Reached only when no result was consumed, either because none was stored or because flowDef is
// null.
if (session == null) {
	if (checkSession) {
		throw new SessionException(
				"Session not established or timeout!");
	} else {
		
		return new ModelAndView(null, this.view);
		
	}
}
Context sessionContext = (Context) session
		.getAttribute(EMPConstance.ATTR_CONTEXT);
if (sessionContext == null) {
	if (checkSession) {
		throw new SessionException(
				"Session not established or timeout!");
	} else {
		
		return new ModelAndView(null, this.view);
	}
}
// Normal render with no pending result: the configured view sees the session-level context.
Map model = new HashMap();
model.put(EMPConstance.ATTR_CONTEXT, sessionContext);
return new ModelAndView(model, this.view);

}
	
	protected void executeTheFlow(ActionRequest request,
			ActionResponse response) throws Exception {
		Context sessionContext = null;
		// initSession does not create a session here, and it returns null on failure instead of
		// throwing.
		Session session = this.initSession(request, response);

		if (this.checkSession) {
			if (session == null) {
				throw new SessionException("Session time out or session not established!");
			}
		}

		if (session != null) {
			sessionContext = (Context) session
					.getAttribute(EMPConstance.ATTR_CONTEXT);
		}

		// Only the session context is put into this model, and the model is not returned.
		if (this.checkVerifyPin) {
			Map model = new HashMap();
			model.put(EMPConstance.ATTR_CONTEXT, sessionContext);

			if (this.verifyPinField == null) {
				throw new EMPException(
						"verifyPinField not set for controller "
								+ this.getName()
								+ " but required to checkVerfyPin!");
			}

			String pinValue = request.getParameter(this.verifyPinField);

			// An empty or missing pin ends the action without running the flow or storing a
			// result, so the render phase shows the plain view.
			if (pinValue == null || pinValue.length() == 0) {
				return;
			} else {
				if (session == null) {
					throw new SessionException("Session not established!");
				}
				String savePinValue = (String) session
						.getAttribute(EMPConstance.ATTR_VERIFY_PIN);
				// A mismatch is logged and handled the same way as a missing pin: the flow does
				// not run.
				if (!pinValue.equals(savePinValue)) {
					EMPLog
							.log(EMPConstance.EMP_DYN_PASSWORD, EMPLog.INFO,
									0, "Invalid verify pin input!");
					return;
				}
			}
		}

		// sessionContext can be null here when checkSession is false and no session exists.
		EMPFlowExecuteResult result = this.executeEMPLogic(sessionContext,
				request, response);
		// Without a session the result cannot reach the render phase and is dropped.
		if (session != null) {
			session.setAttribute(EMPConstance.ATTR_EXE_RESULT, result);
		}
		return;

	}

	/**
	 * Called after rendering. It terminates the per-request cloned context so that it does not
	 * outlive the request, and any error is logged instead of thrown.
	 */
	public void endRequest(ModelAndView mv, RenderRequest request) {
		try {
			if (mv == null) {
				return;
			}

			Session session = sessionManager.getSession(request, null, false);
			if (session == null) {
				return;
			}

			Context sessionContext = (Context) session
					.getAttribute(EMPConstance.ATTR_CONTEXT);

			if (mv.getModel() == null) {
				return;
			}

			Context context = (Context) mv.getModel().get(
					EMPConstance.ATTR_CONTEXT);
			// Compares by identity: the session context must survive across requests, so only a
			// different context object is terminated.
			if (context != null && context != sessionContext) {
				context.terminate();
			}
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0,
					"Failed to end request!", e);
		}

	}

	/**
	 * Subclasses override this to create or prepare the session. Here a lookup failure is logged
	 * and returns null.
	 */
	protected Session initSession(PortletRequest request,
			PortletResponse response) {
		try {
			Session session = this.sessionManager.getSession(
					request, response, false);
			return session;
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0,
					"Failed to initialize session for request of ", e);
			return null;
		}
	}

	public void setView(View view) {
		this.view = view;
	}

	public ModelUpdater getModelUpdater() {
		return modelUpdater;
	}

	public void setModelUpdater(ModelUpdater modelUpdater) {
		this.modelUpdater = modelUpdater;
	}

	public void setEMPFlowInvoker(EMPFlowInvoker flowDef) {
		this.flowDef = flowDef;
	}

	/**
	 * Never throws. Every failure, including a missing flow, is stored in result.e and the
	 * transaction is rolled back, so the render phase sees the error through the stored result.
	 */
	protected EMPFlowExecuteResult executeEMPLogic(Context sessionContext,
			ActionRequest request,
			ActionResponse response) {
		EMPFlowExecuteResult result = new EMPFlowExecuteResult();
		EMPTransactionManager transactionManager = null;
		try {
			EMPLog.log(EMPConstance.EMP_MVC, EMPLog.DEBUG, 0,
					"begin to execute flow " + this.flowDef.getFlowId()
							+ " ...");
			if (flowDef == null) {
				throw new EMPException("FlowInvoker not defined for controller "
						+ this.getName());
			}
			String flowId = flowDef.getFlowId();
			String opId = flowDef.getOpId();

			/**
			 * 直接调用EMPFlow
			 */
			EMPLog.log(EMPConstance.EMP_MVC, EMPLog.DEBUG, 0,
					"Get flow " + this.flowDef.getFlowId() + "  from factory...");
			EMPFlow flow = empFactory.getEMPFlow(flowId);
			result.flow = flow;

			// work on a clone of the flow's context for this request
			Context context = (Context) flow.getContext().clone();

			// The context is recorded before execution so that the render phase and endRequest can
			// reach it even when the flow fails.
			result.context = context;

			if (sessionContext != null) {
				// The clone is chained to the session context only if it has no parent context
				// name of its own, which lets the flow see session-level data.
				if (context.getParentContextName() == null) {
					context.chainedTo(sessionContext);
				}
			}

			// Get a transaction manager for this request
			transactionManager = (EMPTransactionManager) context
					.getService(EMPConstance.TRX_SVC_NAME);

			EMPLog.log(EMPConstance.EMP_MVC, EMPLog.DEBUG, 0,
					"Update the request data ...");
			// The order matters: the request data is copied first, then the soft-key preprocessing
			// overwrites the raw pin field, and only then does the flow run.
			this.doUpdateModel(request, context, flow, opId);
			// PreProcess model value
			this.doPreprocessModelData(request, context, flow, opId);

			String retValue = flow.execute(context, opId);

			// commit transaction ...
			if (transactionManager != null) {
				// The commit happens only after execute returns normally; an exception from the
				// commit itself reaches the catch block and triggers a rollback.
				transactionManager.commit();
			}

			result.result = retValue;

		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0,
					"Failed to execute flow " +
					flowDef.getFlowId(), e);
			// result.result stays null on failure, so the render phase uses result.e instead.
			result.e = e;
			if (transactionManager != null) { // rollback the transaction
				transactionManager.rollback();
			}
		}
		return result;
	}

	/**
	 * Update model based on the action request
	 * 
	 * @param request
	 * @param context
	 * @throws EMPException
	 */
	protected void doUpdateModel(ActionRequest request,
			Context context, EMPFlow flow,
			String opId) throws EMPException {
		// Passes the factory's data type definitions along with the flow and operation id.
		if (modelUpdater != null) {
			modelUpdater.updateModel(request, context, flow, opId, empFactory.getDataTypeDefine());
		}
	}

	protected void doPreprocessModelData(ActionRequest request,
			Context context, EMPFlow flow,
			String opId) throws EMPException {
		if (this.useSoftKeyPin) {
			if (this.softKeyPinField == null) {
				throw new EMPException(
						"attribute 'softKeyPinField' not set for controller "
								+ this.getName()
								+ " but required to change softkeyboard pin!");
			}
			// The session is looked up without being created and must hold the int array key order
			// under ATTR_DYN_PASS_ORDER.
			String inputPin = request.getParameter(this.softKeyPinField);
			Session session = this.getSessionManager().getSession(request, null,
					false);
			int[] keySerial = (int[]) session
					.getAttribute(EMPConstance.ATTR_DYN_PASS_ORDER);
			String targetPassword = DynamicPasswordBean.getPassword(keySerial,
					inputPin);
			// Overwrites the posted field in the context with the decoded password, so the flow
			// never sees the raw soft-keyboard input.
			context.setDataValue(this.softKeyPinField, targetPassword);
			EMPLog.log(EMPConstance.EMP_DYN_PASSWORD, EMPLog.INFO, 0,
					"Change input pin for field [" + this.softKeyPinField
							+ "]!");
		}
	}

	/**
	 * Throws when no FlowInvoker is set. The wizard subclass uses this method to fetch its flow.
	 */
	protected EMPFlow getEMPFlow() throws EMPException, Exception {
		if (flowDef == null) {
			throw new EMPException("FlowInvoker not defined for controller "
					+ this.getName());
		}
		String flowId = flowDef.getFlowId();
		EMPLog.log(EMPConstance.EMP_MVC, EMPLog.DEBUG, 0,
				"Get flow " + this.flowDef.getFlowId() + "  from factory...");
		EMPFlow flow = empFactory.getEMPFlow(flowId);
		return flow;
	}

	public View getView() {
		return view;
	}

	public void setEMPFlowComponentFactory(
			EMPFlowComponentFactory factory) {
		this.empFactory = factory;
	}

	public EMPFlowComponentFactory getEMPFlowComponentFactory() {
		return this.empFactory;
	}

	/**
	 * Has no effect on any field.
	 */
	public void setRootPath(String value) {
	}

	public String toString() {
		return "EMPRequestController for [" + this.getName() + "]";
	}

	public boolean isCheckSession() {
		return checkSession;
	}

	public void setCheckSession(boolean checkSession) {
		this.checkSession = checkSession;
	}

	public boolean isCheckVerifyPin() {
		return checkVerifyPin;
	}

	public void setCheckVerifyPin(boolean checkVerifyPin) {
		this.checkVerifyPin = checkVerifyPin;
	}

	public String getSoftKeyPinField() {
		return softKeyPinField;
	}

	public void setSoftKeyPinField(String softKeyPinField) {
		this.softKeyPinField = softKeyPinField;
	}

	public boolean isUseSoftKeyPin() {
		return useSoftKeyPin;
	}

	public void setUseSoftKeyPin(boolean useSoftKeyPin) {
		this.useSoftKeyPin = useSoftKeyPin;
	}

	public String getVerifyPinField() {
		return verifyPinField;
	}

	public void setVerifyPinField(String verifyPinField) {
		this.verifyPinField = verifyPinField;
	}

	public String getJspRootPath() {
		return jspRootPath;
	}

	public void setJspRootPath(String jspRootPath) {
		this.jspRootPath = jspRootPath;
	}
	
	

}
