/*
 * Maps request URIs to controllers by action id and holds the interceptors applied around request
 * handling. Controllers are registered under their names with addController. getController reduces
 * a URI to the same form of name before looking it up.
 */
package com.obmerex.emp.web.servlet;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.web.servlet.mvc.Controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 提供一个通用的请求分发机制，负责请求与MVC框架中的其他对象进行交互。
 */
public class EMPRequestDispatcher {
    private List requestInterceptors = new ArrayList();
    private Map controllers = new HashMap();

    public EMPRequestDispatcher(){

    }

    /**
     * 根据ActionId获取一个请求控制器对象。
     * @param request 请求对象
     */
    public Controller getController(HttpServletRequest request){
        //根据请求构造ActionId(URI)
        String reqURI = request.getRequestURI().split(";")[0]; // without a ;jsessionid=... path parameter
        String contextPath = request.getContextPath();

        String reqStr = reqURI;
        if(reqURI.startsWith(contextPath))
            reqStr = reqURI.substring(contextPath.length());
        // Worked example: "/app/user/login.do;jsessionid=x" with context path "/app" becomes
        // "/user/login.do". It then loses the part after the last dot to give "/user/login", and
        // then the leading slash to give "user/login".
        int idx = reqStr.lastIndexOf('.');
        if(idx != -1)
        	reqStr = reqStr.substring(0,idx);
        if(reqStr.startsWith("/"))
        	reqStr = reqStr.substring(1);

        // The derived action id is kept on the request even when no controller matches, and in
        // that case null is returned.
        request.setAttribute(EMPConstance.ATTR_ACTIONID, reqStr);

        return (Controller)controllers.get(reqStr);
    }

    public Controller getController(String actionId){
        return (Controller)controllers.get(actionId);
    }

    public List getRequestInterceptors(){
        return requestInterceptors;
    }

    public void addController(Controller controller){
        String controllerName = controller.getName();

        // A duplicate name is logged, yet the put below still replaces the earlier controller.
        if(controllers.get(controllerName) != null)
            EMPLog.log(EMPConstance.EMP_MVC,EMPLog.ERROR,0,"Duplicated MVC id for ["+controllerName+"]!");

        controllers.put(controller.getName(),controller);
    }

    public void addRequestInterceptor(RequestInterceptor interceptor){
        requestInterceptors.add(interceptor);
    }

    public void setControllerMonitorStarted(boolean value){
        // Starts or stops the monitor of every registered controller, with the keys copied to an
        // array first.
        Object[] keys = controllers.keySet().toArray();

        for(int i=0;i < keys.length;i++){
            Controller controller = (Controller)controllers.get(keys[i]);
            if(value)
                controller.startMonitor();
            else
                controller.stopMonitor();
        }
    }
}
