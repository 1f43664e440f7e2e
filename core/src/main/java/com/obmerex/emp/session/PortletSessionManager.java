/*
 * Tracks servlet and portlet sessions in one map keyed by session id, and expires idle ones on a
 * background timer. getSession registers a session when it is called with create true. initialize
 * starts a Timer that runs SessionCheckTask, which takes a snapshot of the keys and removes each
 * session whose last access is older than sessionTimeOut. Removal terminates the Context stored
 * under ATTR_CONTEXT and strips the session's attributes. Writes to the map, and the checker's
 * reads, are done while synchronized on the map, because the timer thread and request threads
 * share it.
 */
package com.obmerex.emp.session;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.service.Service;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 将session保存到server端，并设置session timeout事件，当session timeout时删除后台保存的session信息 </p>
 */
public class PortletSessionManager implements SessionManager, Service {

	private String name;

	/**
	 * Values are raw HttpSession or PortletSession objects, not wrappers, and the checker branches
	 * on their type.
	 */
	private Map sessions = new HashMap();
	
	private Timer timer;
	
	/**
	 * Idle limit in milliseconds, default 900000 (15 minutes); it is also the delay before the
	 * first check runs.
	 */
	private int sessionTimeOut = 15 * 60 * 1000;
	
	/**
	 * Milliseconds between checks, default 60000, so a session can outlive its limit by up to
	 * about one interval: roughly 16 minutes with the defaults.
	 */
	private int sessionCheckInterval = 60 * 1000;
	
	private String alias;

	// 定时任务，检查所有的session
	private class SessionCheckTask extends TimerTask {
		public void run() {
			Object[] keys;
			// The keys are copied under the lock so the loop can run without holding it; request
			// threads can then add sessions without a ConcurrentModificationException on the
			// HashMap.
			synchronized (sessions) {
				keys = sessions.keySet().toArray();
			}
			for (int i = 0; i < keys.length; i++) {
			  try {
				Object value;
				// Each value is fetched again under the lock because it may have been removed
				// since the snapshot; a null value then skips both branches.
				synchronized (sessions) {
					value = sessions.get(keys[i]);
				}
				// HTTP sessions go through removeSession(Session), which also terminates their
				// Context and clears their attributes.
				if (value instanceof HttpSession) {
					HttpSession httpSession = (HttpSession) value;
					// Example: with the default limit, a session last touched 960000 ms ago
					// exceeds 900000 and is removed.
					if (System.currentTimeMillis() - httpSession.getLastAccessedTime() > sessionTimeOut)
						removeSession(new EMPHttpSession(httpSession));
					continue;
				}
				// Any other value is treated as a PortletSession; a different type throws
				// ClassCastException, which the generic catch below logs.
				PortletSession session = (PortletSession) value;
				if (session != null) {					
					if (System.currentTimeMillis() - session.getLastAccessedTime() > sessionTimeOut) {  
						EMPLog.log(EMPConstance.EMP_SESSION_MGR,EMPLog.INFO, 0, "Session time out: "+session.getId()+" in ["+name+"]");
					
						// The entry is removed under the session's own id, the same key that
						// getSession stored it under.
						synchronized (sessions) {
							sessions.remove(session.getId());
						}
						// The Context is read from APPLICATION_SCOPE, which is where
						// EMPPortletSession stores its attributes.
						Context sessionContext = (Context)session.getAttribute(EMPConstance.ATTR_CONTEXT,PortletSession.APPLICATION_SCOPE);
						if(sessionContext!=null){
							sessionContext.terminate();
						}
						Enumeration attrNames = session.getAttributeNames(PortletSession.APPLICATION_SCOPE);
						while(attrNames.hasMoreElements()){
							String attrName = (String)attrNames.nextElement();
							session.removeAttribute(attrName,PortletSession.APPLICATION_SCOPE);
						}
					}
				}
			  } catch (IllegalStateException e) {
				// the session was already invalidated elsewhere; drop its entry
				synchronized (sessions) {
					sessions.remove(keys[i]);
				}
			  } catch (Exception e) {
				// Failures are logged for each key separately, so one bad session does not stop
				// the rest of the sweep.
				EMPLog.log(EMPConstance.EMP_SESSION_MGR, EMPLog.ERROR, 0, "Failed to do session time out check", e);
			  }
			}
		}
	}

	public void removeSession(String sessionId) {
		// An id that is not in the map is ignored.
		Object session;
		synchronized (sessions) {
			session = sessions.get(sessionId);
		}
		if (session == null)
			return;
		// Wraps the raw session in its matching adapter, so that both kinds share the removal
		// steps below.
		removeSession(session instanceof PortletSession ? (Session) new EMPPortletSession((PortletSession) session)
				: new EMPHttpSession((HttpSession) session));
	}
	
	public void removeSession(Session session) {
		synchronized (sessions) {
			// The map entry is dropped first, so later lookups by this id find nothing while the
			// Context is being torn down.
			sessions.remove(session.getId());
		}	
		Context sessionContext = (Context)session.getAttribute(EMPConstance.ATTR_CONTEXT);
		if(sessionContext!=null){
			sessionContext.terminate();
		}
		session.removeAttribute(EMPConstance.ATTR_CONTEXT);
		// Every remaining attribute is then removed; the session itself is not invalidated here.
		Enumeration attrNames = session.getAttributeNames();
		while(attrNames.hasMoreElements()){
			String attrName = (String)attrNames.nextElement();
			session.removeAttribute(attrName);
		}
	}
    
	public int getSessionCount() {
        return sessions.size();
    }
	
	public void sessionRequestEnd(Session session) {
	}

	/**
	 * 将session保存在sessionManager中，在session timeout
	 * 的时候保存time of last access 用户访问网站后，session计时清零。 拦截session 的create,将新的session
	 * 保存到sessionManager session 为给定的sessionId，那么找到 request中对应的session
	 */
	public Session getSession(Object request, Object response, boolean create) {
		// Portlet requests are checked first; any other request object is cast to
		// HttpServletRequest.
		if(request instanceof PortletRequest){
			PortletRequest portletRequest = (PortletRequest)request;
			PortletSession session = portletRequest.getPortletSession(create);
			if(session!=null){
				// With create true, getPortletSession returns the existing session or a new one,
				// and either is stored under its id, so repeated calls overwrite the same entry.
				if(create){
					EMPLog.log(EMPConstance.EMP_SESSION_MGR,EMPLog.INFO,0,"Create new Session:"+session.getId()+" Total session size: "+(sessions.size()+1));
				    synchronized (sessions) {
				        sessions.put(session.getId(), session);
				    }
				}
				EMPPortletSession empSession = new EMPPortletSession(session);
				return empSession;
			}else{
				return null;
			}
		}else{
			HttpServletRequest httpRequest = (HttpServletRequest)request;
			HttpSession session = httpRequest.getSession(create);
		    if (session != null) {
			    // Unlike the portlet branch, create true here removes every attribute from the
			    // returned session before it is registered, even when the container returned an
			    // existing session.
			    if(create){ // 当创建一个新的session,清空所有的session attribute
				   Enumeration attrNames = session.getAttributeNames(); 
				   while(attrNames.hasMoreElements()){
					   String attrName = (String)attrNames.nextElement();
					   session.removeAttribute(attrName); 
				   }
			    }
			    if(create){
				   EMPLog.log(EMPConstance.EMP_SESSION_MGR,EMPLog.INFO,0,"Create new Session:"+session.getId()+" Total session size: "+(sessions.size()+1));
			    
				   synchronized (sessions) {
				      sessions.put(session.getId(), session);
			       }
			    }
		
			    EMPHttpSession empSession = new EMPHttpSession(session);
			    return empSession;
		    } else
			    return null;	
		}
	}

	public void initialize() {
		EMPLog.log(EMPConstance.EMP_SESSION_MGR,EMPLog.INFO, 0, "Start up session checker for HTTPSessionManager[" + name + "] sessionTimeOut=" + sessionTimeOut+" check interval="+sessionCheckInterval);
		// new Timer() runs on a non-daemon thread, which keeps running until terminate cancels it.
		timer = new Timer();
		// The first check runs after sessionTimeOut ms and later checks every sessionCheckInterval
		// ms. Setters called after this change the timeout threshold but not the schedule.
		timer.schedule(new SessionCheckTask(), sessionTimeOut, sessionCheckInterval);
	}

	public String encodeURL(HttpServletRequest request, HttpServletResponse response, String url,
							String interactionId) {
		// request and interactionId are not used; only the container's URL rewriting is applied.
		return response.encodeURL(url);
	}

	public int getSessionCheckInterval() {
		return sessionCheckInterval;
	}

	public void setSessionCheckInterval(int sessionCheckInterval) {
		this.sessionCheckInterval = sessionCheckInterval;
	}

	public int getSessionTimeOut() {
		return sessionTimeOut;
	}

	public void setSessionTimeOut(int sessionTimeOut) {
		this.sessionTimeOut = sessionTimeOut;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAppendPostField(HttpServletRequest request, String serviceId) {
		return "";
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map getSessions() {
		return sessions;
	}

	@SuppressWarnings("unchecked")
	public void setSessions(Map sessions) {
		this.sessions = sessions;
	}

	public void terminate() {
		// A second call, or a call made before initialize, finds timer null and returns.
		if (timer == null)// already terminated
			return;
		EMPLog.log(EMPConstance.EMP_SESSION_MGR,EMPLog.INFO,0, "Terminate the EMPSessionManager ["+name+"]");
		try{
		    timer.cancel();
		    timer = null;
		    // The old map is replaced, not cleared: tracked sessions are forgotten without their
		    // Contexts being terminated, and a map obtained earlier through getSessions keeps its
		    // entries.
		    sessions = new HashMap();
		}catch(Exception exception){
		    EMPLog.log(EMPConstance.EMP_SESSION_MGR,EMPLog.INFO,0, "failed to Terminate the EMPSessionManager ["+name+"]",exception);
		}
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getAlias() {
		return alias;
	}

	public boolean isSingleton() {
		return true;
	}
}
