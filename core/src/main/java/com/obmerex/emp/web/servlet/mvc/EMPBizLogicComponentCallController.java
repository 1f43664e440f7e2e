/*
 * Runs one configured business-logic component for a web request and picks the view that renders
 * its outcome. executeTheFlow resolves the business logic through the flow factory on first use.
 * It builds a fresh context, fills it from the request through modelUpdater and chains it to the
 * session's context. It then asks the caller for a destination keyed by either the result string
 * or the exception. Destinations are looked up in outputViews, and a name ending in ".jsp" that is
 * not in the map becomes a JSPView. The caller must be set through setEMPBusinessLogicCaller
 * before a request arrives.
 */
package com.obmerex.emp.web.servlet.mvc;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.flow.EMPBusinessLogic;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.processor.EMPBusinessLogicCaller;
import com.obmerex.emp.session.InvalidSessionException;
import com.obmerex.emp.session.Session;
import com.obmerex.emp.web.servlet.ModelAndView;
import com.obmerex.emp.web.servlet.view.JSPView;
import com.obmerex.emp.web.servlet.view.View;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EMPBizLogicComponentCallController extends EMPRequestController {

	private EMPBusinessLogicCaller bizLogicCaller;

	public EMPBizLogicComponentCallController() {
		super();
	}

	protected ModelAndView executeTheFlow(HttpServletRequest request, HttpServletResponse response) throws Exception {
		EMPLog.log(EMPConstance.EMP_FLOW, EMPLog.DEBUG, 0, new StringBuilder("begin to execute the EMP Biz logic component: ").append(bizLogicCaller).toString());
		// Fails before any session or context work, since nothing can run without a caller.
		if (bizLogicCaller == null) {
			throw new EMPException(new StringBuilder("EMP Biz logic component caller not set for controller: ").append(this.toString()).toString());
		}
		// The logic is looked up by id only while the caller has none, then stored on the caller,
		// so later requests reuse it.
		if (bizLogicCaller.getEMPBusinessLogic() == null) {
			String bizId = bizLogicCaller.getBusinessLogicId();
			EMPBusinessLogic flow = (EMPBusinessLogic)empFactory.getEMPFlow(bizId);
			bizLogicCaller.setEMPBusinessLogic(flow);
		}
		// get contextInfo from session
		Context sessionContext = null;
		Session session = initSession(request, response);
		if (session != null) {
			sessionContext = (Context)session.getAttribute(EMPConstance.ATTR_CONTEXT);
		}
		// set up the context with session context
		Map model = new HashMap();
		model.put(EMPConstance.ATTR_CONTEXT, sessionContext);

		Context ctx = new Context();
		KeyedCollection kColl = new KeyedCollection();
		ctx.setDataElement(kColl);
		Exception exp = null;
		String result = null;
		// Any exception from filling the context or running the logic is kept, not thrown, so a
		// destination can still be chosen for it below.
		try {
			modelUpdater.updateModel(request, ctx, empFactory.getDataTypeDefine(), true);
			if (sessionContext != null) {
				ctx.chainedTo(sessionContext);
			}
			result = bizLogicCaller.execute(ctx);
		} catch (Exception e) {
			exp = e;
		}
		View retView = null;
		// Replaces the session context put earlier, so the view gets the request context, which
		// still reaches session data through its chain.
		model.put(EMPConstance.ATTR_CONTEXT, ctx);
		if (exp != null) {
			if (exp instanceof InvalidInputException) {
				// If no inputView is set, retView stays null and the model is returned with no
				// view.
				if (inputView != null) {
					retView = inputView;
				}
			} else {
				// session invalid
				if (exp instanceof InvalidSessionException) {
					// An invalid session is removed, and the error is passed on wrapped together
					// with the model.
					sessionManager.removeSession(session);
					throw new BizLogicException(model, exp);
				} else {
					String dest = bizLogicCaller.getDestAction(ctx, exp);
					// A null destination means the caller has no mapping for this exception, so it
					// propagates.
					if (dest == null) {
						throw new BizLogicException(model, exp);
					} else {
						View outputView = null;
						if (outputViews != null) {
							outputView = (View)outputViews.get(dest);
						}
						// For example, dest "done.jsp" missing from outputViews becomes a JSPView
						// with that URL, while a name without ".jsp" that is not in the map leaves
						// the view null.
						if (outputView == null && dest.endsWith(".jsp")) {
							outputView = new JSPView();
							((JSPView)outputView).setUrl(dest);
						}
						retView = outputView;
					}
				}
			}
		} else {
			String dest = bizLogicCaller.getDestAction(ctx, result);
			if (dest == null) {
				// A normal result with no mapped destination is treated as an error rather than
				// rendered without a view.
				throw new EMPException(new StringBuilder("Dest not found for result of ").append(result).append(" in execute Request： ").append(toString()).toString());
			} else {
				View outputView = null;
				if (outputViews != null) {
					outputView = (View)outputViews.get(dest);
				}
					if (outputView == null && dest.endsWith(".jsp")) {
						outputView = new JSPView();
						((JSPView)outputView).setUrl(dest);
					}
				retView = outputView;
			}
		}
		return new ModelAndView (model, retView);
	}

	public void setEMPBusinessLogicCaller(EMPBusinessLogicCaller bizLogicCaller) throws Exception {
		this.bizLogicCaller = bizLogicCaller;
	}
}
