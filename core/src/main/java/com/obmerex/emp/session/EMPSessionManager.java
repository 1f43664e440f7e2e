/*
 * Keeps EMPSession objects in a map keyed by a random id. getSession finds the id from a cookie,
 * URL attribute or parameter, or from a non-HTTP caller. It discards a session that has expired or
 * comes from a different client IP, then creates one if asked. Expiry is handled both on lookup
 * and by a daemon timer running clearSessionOfTimeout. Removal goes through removeTimeoutSession
 * or removeSession: the listener is notified first, then the entry is unregistered, the stored
 * Context is terminated and the attributes are cleared.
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
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Keeps EMP's own server-side sessions (EMPSession) by id. Callers without an HTTP request (TCP/IP
 * server, web service) pass the session id itself; HTTP requests carry it in a cookie
 * (sessionTraceType 0) or in the request attribute "SID" / parameter sessionIdLabel (type 1). A
 * timer removes sessions idle longer than sessionTimeOut ms.
 */
public class EMPSessionManager implements SessionManager, Service {

	protected String name;

	protected String alias;

	protected Map sessions = new HashMap();

	protected Timer timer;

	/**
	 * Idle limit in milliseconds: 15 * 60 * 1000 = 900000, i.e. 15 minutes since
	 * getLastAccessTime.
	 */
	protected int sessionTimeOut = 15 * 60 * 1000;

	/**
	 * Also the first delay of the timer. With the defaults the timer may remove an idle session up
	 * to 16 minutes after its last access, though a lookup after 15 minutes already discards it.
	 */
	protected int sessionCheckInterval = 60 * 1000;

	/** 0: session id in a cookie; 1: session id as URL parameter */
	protected int sessionTraceType = 0;

	protected String sessionIdLabel = EMPConstance.EMP_SESSION_ID_LABEL;

	/**
	 * In URL mode, requires the URL id to equal the cookie, and makes a new session still set the
	 * cookie.
	 */
	protected boolean bindCookie = false;

	/**
	 * When set, a new session records the client address under _CLTIP, and a lookup from another
	 * address yields no session, or a new one if create is true.
	 */
	protected boolean bindClientIP = false;

	protected SessionTimeoutListener sessionTimeoutListener;

	private class SessionCheckTask extends TimerTask {
		public void run() {
			clearSessionOfTimeout();
		}
	}

	public Session getSession(Object requestObj, Object responseObj, boolean create) {
		HttpServletRequest request = null;
		String sessionId = null;
		// Non-HTTP callers pass the session id itself as requestObj, and its toString is used as
		// the key.
		if (requestObj instanceof HttpServletRequest) {
			request = (HttpServletRequest) requestObj;
			sessionId = getSessionId(request);
		} else if (requestObj != null) {
			sessionId = requestObj.toString();
		}

		EMPSession session = null;
		if (sessionId != null) {
			// Each read and write of the map locks the map object.
			synchronized (sessions) {
				session = (EMPSession) sessions.get(sessionId);
			}
			// An expired session found here is removed at once, with the listener notified and its
			// context terminated, rather than left for the timer.
			if (session != null && checkTimeout(session)) {
				removeTimeoutSession(session);
				session = null;
			}
			if (session != null && bindClientIP && request != null
					&& !request.getRemoteAddr().equals(session.getAttribute("_CLTIP"))) {
				EMPLog.log(EMPConstance.EMP_SESSION_MGR, EMPLog.ERROR, 0, "Invalid Session from IP " + session.getAttribute("_CLTIP") + " to " + request.getRemoteAddr());
				session = null;
			}
			// Refreshing the access time also clears isNew, so only the request that created the
			// session sees it as new.
			if (session != null)
				session.setLastAccessTime(System.currentTimeMillis());
		}
		if (session == null && create) {
			session = new EMPSession(generateSessionId());
			if (request != null && bindClientIP)
				session.setAttribute("_CLTIP", request.getRemoteAddr());
			// The cookie is added only in cookie mode, or when bindCookie needs it for the check
			// in getSessionId.
			if (responseObj instanceof HttpServletResponse && (sessionTraceType == 0 || bindCookie))
				((HttpServletResponse) responseObj).addCookie(new Cookie(sessionIdLabel, session.getId()));
			EMPLog.log(EMPConstance.EMP_SESSION_MGR, EMPLog.DEBUG, 0, "Create new Session:" + session.getId() + " Total session size: " + (sessions.size() + 1));
			synchronized (sessions) {
				sessions.put(session.getId(), session);
			}
		}
		// Stored on the request so that encodeURL and getAppendPostField can find the session
		// later in the same request.
		if (session != null && request != null)
			request.setAttribute(EMPConstance.ATTR_SESSION, session);
		return session;
	}

	/**
	 * The session id of an HTTP request: its cookie, or in URL mode the request attribute "SID" or
	 * the parameter; with bindCookie the URL id must equal the cookie.
	 */
	protected String getSessionId(HttpServletRequest request) {
		String cookieId = null;
		Cookie[] cookies = request.getCookies();
		// If the label appears in several cookies, the last one wins.
		for (int i = 0; cookies != null && i < cookies.length; i++) {
			if (sessionIdLabel.equals(cookies[i].getName()))
				cookieId = cookies[i].getValue();
		}
		if (sessionTraceType == 0)
			return cookieId;
		// In URL mode the request attribute SID takes precedence over the parameter.
		String sessionId = (String) request.getAttribute("SID");
		if (sessionId == null)
			sessionId = request.getParameter(sessionIdLabel);
		// Example: with bindCookie, a parameter id abc and a cookie xyz return null, so getSession
		// treats the request as having no session. A missing cookie also fails when a URL id is
		// present.
		if (bindCookie && sessionId != null && !sessionId.equals(cookieId))
			return null;
		return sessionId;
	}

	protected boolean checkTimeout(EMPSession session) {
		// The comparison is strictly greater: with 900000 ms, a session idle exactly 900000 ms is
		// still live.
		return System.currentTimeMillis() - session.getLastAccessTime() > sessionTimeOut;
	}

	public void clearSessionOfTimeout() {
		Object[] ids;
		try {
			synchronized (sessions) {
				// The ids are snapshotted under the lock so the loop can remove entries. Each id
				// is looked up again because a request may have removed it in the meantime.
				ids = sessions.keySet().toArray();
			}
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_SESSION_MGR, EMPLog.ERROR, 0, "Failed to do session time out check", e);
			return;
		}
		for (int i = 0; i < ids.length; i++) {
			try {
				EMPSession session;
				synchronized (sessions) {
					session = (EMPSession) sessions.get(ids[i]);
				}
				if (session != null && checkTimeout(session))
					removeTimeoutSession(session);
			} catch (Exception e) {
				EMPLog.log(EMPConstance.EMP_SESSION_MGR, EMPLog.ERROR, 0, "Failed to do session time out check", e);
			}
		}
	}

	private void removeTimeoutSession(EMPSession session) {
		EMPLog.log(EMPConstance.EMP_SESSION_MGR, EMPLog.DEBUG, 0, "Session time out: " + session.getId() + " in [" + name + "]");
		// The listener runs before removal, while the session's Context is still stored and not
		// yet terminated.
		if (sessionTimeoutListener != null)
			sessionTimeoutListener.sessionTimeout(session.getId(), (Context) session.getAttribute(EMPConstance.ATTR_CONTEXT));
		removeSession(session);
	}

	public void removeSession(String sessionId) {
		Session session;
		synchronized (sessions) {
			session = (Session) sessions.get(sessionId);
		}
		if (session != null)
			removeSession(session);
	}

	public void removeSession(Session session) {
		synchronized (sessions) {
			// The entry is unregistered first, so lookups no longer find the session while its
			// context is terminated and its attributes are cleared.
			sessions.remove(session.getId());
		}
		Context sessionContext = (Context) session.getAttribute(EMPConstance.ATTR_CONTEXT);
		if (sessionContext != null)
			sessionContext.terminate();
		// For an EMPSession the names are a copy of the keys, so removing attributes during the
		// walk does not disturb it.
		Enumeration names = session.getAttributeNames();
		while (names.hasMoreElements())
			session.removeAttribute((String) names.nextElement());
	}

	public void sessionRequestEnd(Session session) {
	}

	public String generateSessionId() {
		// A random UUID with the hyphens removed gives 32 hexadecimal characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

	public void initialize() {
		EMPLog.log(EMPConstance.EMP_SESSION_MGR, EMPLog.INFO, 0, "Start up session checker for EMPSessionManager[" + name + "] sessionTimeOut=" + sessionTimeOut + " check interval=" + sessionCheckInterval);
		// A daemon timer does not keep the JVM alive. The first check runs after one interval,
		// then one runs every interval.
		timer = new Timer(true);
		timer.schedule(new SessionCheckTask(), sessionCheckInterval, sessionCheckInterval);
	}

	public void terminate() {
		if (timer == null)
			return;
		EMPLog.log(EMPConstance.EMP_SESSION_MGR, EMPLog.INFO, 0, "Terminate the EMPSessionManager [" + name + "]");
		timer.cancel();
		timer = null;
		// Remaining sessions are dropped without terminating their contexts or notifying the
		// listener.
		sessions = new HashMap();
	}

	/**
	 * In URL mode the session id of the request is appended as parameter sessionIdLabel.
	 */
	public String encodeURL(HttpServletRequest request, HttpServletResponse response, String url, String interactionId) {
		Session session = (Session) request.getAttribute(EMPConstance.ATTR_SESSION);
		if (sessionTraceType != 1 || session == null)
			return url;
		// Example: with label L and id abc, /a?x=1 becomes /a?x=1&L=abc and /a becomes /a?L=abc.
		// The URL changes only in URL mode and only when getSession stored a session on this
		// request.
		return url + (url.indexOf('?') == -1 ? "?" : "&") + sessionIdLabel + "=" + session.getId();
	}

	public String getAppendPostField(HttpServletRequest request, String serviceId) {
		Session session = (Session) request.getAttribute(EMPConstance.ATTR_SESSION);
		if (sessionTraceType != 1 || session == null)
			return "";
		// A hidden form field carries the id, so POSTed forms keep the session in URL mode.
		return "<input type=\"hidden\" name=\"" + sessionIdLabel + "\" value=\"" + session.getId() + "\"/>";
	}

	public int getSessionCount() {
		return sessions.size();
	}

	public Map getSessions() {
		return sessions;
	}

	/**
	 * The new map also becomes the object that every lock in this class synchronizes on.
	 */
	public void setSessions(Map sessions) {
		this.sessions = sessions;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The id given to this service is kept as its name.
	 */
	public void setId(String id) {
		setName(id);
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public boolean isSingleton() {
		return true;
	}

	public void setSessionTimeOut(int sessionTimeOut) {
		this.sessionTimeOut = sessionTimeOut;
	}

	public void setSessionCheckInterval(int sessionCheckInterval) {
		this.sessionCheckInterval = sessionCheckInterval;
	}

	public void setSessionTraceType(int sessionTraceType) {
		this.sessionTraceType = sessionTraceType;
	}

	public void setSessionIdLabel(String sessionIdLabel) {
		this.sessionIdLabel = sessionIdLabel;
	}

	public void setBindCookie(boolean bindCookie) {
		this.bindCookie = bindCookie;
	}

	public void setBindClientIP(boolean bindClientIP) {
		this.bindClientIP = bindClientIP;
	}

	public void setSessionTimeoutListener(SessionTimeoutListener sessionTimeoutListener) {
		this.sessionTimeoutListener = sessionTimeoutListener;
	}
}
