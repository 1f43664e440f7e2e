/*
 * Resolves, creates, checks and removes sessions whose existence and expiry live in Redis, while a
 * local map keeps the session objects for reuse. A request's id comes from a cookie, or from a
 * request attribute or parameter, and can be checked against a bound cookie and the client IP.
 * Lookup tries the request attribute, then the local map, then Redis, and each hit pushes the
 * Redis expiry forward. A timer task started by initialize drops locally expired entries from the
 * map without touching Redis. Gets, puts and removals on the shared sessions map are synchronized
 * on the map.
 */
package com.obmerex.emp.session;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RedisEMPSessionManager extends EMPSessionManager {

  // 工厂名
  protected String factoryName = "CMISBiz";

  // 是否使用缓存
  protected boolean useCache = true;

  /**
   * Passed unchanged, with factoryName, useCache and keySpecialCharacter, into every
   * RedisEMPSession this manager builds.
   */
  protected String contextNameKey = "_sessionContextName_";

  protected String keySpecialCharacter = ":";

  /**
   * Takes a String id, an HttpServletRequest, or any other object whose toString is the id.
   * Returns null when no session is found and createWhenNotCreate is false, or when the client IP
   * check fails.
   */
  public Session getSession(Object requestObj, Object responseObj, boolean createWhenNotCreate) {
    //当前请求SessionID
    String sessionId = null;
    // Stays null for input that is not a request, so the IP binding, the request cache and reuse
    // of an attached session are all skipped.
    HttpServletRequest request = null;
    Session session = null;

    if (requestObj instanceof String) {
      sessionId = (String) requestObj;
    } else if (requestObj instanceof HttpServletRequest) {
      request = (HttpServletRequest) requestObj;
      //cookie模式
      if (sessionTraceType == 0) {
        // 先在 request 中拿到sessionIdLabel(_www_sessionid) cookie
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
          for (int i = 0; i < cookies.length; i++) {
            if (sessionIdLabel.equals(cookies[i].getName())) {
              // 用cookie 自带的value 激活了session .
              sessionId = cookies[i].getValue();
              break;
            }
          }
        }
      } else { //URL参数模式
        //获取Session id
        sessionId = (String) request.getAttribute("SID");
        if (sessionId == null) {
          sessionId = request.getParameter(sessionIdLabel);
        }

        //Cookie绑定
        if (bindCookie && sessionId != null) {
          // In URL mode with bindCookie, the id must also be the value of a cookie whose name
          // matches sessionIdLabel, ignoring case. For example, URL id A with cookie value B
          // leaves curSid as B, and the id is discarded. A null cookie array throws inside the
          // try, which also discards the id.
          String curSid = null;
          try {
            Cookie[] cookies = request.getCookies();
            for (Cookie cookie : cookies) {
              if (this.sessionIdLabel.equalsIgnoreCase(cookie.getName())) {
                curSid = cookie.getValue();
                if (sessionId.equals(curSid))
                  break;
              }
            }
          } catch (Exception e) {
            sessionId = null;
          }

          if (sessionId != null && !sessionId.equals(curSid)) {
            EMPLog.log(EMPConstance.EMP_SESSION_MGR, EMPLog.INFO, 0, "Invalid Session for cookie bind [" + sessionId + "][" + curSid + "]");
            sessionId = null;
          }
        }
      }
    } else if (requestObj != null) {
      sessionId = requestObj.toString();
    }

    //查找Session
    if (sessionId == null) {
      if (createWhenNotCreate) {
        // With no id, a session already stored on this request by an earlier call is reused before
        // a new one is made.
        session = request == null ? null : (EMPSession) request.getAttribute(EMPConstance.ATTR_SESSION);
        if (session == null) {
          session = createNewRedisSession(responseObj);
        } else {
          sessionId = session.getId();
        }

        // Recording the current IP here lets the IP check below pass for this request.
        if (this.bindClientIP && request != null) {
          String reqIP = request.getRemoteAddr();
          session.setAttribute("_CLTIP", reqIP);
        }
      }
    } else {

      // An id that has expired or is gone from Redis gives null, and it is replaced by a new
      // session with a new id only when creation was requested.
      session = getSession(request, sessionId);
      if (session == null && createWhenNotCreate) {
        session = createNewRedisSession(responseObj);
        if (this.bindClientIP && request != null) {
          session.setAttribute("_CLTIP", request.getRemoteAddr());
        }
      }

    }

    //使用IP绑定
    if (session != null) {
      if (bindClientIP && request != null) {
        String saveIP = (String) session.getAttribute("_CLTIP");
        String reqIP = request.getRemoteAddr();
        // A session with no stored _CLTIP value also fails this comparison.
        if (!reqIP.equals(saveIP)) {
          EMPLog.log(EMPConstance.EMP_SESSION_MGR, EMPLog.ERROR, 0, "Invalid Session from IP " + saveIP + " to " + reqIP);
          session = null;
        }
      }

      if (request != null) {
        // Later calls in the same request then skip the map and Redis.
        request.setAttribute(EMPConstance.ATTR_SESSION, session);
      }

    }
    return session;
  }








  /**
   * A hit in the local map is dropped if checkTimeout says it has expired. A hit only in Redis is
   * wrapped in a new RedisEMPSession and cached in the map. Each session found this way gets its
   * Redis expiry reset to sessionTimeOut milliseconds and its last access time set to now. A
   * session taken from the request attribute skips both.
   */
  private Session getSession(HttpServletRequest request, String sessionId) {
    EMPSession session = request == null ? null : (EMPSession) request.getAttribute(EMPConstance.ATTR_SESSION);
    if (session == null) {
      synchronized (sessions) {
        session = (EMPSession) sessions.get(sessionId);
      }
      if (session == null) {
        boolean isExistsSession = RedisEMPSessionUtil.existsSession(sessionId);
        if (isExistsSession) {
          session = new RedisEMPSession(sessionId, useCache, factoryName, contextNameKey, keySpecialCharacter);
          synchronized (sessions) {
            sessions.put(sessionId, session);
          }
        }
      } else {
        if (checkTimeout(session)) {
          session = null;
        }
      }
      if (session != null) {
        // 更新 session timeout
        RedisEMPSessionUtil.setTimeOut(session.getId(), sessionTimeOut);
        session.setLastAccessTime(System.currentTimeMillis());
        EMPLog.log(EMPConstance.EMP_SESSION_MGR, EMPLog.DEBUG, 0, "Update timeOut " + sessionId);
      } else {
        EMPLog.log(EMPConstance.EMP_SESSION_MGR, EMPLog.DEBUG, 0, "Session timeOut " + sessionId);
      }
    } else {
      EMPLog.log(EMPConstance.EMP_SESSION_MGR, EMPLog.DEBUG, 0, "Get session from request");
    }
    return session;
  }


  /**
   * Ids missing from the local map are only expired in Redis; known ones get the full cleanup.
   */
  public void removeSession(String sessionId) {
    Session session;
    synchronized (sessions) {
      session = (Session) sessions.get(sessionId);
    }
    if (session == null) {
      RedisEMPSessionUtil.setTimeOut(sessionId, 0L);
    } else {
      removeSession(session);
    }
  }

  public void removeSession(Session session) {
    if (session != null) {
      // A zero millisecond expiry makes Redis delete the key at once, so later lookups of this id
      // fail.
      RedisEMPSessionUtil.setTimeOut(session.getId(), 0L);
      synchronized (sessions) {
        sessions.remove(session.getId());
      }

      Context sessionContext = (Context) session.getAttribute(EMPConstance.ATTR_CONTEXT);
      if (sessionContext != null) {
        sessionContext.terminate();
      }
    }
  }

  /**
   * Unlike removeSession, this leaves the Redis key alone, so a later getSession can rebuild the
   * session from Redis while the key lives.
   */
  public void removeCacheSession(Session session) {
    if (session != null) {

      synchronized (sessions) {
        sessions.remove(session.getId());
      }

      Context sessionContext = (Context) session.getAttribute(EMPConstance.ATTR_CONTEXT);
      if (sessionContext != null) {
        sessionContext.terminate();
      }
    }
  }

  public void sessionRequestEnd(Session session) {
  }

  /**
   * Keys are copied under the lock so the map can change during the scan, and each entry is
   * fetched again in case it was removed meanwhile. A failure on one entry is logged, and the scan
   * goes on with the next.
   */
  protected class SessionCheckTask extends TimerTask {
    @Override
    public void run() {

      EMPLog.log(EMPConstance.EMP_SESSION_MGR, EMPLog.DEBUG, 0, "Do the session check for RedisEMPSessionManager [" + name + "]");

      Object[] keys = null;
      try {
        synchronized (sessions) {
          keys = sessions.keySet().toArray();
        }
      } catch (Exception e) {
        EMPLog.log(EMPConstance.EMP_SESSION_MGR, EMPLog.ERROR, 0, "Failed to do session time out check: ", e);
        return;
      }

      for (int i = 0; i < keys.length; i++) {
        try {
          RedisEMPSession session;
          synchronized (sessions) {
            session = (RedisEMPSession) sessions.get(keys[i]);
          }
          if (session != null) {
            if (checkTimeout(session)) {
              if (sessionTimeoutListener != null) {
                // The listener gets the context before removeCacheSession terminates it.
                sessionTimeoutListener.sessionTimeout(session.getId(), (Context) session.getAttribute(EMPConstance.ATTR_CONTEXT));
              }
              removeCacheSession(session);
            }
          }
        } catch (Exception e) {
          EMPLog.log(EMPConstance.EMP_SESSION_MGR, EMPLog.ERROR, 0, "Failed to do session time out check", e);
        }
      }
    }
  }

  /**
   * With useCache the check is local. For example, last access at 1,000 ms, now at 1,801,001 ms
   * and sessionTimeOut of 1,800,000 gives 1,800,001, which is timed out, while a gap of exactly
   * 1,800,000 is not. Without useCache, a missing Redis key counts as a timeout, and so does a
   * failed call.
   */
  protected boolean checkTimeout(EMPSession session) {

    boolean timeOut = false;
    if (useCache) {
      if (System.currentTimeMillis() - session.getLastAccessTime() > sessionTimeOut) {
        timeOut = true;
      }
    } else {
      // 不使用缓存时,从redis中获取session 状态
      if (!RedisEMPSessionUtil.existsSession(session.getId())) {
        timeOut = true;
      }
    }
    return timeOut;
  }


  public int getSessionCount() {
    EMPLog.log(EMPConstance.EMP_SESSION_MGR, EMPLog.ERROR, 0, "=====", new Exception("--Deprecated getSessionCount()--"));
    return 0;
  }


  public Map getSessions() {
    EMPLog.log(EMPConstance.EMP_SESSION_MGR, EMPLog.ERROR, 0, "=====", new Exception("--Deprecated getSessions()--"));
    return sessions;
  }


  public void setSessions(Map sessions) {
    EMPLog.log(EMPConstance.EMP_SESSION_MGR, EMPLog.ERROR, 0, "=====", new Exception("--Deprecated setSessions()--"));
  }

  @Override
  public void terminate() {
    super.terminate();
    return;
  }

  /**
   * The id is sent as a cookie in cookie mode, or in URL mode when bindCookie is set, so the
   * binding check in getSession finds it later.
   */
  protected Session createNewRedisSession(Object responseObj) {
    String sessionId = generateSessionId();
    Session session = null;

    if ((sessionTraceType == 0) && (responseObj != null) && (responseObj instanceof HttpServletResponse)) {
      HttpServletResponse response = (HttpServletResponse) responseObj;
      Cookie cookie = new Cookie(sessionIdLabel, sessionId);
      response.addCookie(cookie);
    }

    if (bindCookie && (sessionTraceType == 1) && (responseObj != null) && (responseObj instanceof HttpServletResponse)) {
      HttpServletResponse response = (HttpServletResponse) responseObj;
      Cookie cookie = new Cookie(sessionIdLabel, sessionId);
      response.addCookie(cookie);
    }

    // Plus one counts the session about to be added.
    EMPLog.log(EMPConstance.EMP_SESSION_MGR, EMPLog.DEBUG, 0, "Create new Session:" + sessionId + " Total session size: " + (sessions.size() + 1));


    //在redis中创建session，并在内存中保持session对象
    RedisEMPSessionUtil.setSession(sessionId);
    // The hash must exist first, since Redis ignores an expiry on a missing key.
    RedisEMPSessionUtil.setTimeOut(sessionId, sessionTimeOut);
    session = new RedisEMPSession(sessionId, useCache, factoryName, contextNameKey, keySpecialCharacter);
    synchronized (sessions) {
      sessions.put(sessionId, session);
    }

    return session;
  }

  /**
   * Until this runs, no expired entry leaves the map. The first check runs after
   * sessionCheckInterval milliseconds and then repeats at that interval.
   */
  public void initialize() {
    timer = new Timer();
    timer.schedule(new SessionCheckTask(), sessionCheckInterval, sessionCheckInterval);
  }

  public String getFactoryName() {
    return factoryName;
  }

  public void setFactoryName(String factoryName) {
    this.factoryName = factoryName;
  }

  public boolean isUseCache() {
    return useCache;
  }

  public void setUseCache(boolean useCache) {
    this.useCache = useCache;
  }


  public String getContextNameKey() {
    return contextNameKey;
  }

  public void setContextNameKey(String contextNameKey) {
    this.contextNameKey = contextNameKey;
  }

  public String getKeySpecialCharacter() {
    return keySpecialCharacter;
  }

  public void setKeySpecialCharacter(String keySpecialCharacter) {
    this.keySpecialCharacter = keySpecialCharacter;
  }
}
