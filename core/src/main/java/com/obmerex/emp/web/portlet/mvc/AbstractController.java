/*
 * Gives controllers do-nothing defaults for the action, render and end-of-request steps, holders
 * for the session, component, transaction and auth managers, and a lookup of external texts in the
 * request's language. The text lookup reads both the resource map and the locale from request
 * attributes, so those attributes must be set before it is called. On any miss it falls back to
 * the id itself rather than failing.
 */
package com.obmerex.emp.web.portlet.mvc;

import com.obmerex.emp.auth.AuthManager;
import com.obmerex.emp.component.factory.ComponentFactory;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.session.SessionManager;
import com.obmerex.emp.transaction.TransactionManager;
import com.obmerex.emp.web.jsptags.ResourceDefine;
import com.obmerex.emp.web.portlet.ModelAndView;

import java.util.HashMap;
import java.util.Locale;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.servlet.http.HttpServletRequest;

public class AbstractController implements Controller {
	
	protected SessionManager sessionManager;
	protected ComponentFactory componentFactory;
	protected TransactionManager transactionManager;
	protected AuthManager authManager;
	
	protected String name;
	protected String type;
	
	public void doActionRequest(ActionRequest request, ActionResponse response) throws Exception {
	}
	
	public ModelAndView doRenderRequest(RenderRequest request,
			RenderResponse response) throws Exception {
		return null;
	}

	public void endRequest(ModelAndView mv, RenderRequest request) {		
	}

	
	public ComponentFactory getComponentFactory() {
		return componentFactory;
	}

	public void setComponentFactory(ComponentFactory componentFactory) {
		this.componentFactory = componentFactory;
	}

	public AuthManager getAuthManager() {
		return authManager;
	}

	public void setAuthManager(AuthManager authManager) {
		this.authManager = authManager;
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
	
	public long getLastModified(HttpServletRequest request) {
		return -1;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * A second setter for the same name field, so an id attribute and a name attribute overwrite
	 * each other, and the last one set wins.
	 */
	public void setId(String value) {
		this.name = value;
	}
	
	public String toString(){
		return "RequestController for ["+getName()+"]";
	}
	
    public String getResourceValue(HttpServletRequest request, String resId){
    	if(resId == null || resId.length() == 0){
    		return resId;
    	}
    	if(resId.charAt(0) == '@'){
    		resId = resId.substring(1);
    	}
    	// The map from id to ResourceDefine is read from this request attribute; anything other
    	// than a HashMap stored there makes the cast throw.
    	HashMap resources = (HashMap)request.getAttribute(EMPConstance.ATTR_RESOURCE);
    	if(resources == null){
    		System.out.println("External Resource  not initialized!");
    		return resId;
    	}
    	
    	String language = getLanguage(request);
    	ResourceDefine res = (ResourceDefine)resources.get(resId);
    	if(res == null){
    		return resId;
    	}
    	String value = res.getResource(language);
    	if (value == null) {
		    System.out.println(
			  "External Resource " + " for ["+resId+"] "+ "language ["+language+"]"+ 
			  " not found!");
		    value = resId;
		}

		return value;
    }
    
    /**
     * Builds the language key in Locale.toString form, such as zh_CN, from the request's locale
     * attribute, using the JVM default locale when that attribute is absent.
     */
    public String getLanguage(HttpServletRequest request){
    	String language = null;
    	Locale locale = (Locale)request.getAttribute(EMPConstance.ATTR_LOCALE);
		if ((locale == null))
			locale = Locale.getDefault();
		language = locale.toString();
		
		return language;		
    }

	public boolean isSelfProcessMultiPart(){
		return false;
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
}
