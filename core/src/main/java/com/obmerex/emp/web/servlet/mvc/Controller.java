package com.obmerex.emp.web.servlet.mvc;

import com.obmerex.emp.accesscontrol.AccessInfo;
import com.obmerex.emp.web.servlet.ModelAndView;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface Controller {
	/**
	 * Handle a single request and returns a model-and-view object. The implementing class is responsible for preparing the data
	 * of business logic processing results and storing it inside the model, selecting the appropriate view and
	 * returning the corresponding ModelAndView object.
	 * 
	 * @param request the request object to be handled
	 * @param response the response object to be returned
	 * @return The corresponding ModelAndView.
	 */
	public ModelAndView doRequest(HttpServletRequest request, HttpServletResponse response) throws Exception;

	/**
	 * Handle exception
	 * @param request
	 * @param response
	 * @param e exception
	 */
	public ModelAndView handleException(HttpServletRequest request, HttpServletResponse response, Exception e);

	
	/**
	 * Return the value of the name property
	 * @return a String value
	 */
	public String getName();

	/**
	 * Return the last modified date for the request
	 * @param req an HttpServletRequest variable
	 * @return a long value
	 */
	public long getLastModified(HttpServletRequest req);
	
	/**
	 * The end of the request
	 * @param mv The model and view
	 * @param req request
	 * @param timeUsed time that used
	 */
	public void endRequest(ModelAndView mv, HttpServletRequest req, long timeUsed) ;

	/**
	 * Return this request processor can process multi part itself or not
	 * @return a boolean value
	 */
	public boolean isSelfProcessMultiPart() ;

	/**
	 * Start monitoring.
	 */
	public void startMonitor();

	/**
	 * Stop monitoring.
	 */
	public void stopMonitor();

	/**
	 * Return whether monitoring is on.
	 *
	 * @return a boolean value
	 */
	public boolean getMonitorState();
	
	/**
	 * @return Returns the accessInfo.
	 */
	public AccessInfo getAccessInfo();

}
