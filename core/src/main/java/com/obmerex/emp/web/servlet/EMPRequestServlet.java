/*
 * Takes each request mapped to this servlet, finds the controller named by the request URI through
 * the dispatcher of its MVC context, runs the controller between the request interceptors and
 * renders the returned ModelAndView. init builds that MVC context once: it resolves the settings
 * root, takes or builds the flow component factory, looks up the session manager, parses the
 * servlet context file into an EMPServletContext and, given a name, registers it so other servlets
 * can share it. service reads only that context, so init must have finished. Once a controller is
 * found and the attributes are set, the finally block runs endRequest, each completeHandle and
 * multipart cleanup, whether or not the request failed.
 */
package com.obmerex.emp.web.servlet;

import com.obmerex.emp.component.factory.ComponentFactory;
import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.component.factory.ServletContextFactory;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.session.SessionManager;
import com.obmerex.emp.web.multipart.MultipartHttpServletRequest;
import com.obmerex.emp.web.multipart.MultipartResolver;
import com.obmerex.emp.web.servlet.mvc.BizLogicException;
import com.obmerex.emp.web.servlet.mvc.Controller;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The front servlet of the HTTP MVC path (mapped to *.do): the URI names the controller
 * ("/ctx/user/login.do" is controller "user/login"), the controller runs the flow and its
 * ModelAndView is rendered with the JSP root path.
 * <p>
 * Init-params: factoryName (the factory StartupListener built) or iniFile (build an own one),
 * rootContextName, EMPSessionManager (alias of the root context's session manager service,
 * default "sessionManager"), servletContextFile (the MVC settings, relative to the settings root)
 * or only MVCContextName (share a context parsed by another servlet), jspRootPath.
 */
public class EMPRequestServlet extends HttpServlet {

	/**
	 * Set by init and read by every request; it stays null if init throws.
	 */
	private EMPServletContext mvcContext;

	/**
	 * Absolute settings root with forward slashes and a trailing slash, so file names from
	 * init-params can be appended directly.
	 */
	private String rootPath;

	public void init() throws ServletException {
		EMPLog.log(EMPConstance.EMP_MVC, EMPLog.INFO, 0, "Initialize the servlet: " + getServletName());
		// the settings root, as StartupListener takes it
		rootPath = getServletContext().getInitParameter("settingsRoot");
		// A value starting with "./" is resolved against the web application directory;
		// getRealPath can return null, for example when the application is not expanded on disk,
		// and the next check then falls back to the application root.
		if (rootPath != null && rootPath.startsWith("./"))
			rootPath = getServletContext().getRealPath(rootPath);
		if (rootPath == null)
			rootPath = getServletContext().getRealPath("/");
		// Windows separators become '/', so "C:\app\conf" ends as "C:/app/conf/" after the next
		// step.
		rootPath = rootPath.replace('\\', '/');
		if (!rootPath.endsWith("/"))
			rootPath = rootPath + "/";

		String factoryName = getInitParameter("factoryName");
		String iniFile = getInitParameter("iniFile");
		String rootContextName = getInitParameter("rootContextName");
		String servletContextFile = getInitParameter("servletContextFile");
		String contextName = getInitParameter("MVCContextName");
		String sessionMgrName = getInitParameter("EMPSessionManager");
		if (sessionMgrName == null)
			sessionMgrName = "sessionManager";
		String jspRootPath = getInitParameter("jspRootPath");
		if (jspRootPath == null)
			jspRootPath = "/";

		// Without its own settings file this servlet only borrows a context that another servlet
		// registered under MVCContextName; the registering servlet must have run its init first,
		// and when the lookup finds nothing init fails.
		if (servletContextFile == null) {
			mvcContext = (EMPServletContext) ServletContextFactory.getContext(contextName);
			if (mvcContext == null)
				throw new ServletException("No servletContextFile and no MVC context named [" + contextName + "] for servlet " + getServletName());
			return;
		}
		try {
			EMPFlowComponentFactory factory;
			// An iniFile makes this servlet build and initialize its own factory from rootPath +
			// iniFile; otherwise the factory already registered under factoryName is used and must
			// exist.
			if (iniFile != null) {
				factory = new EMPFlowComponentFactory();
				factory.setName(factoryName);
				factory.setRootContextName(rootContextName);
				factory.initializeComponentFactory(factoryName, rootPath + iniFile);
			} else {
				factory = (EMPFlowComponentFactory) ComponentFactory.getComponentFactory(factoryName);
				if (factory == null)
					throw new ServletException("Component factory [" + factoryName + "] not initialized!");
			}
			// A missing session manager is only logged; the context is then built with a null
			// manager, which later reaches the controllers, the request attribute and the upload
			// listener.
			SessionManager sessionManager = null;
			try {
				Context rootContext = factory.getContextNamed(rootContextName);
				sessionManager = (SessionManager) rootContext.getService(sessionMgrName);
			} catch (Exception e) {
				EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0, "Failed to get sessionManager [" + sessionMgrName + "]!", e);
			}

			// addController copies the factory, session manager and paths into each EMPController
			// when it is registered, so these setters must run before the context file is parsed.
			EMPServletContext ctx = new EMPServletContext();
			ctx.setRootPath(rootPath);
			ctx.setJspRootPath(jspRootPath);
			ctx.setComponentFactory(factory);
			ctx.setSessionManager(sessionManager);
			ctx.setResources((Map) getServletContext().getAttribute("resources"));

			EMPLog.log(EMPConstance.EMP_MVC, EMPLog.INFO, 0, "Initialize EMP servlet MVC Context from " + servletContextFile);
			ServletContextFactory ctxFactory = new ServletContextFactory();
			// The MVC file is parsed by a separate factory named after this servlet, so a servlet
			// named "main" uses "mainMvcFactory".
			ctxFactory.initializeComponentFactory(getServletName() + "MvcFactory", rootPath + servletContextFile);
			ctxFactory.parseTheContext(ctx);
			// The initializer runs after parsing, so it sees the fully configured context and gets
			// the flow factory.
			if (ctx.getInitializer() != null)
				ctx.getInitializer().initialize(factory);
			if (contextName != null)
				ServletContextFactory.addContext(contextName, ctx);
			mvcContext = ctx;
		} catch (ServletException e) {
			throw e;
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0, "Initialize EMP servlet MVC Context from " + servletContextFile + " failed!", e);
			throw new ServletException("Failed to initialize the EMP MVC context", e);
		}
	}

	public EMPServletContext getMVCContext() {
		return mvcContext;
	}

	protected void service(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
		// Taken first, so the time given to endRequest includes interceptors and rendering.
		long beginTime = System.currentTimeMillis();
		EMPRequestDispatcher dispatcher = mvcContext.getDispatcher();
		// getController also stores the derived action id on the request; an unknown id answers
		// 404 before any attribute, interceptor or endRequest is touched.
		Controller controller = dispatcher.getController(req);
		if (controller == null) {
			EMPLog.log(EMPConstance.EMP_MVC, EMPLog.WARNING, 0, "Handler for request " + req.getRequestURI() + " not found!");
			response.sendError(HttpServletResponse.SC_NOT_FOUND, req.getRequestURI());
			return;
		}
		HttpServletRequest request = req;
		addRequiredAttributes(request, response);

		MultipartResolver multipartResolver = mvcContext.getMultipartResolver();
		List interceptors = dispatcher.getRequestInterceptors();
		SessionManager sessionManager = mvcContext.getSessionManager();
		ModelAndView mv = null;
		// ex holds whatever escapes processing and is rethrown after cleanup; failure holds only
		// the controller's own exception, used to end a failed flow's context.
		Exception ex = null;
		Exception failure = null;
		try {
			// Multipart bodies are parsed here unless the controller reads them itself; the upload
			// listener gets the existing session, never a new one (create is false), or null.
			if (multipartResolver != null && multipartResolver.isMultipart(request) && !controller.isSelfProcessMultiPart()) {
				request = multipartResolver.resolverMultipart(request,
						new EMPUploadListener(sessionManager == null ? null : sessionManager.getSession(request, response, false)));
			}
			// Interceptors run in order until one returns a ModelAndView; that skips the remaining
			// preHandles, the controller and every postHandle, but its view is still rendered.
			for (int i = 0; i < interceptors.size() && mv == null; i++)
				mv = ((RequestInterceptor) interceptors.get(i)).preHandle(request, response, controller);
			if (mv == null) {
				try {
					mv = controller.doRequest(request, response);
				} catch (Exception e) {
					failure = e;
					EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0, "Failed to process request " + controller, e);
					// If handleException gives no ModelAndView the original exception is rethrown
					// to the outer catch, so postHandle and rendering are skipped.
					mv = controller.handleException(request, response, e);
					if (mv == null)
						throw e;
				}
				for (int i = 0; i < interceptors.size(); i++)
					((RequestInterceptor) interceptors.get(i)).postHandle(request, response, mv);
			}
			// a null ModelAndView: the controller wrote the response itself
			if (mv != null && mv.getView() != null)
				mv.getView().render(mv.getModel(), request, response, mvcContext.getJspRootPath());
		} catch (Exception e) {
			// Catching instead of propagating lets the finally block end the request and notify
			// the interceptors first; ex is rethrown wrapped at the end.
			ex = e;
		} finally {
			// the flow context of a failed flow ends with the request too
			ModelAndView endMv = mv;
			// When the controller threw a BizLogicException and the ModelAndView carries no flow
			// context (null view, null model, or no ATTR_CONTEXT entry), endRequest gets a
			// ModelAndView built from the exception's model so that context can still be ended.
			if (failure instanceof BizLogicException && (mv == null || mv.getModel() == null || mv.getModel().get(EMPConstance.ATTR_CONTEXT) == null))
				endMv = new ModelAndView(((BizLogicException) failure).getModel(), null);
			controller.endRequest(endMv, request, System.currentTimeMillis() - beginTime);
			for (int i = 0; i < interceptors.size(); i++) {
				// Each completeHandle is isolated, so one failing interceptor neither stops the
				// others nor replaces ex.
				try {
					((RequestInterceptor) interceptors.get(i)).completeHandle(request, response, controller, ex);
				} catch (Exception e) {
					EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0, "Request interceptor failed in completeHandle", e);
				}
			}
			if (request instanceof MultipartHttpServletRequest)
				multipartResolver.cleanup((MultipartHttpServletRequest) request);
		}
		// Any exception caught above reaches the container as a ServletException with the same
		// message.
		if (ex != null)
			throw new ServletException(ex.getMessage(), ex);
	}

	/**
	 * The attributes the controllers, views and tags read.
	 */
	protected void addRequiredAttributes(HttpServletRequest request, HttpServletResponse response) {
		SessionManager sessionManager = mvcContext.getSessionManager();
		request.setAttribute(EMPConstance.ATTR_RESOURCE, mvcContext.getResources());
		LocaleResolver localeResolver = mvcContext.getLocaleResolver();
		// Without a LocaleResolver the container's request locale is used;
		// AbstractController.getLanguage reads this attribute, so a locale of en_US gives the
		// language "en_US".
		request.setAttribute(EMPConstance.ATTR_LOCALE,
				localeResolver == null ? request.getLocale() : localeResolver.resolveLocale(request, response, sessionManager));
		request.setAttribute(EMPConstance.ATTR_ROOTPATH, mvcContext.getRootPath());
		request.setAttribute(EMPConstance.ATTR_DATA_TYPE, mvcContext.getComponentFactory().getDataTypeDefine());
		request.setAttribute(EMPConstance.ATTR_SESSION_MGR, sessionManager);
	}
}
