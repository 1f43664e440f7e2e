/*
 * Contract for finding the locale of a request and for persisting a chosen one, as the cookie and
 * session resolvers do.
 */
package com.obmerex.emp.web.servlet;

import com.obmerex.emp.session.SessionManager;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * LocaleResolver.java
 *	描述： 用来获取用户的参考本地信息的工具类
 *
 */
public interface LocaleResolver {

    public Locale resolveLocale(HttpServletRequest request, HttpServletResponse response, SessionManager sessionManager);

    /**
     * Implementations may do nothing here, as the session resolver does.
     */
    public void setLocale(HttpServletRequest request, HttpServletResponse response,Locale locale);
}
