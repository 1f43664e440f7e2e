package com.obmerex.emp.web.servlet.mvc;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.session.Session;
import com.obmerex.emp.web.servlet.ModelAndView;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 一个基于EMP框架和Spring MVC的流程处理的Controller类，添加了会话管理功能。
 * 
 * <pre>
 * 用法：
 * 1、直接配置<bean ...> element for the Controller
 * 例如：
 * 	&lt;bean id="loginAction" class="com.obmerex.emp.web.servlet.mvc.EMPSessionRequestController">  
 *	类属性： 
 *			&lt;property name="flowDefinition" value="loginFlow"/>  //必须，定义业务处理流程的名称
 *      &lt;property name="modelUpdater" value="" />  //optional, 定义用于将请求参数与业务处理流程中的数据模型相关联的类。Optional，如果没有定义，系统使用默认类 DefaultModelUpdater，见该类说明。
 *			&lt;property name="checkSession" value="true" />  //optioanl, 是否检查Session，如果没有Session，则不处理后续业务流程，默认为false
 *      
 *	顺序设定属性（使用中必须设置）： 如果前一个Controller执行后，需要执行相应的后续处理Controller，在此设定。
 *			&lt;property ref="orderService">
 *				&lt;list>
 *					&lt;ref bean="paymentSel"/>
 *				&lt;/list>
 *			&lt;/property>
 *	页面属性（见EMPRequestController说明）：         
 *			&lt;property name="success">
 *				&lt;ref bean="orderQryPage">
 *				&lt;/ref>
 *			&lt;/property>
 *			&lt;property name="error">
 *				&lt;ref bean="error">
 *				&lt;/ref>
 *			&lt;/property>
 *	&lt;/bean>
 * </pre>
 */

public class EMPSessionRequestController extends EMPRequestController {

    private String sessionIdFieldName = null;
    private String sessionContextName;
    

    /**
     * @return Returns the sessionContextName.
     */
    public String getSessionContextName() {
        return sessionContextName;
    }
    /**
     * @param sessionContextName The sessionContextName to set.
     */
    public void setSessionContextName(String sessionContextName) {
        this.sessionContextName = sessionContextName;
    }
    
    public EMPSessionRequestController(){
        super.setCheckSession(false);
       
    }
    
    public void setSessionIdFieldName(String sessionIdFieldName) {
        this.sessionIdFieldName = sessionIdFieldName;
    }
    
    protected Session doSessionCheck(HttpServletRequest request,HttpServletResponse response) throws Exception{
		if (super.isCheckVerifyPin() || super.isUseSoftKeyPin())
			return initSession(request,response);
		else
			return super.doSessionCheck(request,response);
    }
    
    /**
     * at the beginning of the request handle, initialize the session, and put the session level context 
     * into the session .
     * @param request
     * @return 返回session
     */
    protected Session initSession(HttpServletRequest request,HttpServletResponse response) throws Exception{
       
        if(sessionManager==null)
            throw new EMPException("Session manager not set for the EMP component factory! please set it in common Service and set aliasName as [EMPSessionManager] parameter in web.xml");
        Session session = sessionManager.getSession(request,response,false);
        Map kept = new HashMap();
        if(session!=null){		
        	Context tmpCtx = (Context)session.getAttribute(EMPConstance.ATTR_CONTEXT);
        	if(tmpCtx!=null)
        		try
        		{
        			tmpCtx.terminate();
        		}catch(Exception ee)
        		{
        			EMPLog.log(EMPConstance.EMP_MVC,EMPLog.WARNING,0,"Session controller: terminat session context failure! ",ee);
        		}
        	// The attributes set before this request (the verify pin, the soft keyboard) go on in
        	// the new session, which takes a new id.
        	for(Enumeration names = session.getAttributeNames(); names.hasMoreElements();){
        		String name = (String)names.nextElement();
        		if(!EMPConstance.ATTR_CONTEXT.equals(name))
        			kept.put(name, session.getAttribute(name));
        	}
        	sessionManager.removeSession(session);
        	HttpSession httpSession = request.getSession(false);
        	if(httpSession!=null)
        		httpSession.invalidate();
        }
        session = sessionManager.getSession(request,response,true);
        for(Iterator it = kept.entrySet().iterator(); it.hasNext();){
        	Map.Entry entry = (Map.Entry)it.next();
        	session.setAttribute((String)entry.getKey(), entry.getValue());
        }
        
        Context sessionContext = empFactory.getContext(null,sessionContextName);
        try{
        	if(sessionIdFieldName!=null)
        		sessionContext.setDataValue(sessionIdFieldName,session.getId());
        }catch(Exception e){
        	EMPLog.log(EMPConstance.EMP_MVC,EMPLog.WARNING,0,"Session controller: Data field [" + sessionIdFieldName + "] not found in session context! ",e);
        }
        session.setAttribute(EMPConstance.ATTR_CONTEXT,sessionContext);
        request.setAttribute(EMPConstance.EMP_SESSION, session);
        return session;
    }

    
    public String toString(){
        return "EMPSessionRequestController for ["+getName()+"]";
    }
    
	public ModelAndView handleException(HttpServletRequest request, HttpServletResponse response, Exception e) {	
	    try{
	        Session session = (Session)request.getAttribute(EMPConstance.EMP_SESSION);
	        if (session != null){
	        	sessionManager.removeSession(session);
	        	if(session!=null){
	        		Context tmpCtx = (Context)session.getAttribute(EMPConstance.ATTR_CONTEXT);
	        		if(tmpCtx!=null)
	        			tmpCtx.terminate();
	        	}
	        }
	    }catch(Exception ee){
	    	EMPLog.log(EMPConstance.EMP_MVC,EMPLog.WARNING,0,"Session controller: terminat session context failure! ",ee);
	    }
	    
	    return super.handleException(request,response,e);
	}
}
