/*
 * Adapts a servlet HttpSession to the Session interface. Attribute calls on a wrapper built
 * without a session do nothing or return null, while getId, isNew and toString need a non-null
 * session.
 */
package com.obmerex.emp.session;

import java.util.Enumeration;

import javax.servlet.http.HttpSession;

public class EMPHttpSession implements Session {

	private HttpSession httpSession;

	public EMPHttpSession() {
	
	}

	public EMPHttpSession(HttpSession httpSession) {
		this.httpSession = httpSession;
	}

	public void setAttribute(String key, Object value) {
		if (httpSession != null)
			httpSession.setAttribute(key, value);
	}

	public Object getAttribute(String key) {
		if (httpSession != null)
			return httpSession.getAttribute(key);
		return null;
	}

	public void removeAttribute(String key) {
		if (httpSession != null)
			httpSession.removeAttribute(key);
	}

	@SuppressWarnings("unchecked")
	public Enumeration getAttributeNames() {
		// Returns null, not an empty enumeration, when no session is wrapped, so callers that
		// iterate names must check first.
		if (httpSession == null)
			return null;
		return httpSession.getAttributeNames();
	}

	public String getId() {
		return httpSession.getId();
	}

	public boolean isNew() {
		return httpSession.isNew();
	}

	public String toString() {
		return "EMPHttpSession SID=" + httpSession.getId() + " createTime: "
				+ httpSession.getCreationTime();
	}

}
