/*
 * Portlet front end that runs the action and render phases through one doRequest, which resolves a
 * command name and dispatches to the matching Controller in defaultDispatcher. init calls doInit,
 * which builds or shares an EMPFlowComponentFactory, takes its "sessionManager" service, and then
 * has initMVCContext fill the initializer, resolvers, dispatcher and resources from an
 * EMPPortletContext. checkInitialize repeats that setup lazily when the factory is missing or
 * closed. addRequiredAttributes hands this state to controllers and views as request attributes.
 */
package com.obmerex.emp.web.portlet;

import com.obmerex.emp.component.factory.ComponentFactory;
import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.component.factory.ServletContextFactory;
import com.obmerex.emp.component.xml.PortletContextParser;
import com.obmerex.emp.component.xml.XMLDocumentLoader;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.session.SessionManager;
import com.obmerex.emp.web.jsptags.ResourceDefine;
import com.obmerex.emp.web.multipart.MultipartHttpServletRequest;
import com.obmerex.emp.web.multipart.MultipartResolver;
import com.obmerex.emp.web.portlet.mvc.Controller;
import com.obmerex.emp.web.portlet.view.JSPView;
import com.obmerex.emp.web.portlet.view.View;
import com.obmerex.emp.web.servlet.Initializer;
import com.obmerex.emp.web.servlet.LocaleResolver;
import com.obmerex.emp.web.servlet.mvc.EMPController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.GenericPortlet;
import javax.portlet.PortletContext;
import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EMPPortlet extends GenericPortlet {

	private static Object initSyncObj = new Object();

	private String rootPath;

	private Map resources;

	private boolean initEnabled = false;

	private String password;

	private Initializer initializer;

	private EMPFlowComponentFactory componentFactory;

	private String factoryName;

	private String action;

	private String empIniFileName;

	private ArrayList requestDispatchers;

	/*
	 * Default dispatcher
	 */
	private EMPRequestDispatcher defaultDispatcher = new EMPRequestDispatcher();

	private SessionManager sessionManager;

	private String jspRootPath;

	private LocaleResolver localeResolver;

	private MultipartResolver multipartResolver;

	/**
	 * Both portlet phases share doRequest, and the method is final so subclasses cannot route them
	 * apart.
	 */
	public final void processAction(ActionRequest request,
			ActionResponse response) throws PortletException, IOException {
		doRequest(request, response);
	}

	public final void render(RenderRequest request, RenderResponse response)
			throws PortletException, IOException {
		doRequest(request, response);
	}

	/**
	 * The command comes from the "action" preference (errors reading it are ignored), then the
	 * "action" request parameter, then the configured action init-param. It is cut at the first
	 * dot, so "transfer.do" becomes "transfer".
	 */
	public void doRequest(PortletRequest request, PortletResponse response)
			throws PortletException, IOException {
		String reqCommand = null;
		if (reqCommand == null) {
			try {
				reqCommand = request.getPreferences().getValue("action", null);
			} catch (Exception e) {
			}
		}

		if (reqCommand == null) {
			reqCommand = request.getParameter("action");
		}

		if (reqCommand == null)
			reqCommand = this.action;

		int idx = reqCommand.indexOf('.');
		if (idx != -1)
			reqCommand = reqCommand.substring(0, idx);

		// Initialization is checked before any dispatch. A missing factory aborts the request with
		// a PortletException.
		if (!checkInitialize())
			throw new PortletException("In initializing!");

		EMPLog.log(EMPConstance.EMP_PORTAL_MVC, EMPLog.INFO, 0,
				"Accept request: " + reqCommand);

		PortletRequest theRequest = request;

		try {

			Controller controller = defaultDispatcher.getController(reqCommand);

			if (controller == null) {
				EMPLog.log(EMPConstance.EMP_PORTAL_MVC, EMPLog.WARNING, 0,
						"Handler for request " + reqCommand + " not found!");
				noHandlerFound(request, response);
				return;
			}

			theRequest = request;

			// Attributes are set before the controller runs so that both the controller and the
			// view can read them.
			addRequiredAttributes(theRequest, response);

			if (request instanceof ActionRequest) {
				EMPLog.log(EMPConstance.EMP_PORTAL_MVC, EMPLog.INFO, 0,
						"Do the action request: " + reqCommand);
				controller.doActionRequest((ActionRequest) theRequest,
						(ActionResponse) response);
				// the container passes no action parameter on to the render: keep the controller
				((ActionResponse) response).setRenderParameter("action", reqCommand);
			} else {
				EMPLog.log(EMPConstance.EMP_PORTAL_MVC, EMPLog.INFO, 0,
						"Do the render request: " + reqCommand);
				ModelAndView mv = controller.doRenderRequest(
						(RenderRequest) theRequest, (RenderResponse) response);

				// A null ModelAndView skips both rendering and endRequest.
				if (mv != null) {
					View view = mv.getView();
					if (view instanceof JSPView) {
						JSPView jspView = (JSPView) view;
						if (jspView.getJspRootPath() == null)
							jspView.setJspRootPath(this.jspRootPath);
					}
					render(mv, (RenderRequest) theRequest,
							(RenderResponse) response);
					// endRequest is called only after the view has rendered.
					controller.endRequest(mv, (RenderRequest) theRequest);
				}
			}

			EMPLog.log(EMPConstance.EMP_PORTAL_MVC, EMPLog.INFO, 0,
					"Process request: " + reqCommand + " finished!");
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_PORTAL_MVC, EMPLog.ERROR, 0,
					"Process request: " + reqCommand + " failed!", e);
			// The failure is logged first and then wrapped, so the container sees it as a
			// PortletException.
			throw new PortletException(e.getMessage(), e);
		} finally {
			// Runs whether dispatch succeeded or failed, handing multipart requests to the
			// multipartResolver for cleanup.
			if (theRequest instanceof MultipartHttpServletRequest) {
				MultipartHttpServletRequest mr = (MultipartHttpServletRequest) theRequest;
				this.multipartResolver.cleanup(mr);
			}
		}

	}

	/**
	 * Renders the view with the model and the portlet context; a JSPView without its own root path
	 * gets this portlet's jspRootPath.
	 */
	protected void render(ModelAndView mv, RenderRequest request,
			RenderResponse response) throws Exception {
		View view = null;
		PortletContext pContext = this.getPortletContext();
		Map model = mv.getModel();

		view = mv.getView();

		// The view receives the portlet's jspRootPath only when it carries no path of its own.
		if (view instanceof JSPView && ((JSPView) view).getJspRootPath() == null)
			((JSPView) view).setJspRootPath(jspRootPath);

		view.render(model, pContext, request, response);
	}

	/**
	 * parse portlet.xml,and initial EMPFlowComponentFactory
	 */
	public void init() throws PortletException {
		System.out.println("Initialize the Portlet: " + getPortletName());
		EMPLog.log(EMPConstance.EMP_PORTAL_MVC, EMPLog.INFO, 0,
				"Initialize the Portlet: " + getPortletName());
		doInit();
	}

	/**
	 * componentFactory is cleared first, so a re-run triggered by checkInitialize rebuilds from
	 * the current configuration instead of keeping an old factory.
	 */
	private void doInit() throws PortletException {
		componentFactory = null;
		// getRealPath("/")代表获取项目根路径
		this.rootPath = this.getPortletContext().getRealPath("/");
		// Normalizes the path so it always ends in "/", for example "C:\app\web" becomes
		// "C:/app/web/".
		this.rootPath = this.rootPath.replace('\\', '/');
		if (!this.rootPath.endsWith("/"))
			this.rootPath = this.rootPath + "/";
		// ROOTPATH - System Environment
		System.setProperty("ROOTPATH", this.rootPath);
		EMPLog.log(EMPConstance.EMP_PORTAL_MVC, EMPLog.INFO, 0,
				"Start up portlet " + this.getPortletName());

		// <init-param>元素下的子元素<param-name>的值为enableInitialize
		this.initEnabled = "true".equals(this
				.getInitParameter("enableInitialize"));

		this.password = this.getInitParameter("password");

		// <init-param>元素下的子元素<param-name>的值为factoryName
		// 值为com.ecc.emp.component.factory.EMPFlowComponentFactory类型的
		// flowComponentFactory
		this.factoryName = this.getInitParameter("factoryName");

		// iniFile
		this.empIniFileName = this.getInitParameter("iniFile");

		// <init-param>元素下的子元素<param-name>的值为rootContextName
		String rootContextName = this.getInitParameter("rootContextName");

		// <init-param>元素下的子元素<param-name>的值为jspRootPath
		// 表示jsp解析的根路径
		this.jspRootPath = this.getInitParameter("jspRootPath");

		// <init-param>元素下的子元素<param-name>的值为action
		this.action = this.getInitParameter("action");

		try {
			// With an iniFile this portlet owns the factory. It reuses one already registered
			// under factoryName, or else creates one and initializes it from rootPath plus
			// iniFile, and destroy closes it in this case.
			if (this.empIniFileName != null) {
				componentFactory = (EMPFlowComponentFactory) ComponentFactory.getComponentFactory( factoryName);
				if(componentFactory!=null){
					try{
						// A failed sessionManager lookup is only logged, which leaves the field at
						// its earlier value.
						Context context = componentFactory.getContextNamed( rootContextName);
						SessionManager sm = (SessionManager) context.getService( "sessionManager");
						this.sessionManager = sm;
					} catch(Exception e){
						EMPLog.log( EMPConstance.EMP_MVC, EMPLog.ERROR, 0, "Failed to get sessionManager!", e);
					}
					EMPLog.log(EMPConstance.EMP_PORTAL_MVC, EMPLog.INFO, 0,
							"Component factory already initialized!");
				}else{
					componentFactory = new EMPFlowComponentFactory();
					EMPLog.log(EMPConstance.EMP_PORTAL_MVC, EMPLog.INFO, 0,
							"Initialize EMP Flow Context from " + this.empIniFileName);
					
					componentFactory.setName(factoryName);
					componentFactory.setRootContextName(rootContextName);
					componentFactory.initializeComponentFactory( factoryName, this.rootPath + this.empIniFileName);
					
					try{
						Context context = componentFactory.getContextNamed( rootContextName);
						SessionManager sm = (SessionManager) context.getService( "sessionManager");
						this.sessionManager = sm;
					} 
					catch(Exception e){
						EMPLog.log( EMPConstance.EMP_MVC, EMPLog.ERROR, 0, "Failed to get sessionManager!", e);
					}
				}
			} else {
				// Without an iniFile the factory has to be registered under factoryName by some
				// other component.
				EMPLog.log(EMPConstance.EMP_PORTAL_MVC, EMPLog.INFO, 0,
						"Share EMP flow Context from: " + this.factoryName);

				this.componentFactory = (EMPFlowComponentFactory) ComponentFactory
						.getComponentFactory(this.factoryName);

				try{
					Context context = componentFactory.getContextNamed( rootContextName);
					SessionManager sm = (SessionManager) context.getService( "sessionManager");
					this.sessionManager = sm;
				} catch(Exception e){
					EMPLog.log( EMPConstance.EMP_MVC, EMPLog.ERROR, 0, "Failed to get sessionManager!", e);
				}
			}

			// Runs after sessionManager is resolved because the new EMPPortletContext receives it.
			// The initializer runs only when this portlet owns the factory.
			initMVCContext();
			if (this.empIniFileName != null && this.initializer != null) {
				EMPLog.log(EMPConstance.EMP_PORTAL_MVC, EMPLog.INFO, 0,
						"Invoker the Initializer...");
				initializer.initialize(this.componentFactory);
			}
		} catch (Exception e) {
			// Any failure becomes a PortletException, so the portlet does not start.
			EMPLog.log(EMPConstance.EMP_PORTAL_MVC, EMPLog.INFO, 0,
					"Initialize EMP Request Portlet from " + this.empIniFileName
							+ " failed!", e);
			throw new PortletException("Failed to initialize the EMP context ",
					e);
		}
		EMPLog.log(EMPConstance.EMP_PORTAL_MVC, EMPLog.INFO, 0,
				"Initialize EMP Request Portlet from " + this.empIniFileName
						+ " OK!");

	}

	// 获取Initializer
	// 获取LocaleResolver
	// 获取MultipartResolver
	// 获取EMPRequestDispatcher

	private void initMVCContext() {
		String rootPath = this.getPortletContext().getRealPath("/");
		rootPath = rootPath.replace('\\', '/');
		if (!rootPath.endsWith("/"))
			rootPath = rootPath + "/";

		// <init-param>元素下的子元素<param-name>的值为servletContextFile
		String servletContextFile = this.getInitParameter("servletContextFile");

		// <init-param>元素下的子元素<param-name>的值为MVCContextName
		String contextName = this.getInitParameter("MVCContextName");
		String resourceFileName = this.getInitParameter("resourceFileName");

		// With servletContextFile a new context is parsed and registered under MVCContextName.
		// Other portlets that configure only MVCContextName then take the else branch and share
		// it.
		if (servletContextFile != null) {
			EMPPortletContext mvcContext = new EMPPortletContext();
			mvcContext.setRootPath(rootPath);
			mvcContext.setComponentFactory(this.componentFactory);
			mvcContext.setSessionManager(this.sessionManager);

			EMPLog.log(EMPConstance.EMP_PORTAL_MVC, EMPLog.INFO, 0,
					"Initialize EMP portlet MVC Context from "
							+ servletContextFile, null);

			ServletContextFactory ctxFactory = new ServletContextFactory();
			ctxFactory.setComponentParser(new PortletContextParser());
			ctxFactory.initializeComponentFactory(
					"portLetMvcFactory", rootPath + servletContextFile);

			try {
				// parseTheContext fills mvcContext, and its parts are then copied into this
				// portlet's fields.
				ctxFactory.parseTheContext(mvcContext);

				// 取用Context中设置的Initializer
				this.setInitializer(mvcContext.getInitializer());

				this.setLocaleResolver(mvcContext.getLocaleResolver());

				this.setMultipartResolver(mvcContext.getMultipartResolver());

				this.defaultDispatcher = mvcContext.getDefaultDispatcher();

				this.initializeExternResource(rootPath + "/"
						+ resourceFileName);
				mvcContext.setResources(this.resources);

				ServletContextFactory.addContext(contextName, mvcContext);

				EMPLog.log(EMPConstance.EMP_PORTAL_MVC, EMPLog.INFO, 0,
						"Initialize EMP Portlet MVC Context from "
								+ servletContextFile + " OK!", null);
			} catch (Exception e) {
				// Failures are logged and not rethrown, so initialization goes on with whatever
				// fields were already set.
				EMPLog.log(EMPConstance.EMP_PORTAL_MVC, EMPLog.ERROR, 0,
						"Initialize EMP Portlet MVC Context from "
								+ servletContextFile + " Failed", e);
			}
		} else {
			// If no context is registered under this name, the fields keep their earlier values.
			EMPPortletContext mvcContext = (EMPPortletContext) ServletContextFactory
					.getContext(contextName);

			if (mvcContext != null) {
				// 取用Context中设置的Initializer
				this.setInitializer(mvcContext.getInitializer());

				this.setLocaleResolver(mvcContext.getLocaleResolver());
				this.setMultipartResolver(mvcContext.getMultipartResolver());

				this.defaultDispatcher = mvcContext.getDefaultDispatcher();

				this.resources = mvcContext.getResources();
			}
		}
	}

	/**
	 * Expects a root element whose <resource id="..."> children hold <resourceValue
	 * id="...">text</resourceValue> entries, and builds one ResourceDefine per resource keyed by
	 * its id. If the file itself fails to load, resources remains the empty map created at the
	 * start.
	 */
	private void initializeExternResource(String fileName) {
		EMPLog.log(EMPConstance.EMP_PORTAL_MVC, EMPLog.INFO, 0,
				"Initialize external resource from " + fileName + " ...");
		try {
			this.resources = new HashMap();
			XMLDocumentLoader loader = new XMLDocumentLoader();
			Document document = loader.loadXMLDocument(fileName);

			Element element = document.getDocumentElement();
			NodeList nodeList = element.getChildNodes();

			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				if (node.getNodeType() != Node.ELEMENT_NODE)
					continue;

				if (!"resource".equals(node.getNodeName()))
					continue;

				try {
					String resourceId = node.getAttributes().getNamedItem("id")
							.getNodeValue();
					ResourceDefine res = new ResourceDefine();
					res.setResourceId(resourceId);
					// The resource is stored before its children are read, so an error in one
					// child keeps the values read so far. The error is then logged and the loop
					// moves to the next resource.
					this.resources.put(resourceId, res);

					NodeList childs = node.getChildNodes();
					for (int k = 0; k < childs.getLength(); k++) {
						Node childNode = childs.item(k);
						if (childNode.getNodeType() != Node.ELEMENT_NODE)
							continue;

						if ("resourceValue".equals(childNode.getNodeName())) {
							String lId = childNode.getAttributes().getNamedItem(
									"id").getNodeValue();
							// The value is the element's first child node, which is expected to be
							// its text.
							String value = childNode.getFirstChild()
									.getNodeValue();
							res.addResource(lId, value);
						}
					}

				} catch (Exception e) {
					EMPLog.log(EMPConstance.EMP_PORTAL_MVC, EMPLog.ERROR, 0,
							"Some thing wrong with external"
									+ "resource file: " + fileName + " of " + node);
				}

			}

			EMPLog.log(EMPConstance.EMP_PORTAL_MVC, EMPLog.INFO, 0,
					"Initialize external resource from " + fileName + " OK!");
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_PORTAL_MVC, EMPLog.ERROR, 0,
					"Initialize external resource from " + fileName
							+ " failed.", e);
		}
	}

	/**
	 * The factory is closed only when an iniFile was configured, even if it was a reused
	 * registered factory.
	 */
	public void destroy() {
		EMPLog.log(EMPConstance.EMP_PORTAL_MVC, EMPLog.INFO, 0,
				"Destory the Portlet: " + getPortletName());
		if (this.empIniFileName != null) {
			this.componentFactory.close();
		}
	}

	public LocaleResolver getLocaleResolver() {
		return localeResolver;
	}

	public void setLocaleResolver(LocaleResolver localeResolver) {
		this.localeResolver = localeResolver;
	}

	public MultipartResolver getMultipartResolver() {
		return multipartResolver;
	}

	public void setMultipartResolver(MultipartResolver multipartResolver) {
		this.multipartResolver = multipartResolver;
	}

	public SessionManager getSessionManager() {
		return sessionManager;
	}

	public void setSessionManager(SessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}

	public Initializer getInitializer() {
		return initializer;
	}

	public void setInitializer(Initializer initializer) {
		this.initializer = initializer;
	}

	/**
	 * Double-checked: a lock-free fast path, then a re-check under the lock. When a registered
	 * factory is found, doInit is re-run with its exceptions ignored, and true is returned.
	 */
	private boolean checkInitialize() {
		if (componentFactory != null && !componentFactory.isClosed())
			return true;

		synchronized (this) {
			if (componentFactory != null && !componentFactory.isClosed())
				return true;
			this.componentFactory = (EMPFlowComponentFactory) ComponentFactory.getComponentFactory(this.factoryName);
			if (this.componentFactory == null){
				return false;
			}
			else {
				try{
					doInit();
				}catch(Exception e){}
				return true;
			}
		}
	}

	/**
	 * Add required attributes to the request when dispatch the request;
	 * 
	 * @param req The request to be response/
	 */
	protected void addRequiredAttributes(PortletRequest req,
			PortletResponse response) {
		req.setAttribute(EMPConstance.ATTR_RESOURCE, this.resources);

		// The locale is set only when a LocaleResolver is configured, and it is the request's own
		// locale.
		if (this.localeResolver != null) {
			Locale locale = req.getLocale();
			req.setAttribute(EMPConstance.ATTR_LOCALE, locale);
		}

		req.setAttribute(EMPConstance.ATTR_ROOTPATH, this.rootPath);

		req.setAttribute(EMPConstance.ATTR_DATA_TYPE, this.componentFactory
				.getDataTypeDefine());

		req.setAttribute(EMPConstance.ATTR_SESSION_MGR, this.sessionManager);

		// The request and response are also stored as attributes so that views can reach them.
		req.setAttribute(EMPConstance.ATTR_PORTLET_REQUEST, req);
		req.setAttribute(EMPConstance.ATTR_PORTLET_RESPONSE, response);
	}

	/**
	 * when there is no handler for current request
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	protected void noHandlerFound(PortletRequest request,
			PortletResponse response) throws IOException {

	}

	/**
	 * EMPController instances receive the factory, session manager and root path current at call
	 * time, so controllers added before initialization receive null.
	 */
	public void addController(Controller controller) {
		EMPLog.log(EMPConstance.EMP_PORTAL_MVC, EMPLog.INFO, 0,
				"Add new Controller " + controller);
		this.defaultDispatcher.addController(controller);
		if (controller instanceof EMPController) {
			EMPController empController = (EMPController) controller;
			empController.setEMPFlowComponentFactory(this.componentFactory);
			empController.setSessionManager(this.sessionManager);
			empController.setRootPath(this.rootPath);
		}
	}
}
