/*
 * Tracks servlet HTTP sessions in a shared map keyed by session id and evicts those idle longer
 * than a timeout. getSession registers a session only when called with the create flag true.
 * initialize starts a Timer whose SessionCheckTask calls clearSessionOfTimeout after an initial
 * delay equal to the timeout, then once per check interval. Eviction notifies the optional timeout
 * listener, drops the map entry, terminates the session's Context attribute and strips every
 * attribute; removeSession does the same cleanup on request, without the listener. The
 * registration, eviction and removal paths lock on the map itself, and terminate cancels the timer
 * and swaps in a fresh empty map.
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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class HTTPSessionManager implements SessionManager, Service {
    private String name;
    private SessionTimeoutListener sessionTimeoutListener;
    /**
     * Maps each session id string to its HttpSession and is shared by request threads and the
     * timer thread. terminate and setSessions replace it, and that also replaces the object those
     * paths lock on.
     */
    private Map sessions = new HashMap();
    private Timer timer;
    /**
     * Idle limit in milliseconds, compared at each check against now minus getLastAccessedTime.
     * initialize also uses it as the timer's first delay.
     */
    private int sessionTimeOut = 15 * 60 * 1000;    // 15 minutes;

    // default check session
    // time out each minutes
    private int sessionCheckInterval = 60 * 1000;

    private String access;
    private String alias;

    public HTTPSessionManager() {
    }

    /**
     * Remove time out session
     */
    private class SessionCheckTask extends TimerTask {

        /**
         * Runs on the Timer's background thread and only delegates to the outer manager.
         */
        public void run() {
            HTTPSessionManager.this.clearSessionOfTimeout();
        }
    }

    /**
     * Remove time out session
     */
    public void clearSessionOfTimeout() {
        // The keys are copied under the lock so the loop does not hold the lock while the listener
        // and Context.terminate run. An id removed in the meantime yields null from get and is
        // skipped.
        Object ids[];
        // use internal try catch block,
        // interval fail can't stop next check
        try {
            synchronized (sessions) {
                ids = sessions.keySet().toArray();
            }
        } catch (Exception e) {
             EMPLog.log(EMPConstance.EMP_SESSION_MGR, EMPLog.ERROR, 0, "Failed to do session time out check", e);
             return;
        }
        // Each id is handled in its own try, so a failure on one session still lets the remaining
        // sessions be checked.
        for (int i = 0; i < ids.length; i++) {
            try {
                HttpSession temp;
                synchronized (sessions) {
                    temp = (HttpSession) sessions.get(ids[i]);
                }
                // With the default 900000 ms limit, a session last accessed 900001 ms ago is
                // evicted. One idle for exactly 900000 ms stays until a later check.
                if (temp != null && (System.currentTimeMillis() - temp.getLastAccessedTime()) > sessionTimeOut) {
                    EMPLog.log(EMPConstance.EMP_SESSION_MGR, EMPLog.DEBUG, 0,
                            new StringBuffer().append("Session time out: ")
                            .append(temp.getId())
                            .append(" in [")
                            .append(name).append("]").toString());

                    // user defined logic
                    if (sessionTimeoutListener != null) {
                        // The listener runs before the entry is removed and before the Context is
                        // terminated, so it still receives the live Context.
                        sessionTimeoutListener.sessionTimeout(temp.getId(), (Context) temp.getAttribute(EMPConstance.ATTR_CONTEXT) );
                    }
                    synchronized (sessions) {
                        sessions.remove(temp.getId());
                    }

                    Context sessionContext = (Context) temp.getAttribute(EMPConstance.ATTR_CONTEXT);
                    if (sessionContext != null)
                        sessionContext.terminate();

                    // Strips every remaining attribute from the container session. This method
                    // never calls invalidate on it.
                    Enumeration enumeration = temp.getAttributeNames();
                    while (enumeration.hasMoreElements()) {
                        String name = (String) enumeration.nextElement();
                        temp.removeAttribute(name);
                    }
                }

            } catch (IllegalStateException e) {
                // the session was already invalidated elsewhere; drop its entry
                synchronized (sessions) {
                    sessions.remove(ids[i]);
                }
            } catch (Exception e) {
                 EMPLog.log(EMPConstance.EMP_SESSION_MGR, EMPLog.ERROR, 0, "Failed to do session time out check", e);
            }
        }
    }

    /**
     * Remove specified session by service request
     */
    public void removeSession(String sessionId) {
        // Only sessions registered in the map are found; an unknown or already evicted id returns
        // without any effect.
        HttpSession httpSession;
        synchronized (sessions) {
            httpSession = (HttpSession) sessions.get(sessionId);
        }
        if (httpSession == null)
            return;
        // Wraps the raw HttpSession so the shared cleanup in removeSession(Session) applies to it.
        removeSession(new EMPHttpSession(httpSession));
    }

    /**
     * The map entry is dropped first, so a timeout check that starts afterwards finds nothing to
     * process for this id.
     */
    public void removeSession(Session session) {
        synchronized (sessions) {
            sessions.remove(session.getId());
        }

        Context sessionContext = (Context) session.getAttribute(EMPConstance.ATTR_CONTEXT);
        if (sessionContext != null)
            sessionContext.terminate();

        // The Context attribute is removed explicitly, and the loop below then clears whatever
        // attributes remain.
        session.removeAttribute(EMPConstance.ATTR_CONTEXT);

        Enumeration enumeration = session.getAttributeNames();
        while (enumeration.hasMoreElements()) {
            String name = (String) enumeration.nextElement();
            session.removeAttribute(name);
        }
    }

    /**
     * Override method of interface SessionManager
     */
    public void sessionRequestEnd(Session session) {
        // do nothing
    }

    /**
     * Override method of interface SessionManager
     */
    public Session getSession(Object request, Object response, boolean createWhenNotCreate) {
        Session session = null;
        // With the flag false, the container returns null when no session exists, and this method
        // then returns null too.
        HttpSession httpSession = ((HttpServletRequest) request).getSession(createWhenNotCreate);
        if (httpSession != null) {
            // A session is put in the map only when the flag is true. An existing session fetched
            // with false is wrapped but never timed out by the checker. put with the same id
            // replaces the entry, so repeated calls add no duplicates.
            if (createWhenNotCreate) {
                EMPLog.log(EMPConstance.EMP_SESSION_MGR, EMPLog.DEBUG, 0,
                        new StringBuffer().append("Create new Session:")
                        .append(httpSession.getId())
                        .append(" Total session size: ")
                        .append(sessions.size()+1).toString());

                synchronized (sessions) {
                    sessions.put(httpSession.getId(), httpSession);
                }
            }

            // A new wrapper is created on every call around the same container session.
            session = new EMPHttpSession(httpSession);
            return session;
        } else {
            return null;
        }
    }

    public void initialize() {
        EMPLog.log(EMPConstance.EMP_SESSION_MGR, EMPLog.INFO, 0,
                new StringBuffer().append("Start up session checker for HTTPSessionManager[").append(name)
                .append("] sessionTimeOut=").append(sessionTimeOut)
                .append(" check interval=").append(sessionCheckInterval).toString());

        // The first check runs after sessionTimeOut ms, then at fixed delays of
        // sessionCheckInterval ms; with the defaults that is after 15 minutes, then each minute.
        timer = new Timer();
        timer.schedule(new SessionCheckTask(), sessionTimeOut, sessionCheckInterval);
        EMPLog.log(EMPConstance.EMP_SESSION_MGR, EMPLog.INFO, 0,
                new StringBuffer().append("Start up session checker for HTTPSessionManager[").append(name)
                .append("] ok!").toString());
    }

    /**
     * Override method of interface SessionManager
     */
    public String encodeURL(HttpServletRequest request, HttpServletResponse response, String url, String encode) {
        // The encode argument is ignored, and rewriting is left to the container's response.
        return response.encodeURL(url);
    }

    public int getSessionCheckInterval() {
        return sessionCheckInterval;
    }

    public void setSessionCheckInterval(int sessionCheckInterval) {
        // Read only by initialize, so changing it later does not affect a timer that is already
        // running.
        this.sessionCheckInterval = sessionCheckInterval;
    }

    public int getSessionTimeOut() {
        return sessionTimeOut;
    }

    public void setSessionTimeOut(int sessionTimeOut) {
        // Each check reads this value, so a change alters the idle limit from the next run on but
        // not the first delay of a running timer.
        this.sessionTimeOut = sessionTimeOut;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Adds nothing to POST forms and always returns an empty string.
     */
    public String getAppendPostField(HttpServletRequest request, String encode) {
        // TODO: anything need to append in post form here?
        return "";
    }

    public SessionTimeoutListener getSessionTimeoutListener() {
        return sessionTimeoutListener;
    }

    public void setSessionTimeoutListener(SessionTimeoutListener sessionTimeoutListener) {
        this.sessionTimeoutListener = sessionTimeoutListener;
    }

    /**
     * The service id becomes the name shown in this manager's log messages.
     */
    public void setId(String id) {
        // just map the id
        setName(id);
    }

    public int getSessionCount() {
        // Reads the size without taking the map lock.
        return sessions.size();
    }

    public Map getSessions() {
        // Returns the live map rather than a copy; callers that change it share it with the timer
        // thread.
        return sessions;
    }

    public void setSessions(Map sessions) {
        this.sessions = sessions;
    }

    public void terminate() {
        // Returns early when initialize never ran or terminate has already run.
        if(timer == null)
            return;

        EMPLog.log(EMPConstance.EMP_SESSION_MGR, EMPLog.INFO, 0,
                new StringBuffer().append("Terminate the EMPSessionManager [").append(name).append("]").toString());

        try{
            timer.cancel();
            timer = null;
            // The fresh empty map drops references to the tracked sessions without terminating
            // their Contexts or clearing their attributes.
            sessions = new HashMap();
        }catch(Exception e)
        {
            EMPLog.log(EMPConstance.EMP_SESSION_MGR, EMPLog.ERROR, 0,
                    new StringBuffer().append("failed to Terminate the EMPSessionManager [").append(name).append("]").toString(), e);
        }
    }

    public void setAlias(String alias)
    {
        this.alias = alias;
    }

    public String getAlias()

    {
        return alias;
    }

    public boolean isSingleton() {
        return true;
    }

    public String getAccess() {
        return access;
    }

    public void setAccess(String access) {
        this.access = access;
    }
}
