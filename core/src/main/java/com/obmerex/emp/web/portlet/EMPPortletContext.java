/*
 * Holds the services a portlet application shares: the initializer, the locale and multipart
 * resolvers, the flow component factory, the session and transaction managers and the root path.
 * It also registers controllers with a request dispatcher. addController passes an EMPController
 * the factory, managers and root path held at the moment of the call, so those setters have to run
 * before controllers are added. A later set does not reach controllers already registered, since
 * they keep the references they were given. Lookups by name go through the dispatcher.
 */
package com.obmerex.emp.web.portlet;

import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.session.SessionManager;
import com.obmerex.emp.transaction.TransactionManager;
import com.obmerex.emp.web.multipart.MultipartResolver;
import com.obmerex.emp.web.portlet.mvc.Controller;
import com.obmerex.emp.web.servlet.Initializer;
import com.obmerex.emp.web.servlet.LocaleResolver;
import com.obmerex.emp.web.servlet.mvc.EMPController;

import java.util.Map;

public class EMPPortletContext {
    private Map resources;
    private Initializer initializer;
    private LocaleResolver localeResolver;
    private MultipartResolver multipartResolver;
    /**
     * Created eagerly so addController and getController work without setDefaultDispatcher ever
     * being called.
     */
    private EMPRequestDispatcher defaultDispatcher = new EMPRequestDispatcher();
    private String rootPath;
    private EMPFlowComponentFactory componentFactory;
    private SessionManager sessionManager;
    private TransactionManager transactionManager;
    
    public void addController(Controller controller){
    	EMPLog.log(EMPConstance.EMP_PORTAL_MVC, EMPLog.INFO, 0, "Add new Controller " + controller);
    	// The dispatcher keys controllers by getName(), so adding a second controller with the
    	// same name replaces the first.
    	defaultDispatcher.addController(controller);
    	// Other Controller implementations are registered but receive none of the shared services.
    	if(controller instanceof EMPController){
    		EMPController empController = (EMPController) controller;
    		empController.setEMPFlowComponentFactory(componentFactory);
    		empController.setSessionManager(sessionManager);
    		empController.setTransactionManager(transactionManager);
    		empController.setRootPath(rootPath);
    	}
    }

    public EMPRequestDispatcher getDefaultDispatcher() {
        return defaultDispatcher;
    }

    /**
     * Replacing the dispatcher drops every controller added so far from getController lookups.
     */
    public void setDefaultDispatcher(EMPRequestDispatcher defaultDispatcher) {
        this.defaultDispatcher = defaultDispatcher;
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
    public Map getResources(){
    	return resources;
    }
    
    public void setResources(Map resources){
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

	public SessionManager getSessionManager() {
		return sessionManager;
	}

	public void setSessionManager(SessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}

	public TransactionManager getTransactionManager() {
		return transactionManager;
	}

	public void setTransactionManager(TransactionManager transactionManager) {
		this.transactionManager = transactionManager;
	}
	
	/**
	 * Returns null when no controller is registered under the name.
	 */
	public Controller getController(String name){
		Controller controller = defaultDispatcher.getController(name);
		return controller;
	}
}
