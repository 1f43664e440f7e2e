/*
 * Defines how the framework obtains, tracks and discards sessions. getSession takes untyped
 * request and response objects, so one manager can serve both servlet and portlet requests.
 * Removal works either through a wrapper or by session id, and terminate shuts the manager down.
 */
package com.obmerex.emp.session;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 保存Session </p>
 */
public interface SessionManager {

	/**
     * 根据请求获取Session
     * @return
     */
    public Session getSession(Object request, Object response, boolean create);

    /**
     * 每个请求结束后
     * @param session
     */
    public void sessionRequestEnd(Session session);

    /**
     * 删除Session
     * @param session
     */
    public void removeSession(Session session);
    
    public int getSessionCount();
    
    /**
     * PortletSessionManager returns its live map here, keyed by session id and guarded by
     * synchronizing on the map itself.
     */
    public Map getSessions();
    
    public void setSessions(Map sessions);
    
    public void terminate();
    
    /**
     * 删除Session
     * @param key
     */
    public void removeSession(String key);
    
    
	public String encodeURL(HttpServletRequest request, HttpServletResponse response, String url,String interactionId);
	
	/**
	 * 获得添加在NOSESSION和STATLESS请求的参数，当跳转回html页面时，自动带上该参数，便于实现多次提交，取到原来的cache
	 * @param request
	 * @param serviceId
	 * @return
	 */
	public String getAppendPostField(HttpServletRequest request,String serviceId);
	
}
