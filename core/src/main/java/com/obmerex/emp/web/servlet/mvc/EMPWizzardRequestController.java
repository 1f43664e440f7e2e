/*
 * Pages are kept in an index-ordered array and output views in the parent's map, since setView
 * sorts each configured view into one or the other. doRequest first resumes the session and chains
 * the operation context to the session context. It then binds the posted data with the current
 * page's updater and picks the page or output view from the command. endRequest runs after
 * rendering. When the flow result equals endValue it terminates and drops the operation context;
 * otherwise it unchains the context and removes the stored request, so the next doRequest must
 * chain it again.
 */
package com.obmerex.emp.web.servlet.mvc;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.flow.EMPFlow;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.session.Session;
import com.obmerex.emp.web.servlet.ModelAndView;
import com.obmerex.emp.web.servlet.view.JSPView;
import com.obmerex.emp.web.servlet.view.JSPWizzardView;
import com.obmerex.emp.web.servlet.view.View;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Wizard over pages by index (servlet twin of the portlet EMPWizzardRequestController). The
 * operation context stays in the session between the pages; a request posts "pageIndex" (the
 * page shown) and "command": next, last or submit (runs the flow, its dest picks the view).
 */
public class EMPWizzardRequestController extends EMPRequestController {

	/**
	 * Starts with room for 10 pages; addJSPWizzardView grows it when a page index does not fit.
	 */
	protected Object[] views = new Object[10];
	/**
	 * Counts the pages added, and doRequest accepts indexes 0 to viewSize - 1, treating viewSize -
	 * 1 as the last page.
	 */
	private int viewSize = 0;
	protected Map viewMap = new HashMap(); // view's full name : view
	protected Map modelUpdators = new HashMap(); // view name : model updator
	/**
	 * Flow result that ends the wizard in endRequest; while it is null, no result matches and the
	 * context stays in the session.
	 */
	private String endValue;
	protected String viewIdFieldName = "viewId";

	/**
	 * Example with three pages: pageIndex "1" and command "next" pass the bound check (1 < 3),
	 * bind the data and return views[2]; "last" would return views[0].
	 */
	public ModelAndView doRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (openMonitor) {
			accessInfo.newAccess();
		}
		doSessionCheck(request, response);
		Session session = this.resumeSession(request);
		// With no session the context is null, so the request falls into the first-page branch.
		Context context = session == null ? null : (Context) session.getAttribute(EMPConstance.ATTR_OPCONTEXT);
		String pageIdx = request.getParameter("pageIndex");

		// entering the wizard: the first page
		if (context == null || pageIdx == null) {
			// initSession creates the session if needed and reuses the operation context only when
			// it belongs to this flow, so a stale pageIndex never reaches a foreign context.
			session = this.initSession(request, response);
			HashMap model = new HashMap();
			model.put(EMPConstance.ATTR_CONTEXT, session.getAttribute(EMPConstance.ATTR_OPCONTEXT));
			return new ModelAndView(model, views[0]);
		}

		HashMap model = new HashMap();
		model.put(EMPConstance.ATTR_CONTEXT, context);
		String command = request.getParameter("command");

		// A non-numeric pageIndex makes parseInt throw NumberFormatException.
		int idx = Integer.parseInt(pageIdx);
		if (idx >= this.viewSize) {
			throw new EMPException("Invalid pageIndex [" + pageIdx
					+ "]parameter was post when execute the wizard controller [" + this.getName() + "]");
		}
		View curView = (View) this.views[idx];

		// update model according to current view
		ModelUpdater updater = (ModelUpdater) this.modelUpdators.get(curView.getName());
		if (updater == null) {
			updater = this.modelUpdater;
		}
		try {
			updater.updateModel(request, context, empFactory.getDataTypeDefine());
		} catch (InvalidInputException e) {
			// Invalid input redisplays the same page without acting on the command, so the user
			// stays on the page that failed.
			return new ModelAndView(model, curView);
		}

		if ("next".equals(command)) {
			// "next" on the last page has no following view and is rejected.
			if (idx == (this.viewSize - 1)) {
				throw new EMPException("Invalid pageIndex [" + pageIdx
						+ "]parameter was post when execute the wizard controller [" + this.getName() + "]");
			}
			return new ModelAndView(model, this.views[idx + 1]);
		} else if ("last".equals(command)) {
			// "last" on the first page has no previous view and is rejected.
			if (idx == 0) {
				throw new EMPException("Invalid pageIndex [" + pageIdx
						+ "]parameter was post when execute the wizard controller [" + this.getName() + "]");
			}
			return new ModelAndView(model, this.views[idx - 1]);
		} else if ("submit".equals(command)) {
			EMPFlow flow = this.getEMPFlow();
			// The request is put into the context so flow steps can reach it; endRequest removes
			// it again unless the wizard ended.
			addDataField(context, EMPConstance.SERVLET_REQUEST, request);
			String result = flow.execute(context, flowDef.getOpId());
			// endRequest reads this attribute to decide whether the wizard is finished.
			request.setAttribute(EMPConstance.ATTR_FLOW_RETVALUE, result);

			String dest = flowDef.getDest(context, result);
			if (dest == null) {
				throw new EMPException("Dest not found for result of " + result + " in execute flow " + flowDef.getFlowId());
			}
			// A dest with no matching output view is taken as a JSP URL.
			View retView = outputViews == null ? null : (View) outputViews.get(dest);
			if (retView == null) {
				retView = new JSPView();
				((JSPView) retView).setUrl(dest);
			}
			return new ModelAndView(model, retView);
		} else {
			// A missing or unknown command still binds the data and shows the same page again.
			return new ModelAndView(model, curView);
		}
	}

	public void endRequest(ModelAndView mv, HttpServletRequest request, long timeUsed) {
		try {
			if (openMonitor) {
				accessInfo.endAccess(timeUsed);
			}
			// Without a model the context is left as it is, still chained.
			if (mv == null || mv.getModel() == null) {
				return;
			}
			Session session = sessionManager.getSession(request, null, false);
			if (session == null) {
				return;
			}
			Context context = (Context) session.getAttribute(EMPConstance.ATTR_OPCONTEXT);
			String retValue = (String) request.getAttribute(EMPConstance.ATTR_FLOW_RETVALUE);
			if (retValue != null && retValue.equals(this.endValue)) {
				if (context != null) {
					// Terminating and removing the context makes the next request start a fresh
					// wizard through initSession.
					context.terminate();
				}
				session.removeAttribute(EMPConstance.ATTR_OPCONTEXT);
			} else if (context != null) {
				// The detached context is chained again by resumeSession on the next request,
				// because its parent is then null.
				context.unChain();
				try {
					// Exceptions from the removal are swallowed and do not reach the outer log.
					context.removeDataElement(EMPConstance.SERVLET_REQUEST);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0, "Failed to end request for request: " + request.getRequestURI(), e);
		}
	}

	protected Session initSession(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Looks up the session without creating it first, and creates one only when none exists.
		Session session = this.sessionManager.getSession(request, response, false);
		if (session == null) {
			session = this.sessionManager.getSession(request, response, true);
		}
		Context sessionContext = (Context) session.getAttribute(EMPConstance.ATTR_CONTEXT);
		Context opContext = (Context) session.getAttribute(EMPConstance.ATTR_OPCONTEXT);

		EMPFlow flow = this.getEMPFlow();
		String ctxName = flow.getContextName();
		// A context that is missing or whose name differs from the flow's context name is replaced
		// by a clone of the flow's context.
		if (opContext == null || !opContext.getName().equals(ctxName)) { // we need a new Context for this flow
			EMPLog.log(EMPConstance.EMP_MVC, EMPLog.INFO, 0, "Initialize new wizard request for " + this.getName());
			opContext = (Context) flow.getContext().clone();
			session.setAttribute(EMPConstance.ATTR_OPCONTEXT, opContext);
		}
		// Chains only an unchained context, so a context that already has a parent is left alone.
		if (sessionContext != null && opContext.getParent() == null) {
			opContext.chainedTo(sessionContext);
		}
		return session;
	}

	protected Session resumeSession(HttpServletRequest request) {
		Session session = this.sessionManager.getSession(request, null, false);
		if (session == null) {
			return null;
		}
		Context sessionContext = (Context) session.getAttribute(EMPConstance.ATTR_CONTEXT);
		Context opContext = (Context) session.getAttribute(EMPConstance.ATTR_OPCONTEXT);
		if (sessionContext != null && opContext != null && opContext.getParent() == null) {
			opContext.chainedTo(sessionContext);
		}
		return session;
	}

	public void addJSPWizzardView(JSPWizzardView view) {
		int idx = view.getPageIndex();
		// Grows to idx + 10 slots; for example, index 12 with length 10 gives length 22, keeping
		// the old entries.
		if (idx >= this.views.length) { // need to extend the length
			Object[] tmp = new Object[idx + 10];
			System.arraycopy(this.views, 0, tmp, 0, this.views.length);
			this.views = tmp;
		}
		this.views[idx] = view;
		this.viewMap.put(view.getName(), view);
		// A second page with the same index replaces the slot but still adds one to viewSize.
		viewSize++;
	}

	/**
	 * A view that is no wizard page is an output view (dest of the submit).
	 */
	public void setView(View view) {
		if (view instanceof JSPWizzardView) {
			addJSPWizzardView((JSPWizzardView) view);
		} else {
			super.setView(view);
		}
	}

	public void addModelUpdater(ModelUpdater modelUpdater) {
		// One updater per view name; a later updater for the same view replaces the earlier one.
		this.modelUpdators.put(modelUpdater.getViewName(), modelUpdater);
	}

	/**
	 * Registers under the updater's view name and never assigns the default modelUpdater used as
	 * fallback in doRequest.
	 */
	public void setModelUpdater(ModelUpdater modelUpdater) {
		this.addModelUpdater(modelUpdater);
	}

	public String getEndValue() {
		return endValue;
	}

	public void setEndValue(String endValue) {
		this.endValue = endValue;
	}

	public String getViewIdFieldName() {
		return viewIdFieldName;
	}

	public void setViewIdFieldName(String viewIdFieldName) {
		this.viewIdFieldName = viewIdFieldName;
	}
}
