/*
 * Routes each request of a tabbed wizard from two request parameters: a view id, read from the
 * parameter named by viewIdFieldName and otherwise from "pageId", and "command". With neither
 * present it shows the container view, or the view named "default" if there is no container; with
 * only a view id it shows that view; with a command it updates the context from the request and
 * runs the configured flow. The context comes from the session returned by doSessionCheck and goes
 * into every model. Views are looked up by name in inputViews, which addView fills under each
 * view's own name.
 */
package com.obmerex.emp.web.servlet.mvc;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.session.Session;
import com.obmerex.emp.web.servlet.ModelAndView;
import com.obmerex.emp.web.servlet.view.View;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 将Wizard中的index和step的名字可以根据配置来自定义，以供更为灵活的设计 应用层自动模式。<br>
 * 配置inputViews时，必须须有一个名为container的视图，作为wizard的游览顺序与提交顺序的视图导航、
 * 容器视图。一个步骤完成后的所有跳转必须指定为container。<br>
 * 如果视图参数与command参数均为null，则直接显示container，视图参数名由viewIdFieldName变量定义。<br>
 * 如果command为null，则显示视图参数指定的视图。<br>
 * 如果command不为null，则更新模型后执行业务流程，数据校验失败时转到container<br>
 */

public class EMPTabRequestController extends EMPRequestController {
	/**
	 * Key of the navigation container view; entry requests and input that fails validation both
	 * render the view stored under this key.
	 */
	public static String CONTAINER_VIEW = "container";

	/**
	 * Views keyed by name; addView creates the map on first use, while setInputViews replaces it
	 * as a whole.
	 */
	protected Map inputViews;

	/**
	 * Only stored and returned by its getter and setter in this class.
	 */
	private String endValue;

	/**
	 * Request parameter that names the view to display; when it is absent, a parameter literally
	 * named "pageId" is read instead.
	 */
	protected String viewIdFieldName = "viewId";

	public EMPTabRequestController() {
		super();
	}

	/**
	 * 
	 * @see com.obmerex.emp.web.servlet.mvc.EMPRequestController#doRequest(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	public ModelAndView doRequest(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		if (openMonitor) {
			accessInfo.newAccess();
		}
		// 直接得到的步骤名字与配置时的名字相同
		String pageId = request.getParameter(viewIdFieldName);
		if (pageId == null)
			pageId = request.getParameter("pageId");
		String command = request.getParameter("command");

		// doSessionCheck can return null, in which case context stays null and the models below
		// carry a null context entry.
		Session session = doSessionCheck(request, response);
		Context context = null;
		if (session != null) {
			context = (Context) session.getAttribute(EMPConstance.ATTR_CONTEXT);
		}

		/***********************************************************************
		 * 进入wizard时的请求全部为默认值
		 */
		if (pageId == null && command == null) {
			HashMap model = new HashMap();
			model.put(EMPConstance.ATTR_CONTEXT, context);
			View view = (View) inputViews.get(CONTAINER_VIEW);
			if (view == null)
				view = (View) inputViews.get("default");
			if (view == null)
				throw new EMPException(
						"input view named default or container not set for tabbed Wizard Request " + this.toString());
			return new ModelAndView(model, view);
		}

		/**
		 * 显示
		 */
		HashMap model = new HashMap();
		model.put(EMPConstance.ATTR_CONTEXT, context);
		// A view id with no command only displays: for example viewId=tab2 renders the view
		// registered as "tab2" without touching the model, and an unregistered name throws.
		if (command == null) {
			View curView = (View) inputViews.get(pageId);
			if (curView == null)
				throw new EMPException(
						"input view named " + pageId + " not set for tabbed Wizard Request " + this.toString());
			return new ModelAndView(model, curView);

		}
		/**
		 * 更新模型
		 */
		ModelUpdater updater = this.modelUpdater;
		try {
			// Passes false as the last argument, where the UI flow controller passes
			// isDynamicDataModel().
			updater.updateModel(request, context, empFactory.getDataTypeDefine(), false);
		} catch (InvalidInputException e) {
			// Failed validation goes back to the container with the same context, and the flow is
			// not run.
			return new ModelAndView(model, inputViews.get(CONTAINER_VIEW));
		}

		// 执行配置中的业务逻辑
		return executeTheFlow(request, response);

	}

	public void addView(View view) {
		if (inputViews == null)
			inputViews = new HashMap();
		// A later view with the same name replaces the earlier one.
		inputViews.put(view.getName(), view);
	}

	/**
	 * Adds rather than replaces, so each call puts one more view into the map.
	 */
	public void setView(View view) {
		this.addView(view);
	}

	public void setModelUpdater(ModelUpdater modelUpdater) {
		this.modelUpdater = modelUpdater;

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

	public Map getInputViews() {
		return inputViews;
	}

	public void setInputViews(Map inputViews) {
		this.inputViews = inputViews;
	}
}
