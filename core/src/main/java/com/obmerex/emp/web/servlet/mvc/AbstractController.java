package com.obmerex.emp.web.servlet.mvc;

import com.obmerex.emp.accesscontrol.AccessInfo;
import com.obmerex.emp.component.factory.ComponentFactory;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.session.SessionManager;
import com.obmerex.emp.transaction.TransactionManager;
import com.obmerex.emp.web.jsptags.ResourceDefine;
import com.obmerex.emp.web.servlet.ModelAndView;

import java.util.HashMap;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AbstractController implements Controller {
	protected SessionManager sessionManager;

	protected ComponentFactory componentFactory;

	protected TransactionManager transactionManager;
	
	/**
	 *  This is the name of the controller
	 */
	protected String name;
	
	/**
	 *  This is the type of the controller
	 */
	protected String type;
	
	private boolean isMBean = false;
	private String MBeanName;
	
	protected boolean openMonitor = false;
	protected AccessInfo accessInfo = null;

	public AbstractController() {
		super();
	}

	/**
	 * Handle a single request and returns a model-and-view object. The implementing class is responsible for preparing the data
	 * of business logic processing results and storing it inside the model, selecting the appropriate view and
	 * returning the corresponding ModelAndView object.
	 * 
	 * @param request the request object to be handled
	 * @param response the response object to be returned
	 * @return The corresponding ModelAndView.
	 */
	public ModelAndView doRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		return null;
	}

	/**
	 * Handle exception
	 * @param request
	 * @param response
	 * @param e exception
	 */
	public ModelAndView handleException (HttpServletRequest request, HttpServletResponse response, Exception e) {
		return null;
	}

	public void endRequest (ModelAndView mv, HttpServletRequest request, long timeUsed) {
		
	}
	/**
	 * return the value of the ComponentFactory property
	 * @return a ComponentFactory value
	 */
	public ComponentFactory getComponentFactory() {
		return componentFactory;
	}

	/**
	 * set the value of the ComponentFactory property
	 * @param newValue the new value of the ComponentFactory property
	 */
	public void setComponentFactory(ComponentFactory newValue) {
		this.componentFactory = newValue;
	}

	/**
	 * Return the value of the SessionManager property
	 * @return a SessionManager value
	 */
	public SessionManager getSessionManager() {
		return sessionManager;
	}

	/**
	 * Set the value of the SessionManager property
	 * @param newValue the new value of the SessionManager property
	 */
	public void setSessionManager(SessionManager newValue) {
		this.sessionManager = newValue;
	}

	/**
	 * Return the value of the TransactionManager property
	 * @return a TransactionManager value
	 */
	public TransactionManager getTransactionManager() {
		return transactionManager;
	}

	/**
	 * Set the value of the TransactionManager property
	 * @param newValue the new value of the TransactionManager property
	 */
	public void setTransactionManager(TransactionManager newValue) {
		this.transactionManager = newValue;
	}

	public long getLastModified(HttpServletRequest req) {
		return -1;
	}

	/**
	 * Return the value of the name property
	 * @return a String value
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the value of the name property
	 * @param newValue the new value of the name property
	 */
	public void setName(String newValue) {
		this.name = newValue;
	}

	/**
	 * Set the name property from the id
	 * @param value a String value
	 */
	public void setId(String value) {
		this.name = value;
	}

	/**
	 * return a string represent the current object
	 * @return a String value
	 */
	public String toString() {
		return new StringBuilder("RequestController for [").append(getName()).append("]").toString();
	}
	
	public String getResourceValue(HttpServletRequest request, String resId) {
		if(resId == null || resId.length() == 0) return resId;
		if(resId.charAt(0) == '@') resId = resId.substring(1);
		HashMap resources = (HashMap)request.getAttribute(EMPConstance.ATTR_RESOURCE);
		if(resources == null) {
			System.out.println("External Resource  not initialized!");
			return resId;
		}
		String language = this.getLanguage(request);
		
		ResourceDefine res = (ResourceDefine)resources.get(resId);
		if(res == null) return resId;
		String value = res.getResource(language);
		if(value == null) {
			System.out.println(new StringBuilder("External Resource  for [").append(resId).append("] language [").append(language).append("] not found!").toString());
			value = resId;
		}
		return value;
	}
	
	/**
	 * Get language from the request.
	 *
	 * @param request a HttpServletRequest value
	 * @return a String value
	 */
	public String getLanguage(HttpServletRequest request) {
		String language = null;
		Locale locale = (Locale)request.getAttribute(EMPConstance.ATTR_LOCALE);
		if(locale == null) locale = Locale.getDefault();
		language = locale.toString();
		return language;
	}
	
	public boolean isSelfProcessMultiPart() {
		return false;
	}
	
	/**
	 * Return the value of the type property
	 * @return a String value
	 */
	public String getType() {
		return type;
	}

	/**
	 * Set the value of the type property
	 * @param newValue the new value of the type property
	 */
	public void setType(String newValue) {
		this.type = newValue;
	}

	/**
	 * Return the value of the isMBean property
	 * @return a boolean value
	 */
	public boolean isMBean() {
		return isMBean;
	}

	/**
	 * Set the value of the isMBean property
	 * @param newValue the new value of the isMBean property
	 */
	public void setMBean(boolean newValue) {
		this.isMBean = newValue;
	}

	/**
	 * Return the value of the MBeanName property
	 * @return a String value
	 */
	public String getMBeanName() {
		return MBeanName;
	}

	/**
	 * Set the value of the MBeanName property
	 * @param newValue the new value of the MBeanName property
	 */
	public void setMBeanName(String newValue) {
		this.MBeanName = newValue;
	}
	
	/**
	 * Start monitoring with a fresh access info.
	 */
	public void startMonitor() {
		accessInfo = new AccessInfo();
		openMonitor = true;
	}

	/**
	 * Stop monitoring and drop the access info.
	 */
	public void stopMonitor() {
		openMonitor = false;
		accessInfo = null;
	}

	/**
	 * Return whether monitoring is on.
	 *
	 * @return a boolean value
	 */
	public boolean getMonitorState() {
		return openMonitor;
	}
	
	/**
	 * @return Returns the accessInfo.
	 */
	public AccessInfo getAccessInfo() {
		return accessInfo;
	}
}
