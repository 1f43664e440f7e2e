/*
 * Holds what one servlet MVC setup needs: resources, initializer, locale and multipart resolvers,
 * the controller dispatcher, paths, the flow component factory and the session manager.
 * EMPRequestServlet sets the paths, factory, session manager and resources first, then parses the
 * servlet context file into this object; service reads it on every request. Controllers and
 * interceptors are kept in the dispatcher, and EMP controllers receive their shared settings from
 * here when registered.
 */
package com.obmerex.emp.web.servlet;

import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.session.SessionManager;
import com.obmerex.emp.web.multipart.MultipartResolver;
import com.obmerex.emp.web.servlet.mvc.Controller;
import com.obmerex.emp.web.servlet.mvc.EMPController;

import java.util.Map;

/**
 * The servlet MVC context (twin of EMPPortletContext): what the servlet context file sets up
 * for EMPRequestServlet. It can be shared by name through ServletContextFactory.addContext.
 */
public class EMPServletContext {
	/**
	 * Taken from the servlet context attribute "resources" and put on each request as
	 * ATTR_RESOURCE.
	 */
	private Map resources;
	private Initializer initializer;
	private LocaleResolver localeResolver;
	private MultipartResolver multipartResolver;
	/**
	 * Created with the context and never replaced, so the controllers and interceptors added here
	 * are the ones service consults.
	 */
	private EMPRequestDispatcher dispatcher = new EMPRequestDispatcher();
	private String rootPath;
	private String jspRootPath;
	private EMPFlowComponentFactory componentFactory;
	private SessionManager sessionManager;

	/**
	 * Registers the controller; EMP controllers get the factory, session manager and paths.
	 */
	public void addController(Controller controller) {
		EMPLog.log(EMPConstance.EMP_MVC, EMPLog.INFO, 0, "Add new Controller " + controller);
		// A controller whose name is already registered replaces the earlier one after an error
		// log.
		dispatcher.addController(controller);
		// Values are copied at registration; changing the factory, session manager or paths
		// afterwards does not reach controllers already added, and other Controller types get
		// nothing injected.
		if (controller instanceof EMPController) {
			EMPController empController = (EMPController) controller;
			empController.setEMPFlowComponentFactory(componentFactory);
			empController.setSessionManager(sessionManager);
			empController.setRootPath(rootPath);
			empController.setJspRootPath(jspRootPath);
		}
	}

	/**
	 * Registration order is the order in which preHandle, postHandle and completeHandle are
	 * called.
	 */
	public void addRequestInterceptor(RequestInterceptor interceptor) {
		dispatcher.addRequestInterceptor(interceptor);
	}

	public EMPRequestDispatcher getDispatcher() {
		return dispatcher;
	}

	public Initializer getInitializer() {
		return initializer;
	}

	public void setInitializer(Initializer initializer) {
		this.initializer = initializer;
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

	public Map getResources() {
		return resources;
	}

	public void setResources(Map resources) {
		this.resources = resources;
	}

	public EMPFlowComponentFactory getComponentFactory() {
		return componentFactory;
	}

	public void setComponentFactory(EMPFlowComponentFactory componentFactory) {
		this.componentFactory = componentFactory;
	}

	public String getRootPath() {
		return rootPath;
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	public String getJspRootPath() {
		return jspRootPath;
	}

	public void setJspRootPath(String jspRootPath) {
		this.jspRootPath = jspRootPath;
	}

	public SessionManager getSessionManager() {
		return sessionManager;
	}

	public void setSessionManager(SessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}
}
