/*
 * Runs a multi-page wizard over one flow. The views are stored by page index, and one operation
 * context, cloned from the flow's context, is kept in the session under ATTR_OPCONTEXT across
 * requests and chained to the session context on each request. The action phase applies the
 * current page's model updater to that context and then either runs the flow on "submit", storing
 * its return value, or records pageIdx and command in the session. The render phase reads these to
 * choose the next page, the previous page or the flow's destination. endRequest clears the wizard
 * state once the flow returns endValue.
 */
package com.obmerex.emp.web.portlet.mvc;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.datatype.InvalidDataException;
import com.obmerex.emp.flow.EMPFlow;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.session.Session;
import com.obmerex.emp.web.portlet.ModelAndView;
import com.obmerex.emp.web.portlet.view.JSPView;
import com.obmerex.emp.web.portlet.view.JSPWizzardView;
import com.obmerex.emp.web.portlet.view.View;

import java.util.HashMap;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

public class EMPWizzardRequestController extends EMPRequestController {

	/**
	 * Page views indexed by page index, grown in steps of ten slots.
	 */
	protected Object[] views = new Object[10];
	/**
	 * Counts the views added; the render phase uses it as the page bound.
	 */
	private int viewSize = 0;
	protected Map viewMap = new HashMap(); // view's full name : view
	/**
	 * A page's own updater, keyed by getViewName; pages without one use the inherited
	 * modelUpdater.
	 */
	protected Map modelUpdators = new HashMap(); // view name : model updator
	/**
	 * The flow return value that ends the wizard and clears its session state in endRequest.
	 */
	private String endValue;
	protected String viewIdFieldName = "viewId";

	public void doActionRequest(
			ActionRequest request,
			ActionResponse response)
			throws Exception {
		// Returns null when the session lookup or attribute reads fail, including when no session
		// exists.
		Session session = this.resumeSession(request);

		// The first request only sets up the session and the operation context; no page data is
		// applied.
		if (session == null) {
			this.initSession(request, response);
			return;
		}

		Context context = (Context) session
				.getAttribute(EMPConstance.ATTR_OPCONTEXT);

		if (context == null) {
			this.initSession(request, response);
			HashMap model = new HashMap();
			model.put(EMPConstance.ATTR_CONTEXT, context);
			return;
		}

		// pageIndex names the page whose form was posted. For example, "1" selects views[1] and
		// that page's updater.
		String pageIdx = request.getParameter("pageIndex");
		HashMap model = new HashMap();
		model.put(EMPConstance.ATTR_CONTEXT, context);
		String command = request.getParameter("command");

		int idx = Integer.parseInt(pageIdx);
		if (idx >= this.views.length || this.views[idx] == null) {
			throw new EMPException("Invalid pageIndex [" + pageIdx
					+ "]parameter was post when execute the wizard controller ["
					+ this.getName() + "]");
		}
		View curView = (View) this.views[idx];

		// update model according to current view
		ModelUpdater updater = (ModelUpdater) this.modelUpdators
				.get(curView.getName());
		if (updater == null) {
			updater = this.modelUpdater;
		}
		try {
			updater.updateModel(request, context, empFactory
					.getDataTypeDefine());
		} catch (InvalidDataException e) {
			return;
		}

		// On submit the whole flow runs on the operation context, and its return value is kept for
		// the render phase and endRequest.
		if ("submit".equals(command)) {
			EMPFlow flow = this.getEMPFlow();
			String result = flow.execute(context);
			session.setAttribute(EMPConstance.ATTR_FLOW_RETVALUE, result);
			session.setAttribute("command", command);

			String dest = flowDef.getDest(context, result);
			JSPView retView = new JSPView();
			retView.setUrl(dest);
		} else {
			// Navigation only records the page and command; the render phase turns them into a
			// view.
			session.setAttribute("pageIdx", pageIdx);
			session.setAttribute("command", command);
		}
	}

	public ModelAndView doRenderRequest(
			RenderRequest request,
			RenderResponse response)
			throws Exception {
		Session session = this.resumeSession(request);

		if (session == null) {
			// Creates the session if needed, so a render request can start the wizard.
			session = this.initSession(request, response);
		}

		Context context = (Context) session
				.getAttribute(EMPConstance.ATTR_OPCONTEXT);

		// With no operation context yet, one is created and the first page is shown.
		if (context == null) {
			this.initSession(request, response);
			context = (Context) session
					.getAttribute(EMPConstance.ATTR_OPCONTEXT);
			HashMap model = new HashMap();
			model.put(EMPConstance.ATTR_CONTEXT, context);
			return new ModelAndView(model, views[0]);
		}

		HashMap model = new HashMap();
		model.put(EMPConstance.ATTR_CONTEXT, context);

		String pageIdx = (String) session.getAttribute("pageIdx");
		String command = (String) session.getAttribute("command");

		// No page recorded yet, so the first page is shown.
		if (pageIdx == null) {
			return new ModelAndView(model, views[0]);
		}

		int idx = Integer.parseInt(pageIdx);
		if (idx > this.viewSize) {
			throw new EMPException("Invalid pageIndex [" + pageIdx
					+ "]parameter was post when execute the wizard controller ["
					+ this.getName() + "]");
		}
		View curView = (View) this.views[idx];
		// For example, with idx 1 and viewSize 3, "next" shows views[2], while idx 2 is the last
		// page and throws.
		if ("next".equals(command)) { // move to next view
			if (idx == (this.viewSize - 1)) {
				// last page
				throw new EMPException("Invalid pageIndex [" + pageIdx
						+ "]parameter was post when execute the wizard controller ["
						+ this.getName() + "]");
			}
			View view = (View) this.views[(idx + 1)];
			if (view == null) {
				throw new EMPException("Invalid pageIndex [" + pageIdx
						+ "]parameter was post when execute the wizard controller ["
						+ this.getName() + "]");
			}

			return new ModelAndView(model, view);
		} else if ("last".equals(command)) { // move to last view
			if (idx == 0) { // first page
				throw new EMPException("Invalid pageIndex [" + pageIdx
						+ "]parameter was post when execute the wizard controller ["
						+ this.getName() + "]");
			}
			View view = (View) this.views[(idx - 1)];
			if (view == null) {
				throw new EMPException("Invalid pageIdx [" + pageIdx
						+ "]parameter was post when execute the wizard controller ["
						+ this.getName() + "]");
			}
			return new ModelAndView(model, view);
		} else if ("submit".equals(command)) { // submit the operation to
			// op flow
			EMPFlow flow = this.getEMPFlow();
			// Uses the return value stored by the submit action instead of running the flow again.
			String result = (String) session
					.getAttribute(EMPConstance.ATTR_FLOW_RETVALUE);

			String dest = flowDef.getDest(context, result);
			JSPView retView = new JSPView();
			retView.setUrl(dest);
			return new ModelAndView(model, retView);
		} else {
			// An unknown or missing command returns null, and endRequest then returns at once.
			return null;
		}
	}

	public void endRequest(
			ModelAndView mv,
			RenderRequest request) {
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

			Context context = (Context) session
			.getAttribute(EMPConstance.ATTR_OPCONTEXT);
			
			String retValue = (String) session
					.getAttribute(EMPConstance.ATTR_FLOW_RETVALUE);
			// When the flow returned endValue, the operation context is terminated and all wizard
			// attributes are removed, so the next request clones a fresh context in initSession.
			if (retValue != null && retValue.equals(this.endValue)) {
				if (context != null) {
					context.terminate();
				}
				
				session.removeAttribute(EMPConstance.ATTR_OPCONTEXT);
				session.removeAttribute(EMPConstance.ATTR_FLOW_RETVALUE);
				session.removeAttribute("pageIdx");
				session.removeAttribute("command");
			}
			else if(context!=null){
				// Otherwise the stored context is unchained from the session context;
				// resumeSession chains it again on the next request.
				context.unChain();
			}

		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0,
					"Failed to end request for request: ", e);
		}

	}

	/**
	 * Gets or creates the session and reuses the stored operation context only if its name matches
	 * the flow's context name. For example, a context left by another flow under a different name
	 * is replaced by a new clone.
	 */
	protected Session initSession(PortletRequest request,
			PortletResponse response) {
		try {
			Session session = this.sessionManager.getSession(request,
					 response, false);

			if(session==null) {
				session = this.sessionManager.getSession(request, response, true);
			}
			
			Context sessionContext = (Context) session
					.getAttribute(EMPConstance.ATTR_CONTEXT);
			
			Context opContext = (Context) session
			.getAttribute(EMPConstance.ATTR_OPCONTEXT);

			EMPFlow flow = this.getEMPFlow();
			String ctxName = flow.getContextName();
			
			if (opContext == null || !opContext.getName().equals(ctxName)) {  // we need a new Context for this flow
				EMPLog.log(EMPConstance.EMP_MVC, EMPLog.INFO, 0,
						"Initialize new wizard request for " + this.getName());
				opContext = (Context) flow.getContext().clone();
				session.setAttribute(EMPConstance.ATTR_OPCONTEXT, opContext);
			}
		
			// Chains the operation context to the session context, when both exist, so the flow
			// can read session-level data.
			if (sessionContext != null && opContext != null) {
				opContext.chainedTo(sessionContext);
			}

			return session;
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0,
					"Failed to initialize session request for ", e);
			return null;
		}

	}
	
	/**
	 * Does not create a session. It only chains the operation context again, because endRequest
	 * unchains it after each render.
	 */
	protected Session resumeSession(PortletRequest request) {
		try {
			Session session = this.sessionManager
					.getSession(request, null, false);

			Context sessionContext = (Context) session
					.getAttribute(EMPConstance.ATTR_CONTEXT);
			Context opContext = (Context) session
					.getAttribute(EMPConstance.ATTR_OPCONTEXT);
			
			if (sessionContext != null && opContext != null) {
				opContext.chainedTo(sessionContext);
			}

			return session;
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0,
					"Failed to initialize session request for ", e);
			return null;
		}

	}

	public void addJSPWizzardView(JSPWizzardView view) {
		int idx = view.getPageIndex();
		// The array grows once by ten slots. For example, page index 12 with 10 slots gives 20
		// slots.
		if (idx >= this.views.length) { // need to extend the length
			Object[] tmp = new Object[this.views.length + 10];
			System.arraycopy(this.views, 0, tmp, 0, this.views.length);
			this.views = tmp;
		}
		this.views[idx] = view;
		this.viewMap.put(view.getName(), view);
		viewSize++;
	}

	/**
	 * Appends the view at position viewSize, in the order the views are added.
	 */
	public void addView(View view) {
		if (viewSize >= this.views.length) { // need to extend the length
			Object[] tmp = new Object[this.views.length + 10];
			System.arraycopy(this.views, 0, tmp, 0, this.views.length);
			this.views = tmp;
		}
		this.views[viewSize] = view;
		this.viewMap.put(view.getName(), view);
		viewSize++;
	}

	/**
	 * Adds the view as the next page instead of replacing a single view.
	 */
	public void setView(View view) {
		this.addView(view);
	}

	public void addModelUpdater(ModelUpdater modelUpdater) {
		this.modelUpdators.put(modelUpdater.getViewName(), modelUpdater);
	}

	/**
	 * Registers the updater for its view name; the parent constructor's default updater stays as
	 * the fallback.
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
