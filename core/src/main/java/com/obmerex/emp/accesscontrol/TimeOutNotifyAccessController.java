/*
 * Admits every request and watches each one's run time per thread. beginAccess records the start
 * time and operation id under the current thread's name. endAccess sends a JMX warning when the
 * run exceeded timeOut, then clears both entries. getTimeOutOps lists runs still open past a given
 * threshold, and all three methods lock this because they share both maps.
 */
package com.obmerex.emp.accesscontrol;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.jmx.support.EMPJMXManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TimeOutNotifyAccessController implements AccessController {

	private String id;

	private Map beginTimes;
	
	private Map opIds;

	/**
	 * Milliseconds; 30000 by default.
	 */
	private long timeOut;
	
	public TimeOutNotifyAccessController() {
		super();
		beginTimes = new HashMap();
		opIds = new HashMap();
		timeOut = 30000;
	}
	
	public Object checkAccess(Context context, Object requestObj, String accessItemId)
			throws EMPException {
		return accessItemId;
	}

	/**
	 * Keyed by thread name, so threads sharing a name overwrite each other's entry.
	 */
	public synchronized void beginAccess(Object accessInfo) {
		String opId = (String) accessInfo;
		Date beginTime = new Date();
		String threadId = Thread.currentThread().getName();
		beginTimes.put(threadId, beginTime);
		opIds.put(threadId, opId);
	}

	/**
	 * Measures from the start that beginAccess recorded and ignores beginTimeStamp; on a thread
	 * with no recorded start it does nothing.
	 */
	public synchronized void endAccess(Object accessInfo, long beginTimeStamp) {
		String threadId = Thread.currentThread().getName();
		Date beginTime = (Date) beginTimes.get(threadId);
		if (beginTime != null) {
			long processTime = System.currentTimeMillis() - beginTime.getTime();
			// With timeOut 30000, a run of 30001 ms warns and one of exactly 30000 does not.
			if (processTime > timeOut) {
				String opId = (String) opIds.get(threadId);
				EMPJMXManager.sendLogNotification(this, id, "WARNING", "WARNING! BIZ " + opId + " 's process time (" + processTime + "ms) is too long!");
			}
			beginTimes.remove(threadId);
			opIds.remove(threadId);
		}
	}
	
	/**
	 * The timeOut parameter hides the field. The list holds at most maxResults entries.
	 */
	public synchronized List getTimeOutOps(long timeOut, int maxResults) {
		long now = System.currentTimeMillis();
		List timeOutOps = new ArrayList();
		
		Iterator it = beginTimes.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			Date beginTime = (Date) beginTimes.get(key);
			if (beginTime != null) {
				if (now - beginTime.getTime() > timeOut) {
					String opId = (String) opIds.get(key);
					// Entries with a start time but no operation id are skipped.
					if (opId == null)
						continue;
					Map timeOutOpInfo = new HashMap();
					timeOutOpInfo.put("opId", opId);
					timeOutOpInfo.put("beginTime", beginTime.toString());
					timeOutOpInfo.put("processTime", Long.toString(now - beginTime.getTime()));
					// Tested before adding, so maxResults 0 gives an empty list and 2 stops at two
					// of any number of overdue runs.
					if (timeOutOps.size() >= maxResults)
						break;
					timeOutOps.add(timeOutOpInfo);
				}
			}
		}
		
		return timeOutOps;
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}

	public long getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(long timeOut) {
		this.timeOut = timeOut;
	}
}
