/*
 * Holds one session's attributes in a synchronized map, together with its id, a new flag and its
 * last access time. EMPSessionManager reads getLastAccessTime to time the session out. On each
 * later lookup the manager calls setLastAccessTime, which also clears the new flag.
 */
package com.obmerex.emp.session;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * EMP's own server-side session, kept by EMPSessionManager and found by its id.
 */
public class EMPSession implements Session {

	private String id;

	/**
	 * The synchronized map makes each single put, get or remove atomic across requests and the
	 * timer. Iterating still needs the map's own lock, which getAttributeNames takes.
	 */
	private Map attributes = Collections.synchronizedMap(new HashMap());

	private boolean isNew = true;

	private long lastAccessTime;

	public EMPSession(String id) {
		this.id = id;
		this.lastAccessTime = System.currentTimeMillis();
	}

	public void setAttribute(String key, Object value) {
		attributes.put(key, value);
	}

	public Object getAttribute(String key) {
		return attributes.get(key);
	}

	public void removeAttribute(String key) {
		attributes.remove(key);
	}

	public Enumeration getAttributeNames() {
		synchronized (attributes) {
			// The keys are copied under that lock, so the enumeration is a snapshot and the caller
			// may remove attributes while walking it.
			return Collections.enumeration(new java.util.ArrayList(attributes.keySet()));
		}
	}

	public String getId() {
		return id;
	}

	public boolean isNew() {
		return isNew;
	}

	public long getLastAccessTime() {
		return lastAccessTime;
	}

	/**
	 * A session accessed again is no longer new.
	 */
	public void setLastAccessTime(long lastAccessTime) {
		this.lastAccessTime = lastAccessTime;
		this.isNew = false;
	}

	public String toString() {
		return "EMPSession SID=" + id + " LastAccess: " + lastAccessTime;
	}
}
