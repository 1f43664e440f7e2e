/*
 * Drives a multi-step UI wizard whose steps are UIAction objects, with the working data in an
 * operation context held in the session under ATTR_OPCONTEXT and chained to the session context. A
 * request with no command starts the wizard at the first action. Any other request resumes the
 * session, updates the model, finds the current action and picks a target by "last", "next",
 * "submit" or an action name. executeTheUIAction renders the target if it has a view; otherwise it
 * runs the flow operation through executeEMPLogic and follows the resulting transition, recursing
 * until it reaches a view. endRequest then either ends the operation context or unchains it.
 * setActions must run before any request so that both actions and actionMap exist.
 */
package com.obmerex.emp.web.servlet.mvc;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.flow.EMPFlow;
import com.obmerex.emp.flow.Transition;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.session.Session;
import com.obmerex.emp.session.SessionException;
import com.obmerex.emp.transaction.EMPTransactionManager;
import com.obmerex.emp.web.servlet.ModelAndView;
import com.obmerex.emp.web.servlet.view.View;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EMPUserInterfaceFlowController extends EMPRequestController {
	/**
	 * Names both the context field and the request parameter "_curId" that record which view
	 * action was shown last; the parameter takes precedence when present.
	 */
	public static String CUR_ACTIONID = "_curId";

	/**
	 * Rebuilt by setActions from actions and keyed by action name; with duplicate names, the later
	 * action wins.
	 */
	private Map actionMap = null;

	/**
	 * Ordered steps: index 0 is the entry action, and both "last" and a "next" with no transitions
	 * move by position in this list.
	 */
	private List actions = null;

	/**
	 * Per-view model updaters keyed by view id; views with no entry fall back to the inherited
	 * modelUpdater.
	 */
	private Map modelUpdators = new HashMap();

	/**
	 * Views keyed by the ids that UIAction.getViewId returns.
	 */
	private Map views = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obmerex.emp.web.servlet.mvc.EMPRequestController#doRequest(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	public ModelAndView doRequest(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		if (openMonitor) {
			accessInfo.newAccess();
		}
		/* start request */
		String command = request.getParameter("_cmd");
		// "_cmd" is preferred; "command" is read only when "_cmd" is absent.
		if (command == null)
			command = request.getParameter("command");
		// Both parameters are absent here, so initSession, which reads only "command", never
		// reuses an existing operation context and always clones a fresh one for the first action.
		if (command == null) {
			/* new request */
			Session session = initSession(request, response);
			Context context = (Context) session
					.getAttribute(EMPConstance.ATTR_OPCONTEXT);
			// Exposes the servlet request to flow steps through the context; endRequest removes it
			// again.
			addDataField(context, EMPConstance.SERVLET_REQUEST, request);
			UIAction action = (UIAction) actions.get(0);
			ModelAndView ret = executeTheUIAction(request, response, action,
					null, context);
			return ret;
		}

		/* first check if need new request */
		Session session = resumeSession(request);

		/*
		 * 如果除去ID操作数据丢失，则直接做为新请求处理
		 */
		Context context = (Context) session
				.getAttribute(EMPConstance.ATTR_OPCONTEXT);
		// The operation context can be gone, for example after a final action removed it, so the
		// request is handled as a new one from the first action.
		if (context == null) {
			initSession(request, response);
			context = (Context) session.getAttribute(EMPConstance.ATTR_OPCONTEXT);
			addDataField(context, EMPConstance.SERVLET_REQUEST, request);
			UIAction action = (UIAction) actions.get(0);
			return executeTheUIAction(request, response, action, null, context);
		}

		addDataField(context, EMPConstance.SERVLET_REQUEST, request);
		String curActionId = request.getParameter("_curId");
		if (curActionId == null)
			curActionId = (String) context.getDataValue(CUR_ACTIONID);
		if (curActionId == null)
			throw new EMPException(
					"invalid state for UserInterfaceFlowController: "
							+ getName());
		// An id that does not match any action is rejected, so only configured action names can be
		// current.
		UIAction curAction = (UIAction) actionMap.get(curActionId);
		if (curAction == null)
			throw new EMPException("invalid state for UserInterfaceFlowController: "
					+ getName() + " the cur action of " + curActionId + " not found!");

		/*
		 * 更新Model
		 */
		UIAction dstAction = null;
		String opId = null;
		try {
			String viewId = curAction.getViewId();
			// The updater is chosen by the current action's view, meaning the form the user
			// submitted from.
			ModelUpdater modelUpdater = (ModelUpdater) modelUpdators
					.get(viewId);
			if (modelUpdater != null) {
				modelUpdater.updateModel(request, context,empFactory.getDataTypeDefine(),
						isDynamicDataModel());
			} else {
				this.modelUpdater.updateModel(request, context,empFactory.getDataTypeDefine(), isDynamicDataModel());
			}
		} catch (InvalidInputException de) {
			// Re-executes the current action as its own origin; for a view action this redisplays
			// the same view with the context it had.
			return executeTheUIAction(request, response, curAction, curAction,
					context);
		}
		/*
		 * 获取下一目标ACTION,如果为command直接设定目标，如果不是命令，开始走transition
		 */
		if ("last".equals(command)) {
			/* get the previous action */
			int idx = actions.indexOf(curAction);
			while (true) {
				idx--;
				if (idx < 0) {
					throw new EMPException(
							"invalid state for UserInterfaceFlowController: "
									+ getName()
									+ " the cur action of "
									+ curActionId
									+ " was the first one but get last command!");
				}
				dstAction = (UIAction) actions.get(idx);
				if (dstAction.getViewId() != null)
					break;
			}
		} else if ("next".equals(command) || "submit".equals(command)) { // 判断为下面的情况
			/* get the transition */
			List trs = curAction.getTransitions();
			// With no transitions, "next" or "submit" goes to the following action in list order,
			// and the last action has no successor and throws.
			if (trs == null || trs.size() == 0) { // 如果没有定义step中的transition
				// 则跳转转到下一个步骤
				int idx = actions.indexOf(curAction);
				idx++;
				if (idx >= actions.size()) {
					throw new EMPException(
							"invalid state for UserInterfaceFlowController: "
									+ getName()
									+ " the cur action of "
									+ curActionId
									+ " was the last one but get next command!");
				}
				dstAction = (UIAction) actions.get(idx);
				opId = dstAction.getOpId();
			} else { // 处理从transition得来的跳转方向
				String dstActionId = null;
				// Transitions are tried in order and the first non-null destination wins, so order
				// in the list sets priority.
				for (int i = 0; i < trs.size(); i++) {
					Transition transition = (Transition) trs.get(i);
					dstActionId = transition.getDest(context, "");
					if (dstActionId != null)
						break;
				}
				if (dstActionId == null)
					throw new EMPException(
							"invalid state for UserInterfaceFlowController: "
									+ getName()
									+ " the cur action of "
									+ curActionId
									+ " can't transition to target dest!");

				dstAction = (UIAction) actionMap.get(dstActionId);
				if (dstAction == null)
					throw new EMPException(
							"invalid state for UserInterfaceFlowController: "
									+ getName()
									+ " the target action of "
									+ dstActionId
									+ " not found when do the action: "
									+ curActionId + "'s transition!");

			}
		} else {
			/* a specific action */

			dstAction = (UIAction) actionMap.get(command);
			if (dstAction == null)
				throw new EMPException(
						"invalid state for UserInterfaceFlowController: "
								+ getName() + " the target action of "
								+ command + " not found!");
		}
		// curAction is passed on so that the duplicate-submit check applies to the action the user
		// submitted from.
		return executeTheUIAction(request, response, dstAction, curAction,
				context);
	}

	/*
	 * submit the request process to an flow action. tow types ui action,
	 * view+transition, and flowinvoker.
	 */
	private ModelAndView executeTheUIAction(HttpServletRequest request,
			HttpServletResponse response, UIAction action, UIAction curAction,
			Context context) throws Exception {
		/* to view? */
		Session session = super.getSession(request, response);
		// A view action is recorded as current in the context, so a later request without "_curId"
		// can still find it.
		if (action.getViewId() != null) {
			try{
				addDataField(context, CUR_ACTIONID, action.getName());
			}catch(Exception e)
			{
				// If adding the field fails, the value is written to the field through
				// setDataValue instead.
				context.setDataValue(CUR_ACTIONID, action.getName());
			}
			Map model = new HashMap();
			model.put(EMPConstance.ATTR_CONTEXT, context);
			model.put(EMPConstance.ATTR_FINAL_FLAG, String
					.valueOf(action.isFinalAction()));
			View view = (View) views.get(action.getViewId());
			if (view == null)
				throw new EMPException(
						"View named " + action.getViewId()
								+ " not found! in UI Flow action of "
								+ action.getName());
			// generate the duplicate submit id
			if(action.isCheckDuplicateSubmit()&&session!=null)
			{
		    	Integer dpId = doGenerateTheDuplicateId(session);
		    	model.put(EMPConstance.ATTR_DPID,dpId);
			}
			return new ModelAndView(model, view);
		}
		Context sessionContext = getSessionContext(request, response);
		// The check uses the action submitted from, not the action about to run.
		if (curAction != null && curAction.isCheckDuplicateSubmit())
		{
			super.doCheckDuplicateSubmit(request,response);
		}

		/* to a flow invoker? */
		String opId = action.getOpId();
		//不论opid是否为null,一律执行FLOWINVOKER
		/* const a flowinvoker from action */
		EMPFlowInvoker flowDef = new EMPFlowInvoker();
		// Each call builds its own invoker from the controller's flow id plus this action's op id
		// and transitions; it runs even when the op id is null.
		flowDef.setFlowId(this.flowDef.getFlowId());
		flowDef.setOpId(opId);
		flowDef.setTransitions(action.getTransitions());
		EMPFlowExecuteResult result = executeEMPLogic(sessionContext, request,
				response, flowDef);
		/* get the trans dest */
		String dest = null;
		// On failure the exception itself is matched against the transitions, so an error can
		// route to a dedicated action.
		if (result.e != null) // 异常情况下做为返回值进行处理
			dest = flowDef.getDest(context, result.e);
		else
			dest = flowDef.getDest(context, result.result);
		// dest 为null的服务分为服务返回null值，以及没有找到匹配的transition的bug性质的情况
		if (dest == null && result.e != null) // 执行出错，并且没有找到异常情况下的跳转路径，则抛出当前异常
			throw result.e;
		if (dest == null)
			throw new EMPException(
					"invalid transition dest not found for action " + action
							+ " when do transition!");
		UIAction dstAction = (UIAction) actionMap.get(dest);
		if (dstAction == null)
			throw new EMPException("invalid transition dest [" + dest
					+ "] not found for action " + action
					+ " when do transition!");
		// The same curAction is kept, so a chain of operation-only actions runs one after another
		// until one with a view renders.
		return executeTheUIAction(request, response, dstAction, curAction,
				context);
	}

	protected EMPFlowExecuteResult executeEMPLogic(Context sessionContext,
			HttpServletRequest request, HttpServletResponse response,
			EMPFlowInvoker flowDef) {
		// Never throws: any failure, including a failed commit, is stored in result.e and the
		// transaction is rolled back; a commit happens only after the flow returns normally.
		EMPFlowExecuteResult result = new EMPFlowExecuteResult();

		EMPTransactionManager transactionManager = null;
		try {

			EMPLog.log(EMPConstance.EMP_MVC, EMPLog.DEBUG, 0, "begin to execute flow " + flowDef.getFlowId() + " ...");

			if (flowDef == null)
				throw new EMPException("FlowInvoker not defined for controller " + getName());

			String flowId = flowDef.getFlowId();
			String opId = flowDef.getOpId();

			EMPLog.log(EMPConstance.EMP_MVC, EMPLog.DEBUG, 0, "Get flow " + flowDef.getFlowId() + "  from factory...");
			EMPFlow flow = empFactory.getEMPFlow(flowId);
			result.flow = flow;

			Session session = this.getSessionManager().getSession(request, response, false);

			// The operation context comes from the existing session, not from the invoker.
			Context context = (Context) session.getAttribute(EMPConstance.ATTR_OPCONTEXT);

			result.context = context;

			// make the session stack for EMPFactory

			if (sessionContext != null && context.getParentContextName() == null)
				context.chainedTo(sessionContext);
			else
				EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0, "The sessionContext is null , maybe a unvalid session request ...");

			// The transaction manager comes from the context's services; when there is none, the
			// flow runs with no commit or rollback.
			transactionManager = (EMPTransactionManager) context.getService(EMPConstance.TRX_SVC_NAME);

			// update model data
			EMPLog.log(EMPConstance.EMP_MVC, EMPLog.DEBUG, 0, "Update the request data ...");
			// doUpdateModel is empty in this class; doRequest has already applied the model
			// updater before this point.
			doUpdateModel(request, context, flow, opId);
			// pre process the model data
			doPreprocessModelData(request, context, flow, opId);

			// execute flow
			String retValue = flow.execute(context, opId);

			// commit the flow
			if (transactionManager != null)
				transactionManager.commit();

			result.result = retValue;
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0, "Failed to execute flow " + flowDef.getFlowId(), e);
			// update error status to transaction manager , to prevent commit
			// failure
			result.e = e;
			if (transactionManager != null)
				transactionManager.rollback();
		}

		return result;
	}

	public void endRequest(ModelAndView mv,
			HttpServletRequest request, long timeUsed) {
		// Runs after the view is chosen: it ends monitoring, then settles the operation context
		// for the next request.
		try {
			if (openMonitor) {
				accessInfo.endAccess(timeUsed);
			}
			// Without a view, session or model there is nothing to settle.
			if (mv == null)
				return;
			Session session = sessionManager.getSession(request, null, false);
			if (session == null)
				return;
			Context sessionContext = (Context) session
					.getAttribute(EMPConstance.ATTR_CONTEXT);
			if (mv.getModel() == null)
				return;
			Context context = (Context) session
					.getAttribute(EMPConstance.ATTR_OPCONTEXT);
			String retValue = (String) request
					.getAttribute(EMPConstance.ATTR_FINAL_FLAG);
			// With the final flag at "true", the operation context is terminated and removed, so
			// the next command request finds none and restarts at the first action.
			if (retValue != null && retValue.equals("true")) {
				/*****************************************************************
				 * context being the opcontext for this action, chained to the
				 * sessioncontext, and having the identical name of the name
				 * defined in the flowInvoker! remove from session attribute to
				 * complete.
				 */
				if (context != null)
					context.terminate();
				session.removeAttribute(EMPConstance.ATTR_OPCONTEXT);
			} else {
				// Otherwise the context is only unchained, and resumeSession chains it again on
				// the next request.
				if (context != null)
					context.unChain();
			}
			// remove tmp data from context
			try {
				// Drops the request reference from the session-held context; any failure here is
				// ignored.
				context.removeDataElement(EMPConstance.SERVLET_REQUEST);
			} catch (Exception e) {
			}
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0,
					"Failed to end request for request: "
							+ request.getRequestURI(), e);
		}
	}

	/**
	 * Gets or creates the session, except that with checkSession set a missing session throws
	 * SessionException. The stored operation context is reused only when a "command" parameter is
	 * present and its name equals the flow's context name; otherwise the flow's context is cloned
	 * and stored.
	 */
	protected Session initSession(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		Session session = null;
		Context sessionContext = null;
		Context opContext = null;
		try {
			session = sessionManager.getSession(request, response, false);
			if (session == null) {
				if (isCheckSession()) {
					throw new SessionException();
				} else
					session = sessionManager.getSession(request, response,
							true);
			}
			sessionContext = (Context) session.getAttribute(EMPConstance.ATTR_CONTEXT);
			String command = request.getParameter("command");
			if (command != null)
				opContext = (Context) session.getAttribute(EMPConstance.ATTR_OPCONTEXT);
			EMPFlow flow = getEMPFlow();
			String ctxName = flow.getContextName();

			if (opContext == null || !opContext.getName().equals(ctxName)) {
				EMPLog.log(EMPConstance.EMP_MVC, EMPLog.INFO, 0,
						"Initialize new wizard request for " + getName());
				// Each new wizard run works on a clone, so the flow's own context stays
				// unmodified.
				opContext = (Context) flow.getContext().clone();
				session.setAttribute(EMPConstance.ATTR_OPCONTEXT, opContext);
			}
			// make the session stack for EMPFactory
			if (sessionContext != null && opContext.getParent() == null && opContext != null)
				opContext.chainedTo(sessionContext);

			return session;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * initiate a session. if session has been terminated, then get a new
	 * session.
	 * 
	 * @param request
	 * @return session
	 * @throws Exception
	 */
	protected Session resumeSession(HttpServletRequest request) throws Exception {
		// Needs an existing session, so a missing one throws SessionException. With no operation
		// context the session is returned as is and the caller starts over.
		Session session = null;
		Context sessionContext = null;
		Context opContext = null;
		try {
			session = sessionManager.getSession(request, null, false);
			if (session == null) {
				throw new SessionException();
			}
			sessionContext = (Context) session.getAttribute(EMPConstance.ATTR_CONTEXT);
			opContext = (Context) session.getAttribute(EMPConstance.ATTR_OPCONTEXT);
			if (opContext == null)
				return session;
			// An unchained context that still knows its parent's name is chained to the factory
			// context of that name, and if none is found it stays unchained.
			if (opContext.getParent() == null && opContext.getParentContextName() != null) {
				// restore session without session Context
				Context pContext = empFactory
						.getContextNamed(opContext.getParentContextName());
				if (pContext != null)
					opContext.chainedTo(pContext);
				return session; // may be invalid request ??

			}
			// make the session stack for EMPFactory
			if (sessionContext != null && opContext != null
					&& opContext.getParent() == null) {
				// A same-named context still chained under the session context is detached first,
				// so only the current one hangs under it.
				Context oldContext = sessionContext.getContextNamed(opContext
						.getName());
				if (oldContext != null)
					oldContext.unChain();
				opContext.chainedTo(sessionContext);
			}

			return session;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Hook called by executeEMPLogic before preprocessing; it does nothing in this class.
	 */
	protected void doUpdateModel(HttpServletRequest request, Context context,
			EMPFlow flow, String opId) {
	}

	public Map getModelUpdators() {
		return modelUpdators;
	}

	public void setModelUpdators(Map modelUpdators) {
		this.modelUpdators = modelUpdators;
	}

	public List getActions() {
		return actions;
	}

	public void setActions(List actions) {
		this.actions = actions;
		// Rebuilding the map here keeps actionMap consistent with the list that was just set.
		actionMap = new HashMap();
		for (int i = 0; i < actions.size(); i++) {
			UIAction action = (UIAction) actions.get(i);
			actionMap.put(action.getName(), action);
		}
	}

	public Map getViews() {
		return views;
	}

	public void setViews(Map views) {
		this.views = views;
	}

}
