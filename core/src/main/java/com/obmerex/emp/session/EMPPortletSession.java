/*
 * Adapts a PortletSession to the Session interface by routing every attribute call to
 * APPLICATION_SCOPE. Values are therefore shared with servlets and other portlets of the same web
 * application, instead of being private to one portlet.
 */
package com.obmerex.emp.session;

import java.util.Enumeration;

import javax.portlet.PortletSession;

public class EMPPortletSession implements Session {

	private PortletSession portletSession;

	public EMPPortletSession() {
	
	}

	public EMPPortletSession(PortletSession portletSession) {
		this.portletSession = portletSession;
	}

	public void setAttribute(String key, Object value) {
		// The attribute methods do nothing, or return null, when the wrapper was built with the
		// no-argument constructor.
		if (portletSession != null)
			portletSession.setAttribute(key, value, PortletSession.APPLICATION_SCOPE);
	}

	public Object getAttribute(String key) {
		if (portletSession != null)
			return portletSession.getAttribute(key, PortletSession.APPLICATION_SCOPE);
		return null;
	}

	public void removeAttribute(String key) {
		if (portletSession != null)
			portletSession.removeAttribute(key, PortletSession.APPLICATION_SCOPE);
	}

	@SuppressWarnings("unchecked")
	public Enumeration getAttributeNames() {
		if (portletSession == null)
			return null;
		return portletSession.getAttributeNames(PortletSession.APPLICATION_SCOPE);
	}

	public String getId() {
		return portletSession.getId();
	}

	public boolean isNew() {
		return portletSession.isNew();
	}

	public String toString() {
		// Adds the last access time and the maximum inactive interval to the log text; the portlet
		// API reports the interval in seconds, not milliseconds.
		return "EMPPortletSession SID=" + portletSession.getId() + " createTime: "
				+ portletSession.getCreationTime()+"\u3000LastAccess: "+portletSession.getLastAccessedTime()
				+" Intval: "+portletSession.getMaxInactiveInterval();
	}

}
