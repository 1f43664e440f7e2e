package com.obmerex.emp.web.servlet;

import com.obmerex.emp.web.servlet.mvc.Controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 插入到请求处理的处理流程中的拦截器。
 */
public interface RequestInterceptor {

    //预处理
    public ModelAndView preHandle(HttpServletRequest request, HttpServletResponse response, Controller controller) throws Exception;

    //后处理
    public void postHandle(HttpServletRequest request, HttpServletResponse response, ModelAndView mav) throws Exception;

    //完成后处理
    public void completeHandle(HttpServletRequest request, HttpServletResponse response, Controller controller,Exception ex) throws Exception;

}
