/*
 * Keeps a pool of CICSConnection objects, all cloned from one template that initialize builds from
 * the configured settings, and lends them to sendAndReceive. getPoolService searches round-robin
 * for a free connection and grows the pool by cloning the first entry when none is free;
 * releasePoolService hands the connection back. Both update requestsCount and maxConcurrents under
 * poolSem. When cleanupTime is positive, initInstance starts a cleaner thread that periodically
 * resizes the pool toward the recent peak load plus a spare percentage. The setters must be called
 * before initialize, because the template reads the fields only once.
 */
package com.obmerex.emp.comm.CICS;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.service.EMPService;

public class CICSResource extends EMPService implements Runnable {
	public static final String COMPID = "->CICS";

	/**
	 * Suffix for the names of cloned connections, incremented once per clone; initInstance also
	 * copies it into initialSize. initialize does not count the template in it, so it holds only
	 * what setSize gave plus later clones.
	 */
	private int size;
	/**
	 * Lock that guards pool membership, in-use flags and the counters; getPoolService also holds
	 * the instance monitor.
	 */
	private Object poolSem;
	// connection pool
	private java.util.Vector pool;
	/**
	 * Upper bound on the number of pooled connections; 0 means unbounded in both getPoolService
	 * and resizePool.
	 */
	private int maxPoolSize = 0;
	/**
	 * Passed to the template connection; here a positive value only enables one extra search in
	 * getPoolService.
	 */
	private long timeBetweenRetries = 2000;
	/**
	 * Percentage added to the observed peak when the cleaner sizes the pool, so 50 turns a peak of
	 * 4 into 6.
	 */
	private int spare =  0;
	/**
	 * Seconds between cleaner passes; 0 means no cleaner thread is started.
	 */
	private int cleanupTime = 0;
	/**
	 * Position of the connection handed out last, or -1, so the next search begins just after it.
	 */
	private int indexOfLastSession ;
	/**
	 * Shrink floor taken from size in initInstance; resizePool never removes connections below it.
	 */
	private int initialSize = 1;

	/**
	 * Loop flag for run; terminate clears it, and the thread notices only after its current sleep
	 * ends.
	 */
	private boolean threadIsAlive = false;
	private Thread cleanerThread;

	/**
	 * Number of connections currently lent out.
	 */
	private int requestsCount = 0;
	/**
	 * Highest requestsCount since the last cleaner pass; run uses it as the peak and then resets
	 * it.
	 */
	private int maxConcurrents = 0;

	private long allocatedConn = 0;
	private long returnedConn = 0;

	/**
	 * Attributes printed by toString; it must be set before toString is called.
	 */
	private java.util.Map appendAttrs;

	private String gatewayName = null;

	private int gatewayPort = 0;

	private String serverName = null;

	private String userId = null;

	private String password = null;

	private String programName = null;

	private boolean synchronousMode = false;

	private int commAreaLength = 0;

	private String transactionId = null;

	private String codePage = null;

	private boolean automaticConnection = false;

	private int establishSessionRetries = 0;

	public void setAutomaticConnection(boolean automaticConnection) {
		this.automaticConnection = automaticConnection;
	}

	public void setCodePage(String codePage) {
		this.codePage = codePage;
	}

	public void setCommAreaLength(int commAreaLength) {
		this.commAreaLength = commAreaLength;
	}

	public void setEstablishSessionRetries(int establishSessionRetries) {
		this.establishSessionRetries = establishSessionRetries;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public void setGatewayPort(int gatewayPort) {
		this.gatewayPort = gatewayPort;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setProgramName(String programName) {
		this.programName = programName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public void setSynchronousMode(boolean synchronousMode) {
		this.synchronousMode = synchronousMode;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setCleanupTime(int cleanupTime) {
		this.cleanupTime = cleanupTime;
	}

	public void setMaxPoolSize(int maxPoolSize) {
		this.maxPoolSize = maxPoolSize;
	}

	public void setSpare(int spare) {
		this.spare = spare;
	}

	public void setTimeBetweenRetries(long timeBetweenRetries) {
		this.timeBetweenRetries = timeBetweenRetries;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setAttributes(java.util.Map appendAttrs) {
		this.appendAttrs = appendAttrs;
	}

	public boolean isThreadIsAlive() {
		return threadIsAlive;
	}

	/**
	 * <!--method-info--> Creates a new CICSResource object
	 */
	public CICSResource() {
		this.poolSem = new Object();
		this.pool = new java.util.Vector();
		this.indexOfLastSession = -1;
	}

	/**
	 * <!--method-info--> Checks whether all CICSConnections are
	 * <code>isOffline</code>
	 */
	public boolean areAllServicesOffline() {
		// An empty pool counts as offline; the loop stops at the first connection that is not
		// offline.
		boolean offline = true;
		for (java.util.Enumeration sessions = this.pool.elements(); sessions
				.hasMoreElements()
				&& offline;) {
			CICSConnection service = (CICSConnection) sessions.nextElement();
			offline = service.isOffline();
		}
		EMPLog.log(EMPConstance.EMP_COMM, EMPLog.TRACE, 0,
				"CICSResource: areAllServicesOffline : " + offline, null);
		return offline;
	}

	/**
	 * <!--method-info--> closes all CICSConnections
	 */
	public void closeAll() {
		EMPLog.log(EMPConstance.EMP_COMM, EMPLog.TRACE, 0,
				"CICSResource: closeAll", null);
		for (java.util.Enumeration sessions = this.pool.elements(); sessions
				.hasMoreElements();) {
			// Each close is tried separately, so one failing connection does not stop the rest
			// from closing.
			try {
				CICSConnection service = (CICSConnection) sessions
						.nextElement();
				service.ccClose();
			} catch (Exception e) {
				EMPLog.log(EMPConstance.EMP_COMM, EMPLog.TRACE, 0,
						"CICSResource: ccClose exception" + e.toString(), null);
			}
		}
	}

	/**
	 * <!--method-info--> marks all CICSConnections as not in use
	 */
	protected void freeAll() {
		EMPLog.log(EMPConstance.EMP_COMM, EMPLog.TRACE, 0,
				"CICSResource: freeAll", null);
		for (java.util.Enumeration sessions = this.pool.elements(); sessions
				.hasMoreElements();) {
			CICSConnection service = (CICSConnection) sessions.nextElement();
			service.setInUse(false);
		}
	}

	/**
	 * <!--method-info--> see getPoolService(true)
	 * 
	 * @return com.obmerex.emp.comm.CICS.CICSConnection
	 */
	public CICSConnection getPoolService() {
		return this.getPoolService(true);
	}

	/**
	 * <!--method-info--> gets a free CICSConnection. if there are no
	 * CICSConnection available and the max pool size has not been reached a new
	 * CICSConnections is created and returned. if newChance is true another
	 * chance is taken if no service is free.
	 * 
	 * @return com.obmerex.emp.comm.CICS.CICSConnection
	 */
	private synchronized CICSConnection getPoolService(boolean newChance) {
		CICSConnection aFreeSession = null;
		// The first pass scans from just after the last handed-out index to the end, which spreads
		// use across connections.
		synchronized (this.poolSem) {
			for (int i = (this.indexOfLastSession + 1); i < (this.pool.size()); i++) {
				CICSConnection aSession = (CICSConnection) this.pool
						.elementAt(i);
				if (!aSession.isFree())
					continue;
				aFreeSession = aSession;
				this.indexOfLastSession = i;
				aSession.setInUse(true);
				this.requestsCount += 1;
				this.maxConcurrents = Math.max(this.requestsCount,
						this.maxConcurrents);
				break;
			}
			// The second pass wraps to the start and runs up to the last index, so each entry is
			// checked once. Example: with 4 entries and last index 1, the order is 2, 3, 0, 1.
			if (aFreeSession == null) {
				// The pool may have shrunk since the index was stored; clamping keeps elementAt in
				// range.
				if (this.indexOfLastSession > this.pool.size() - 1) {
					this.indexOfLastSession = this.pool.size() - 1;
				}
				for (int i = 0; i <= this.indexOfLastSession; i++) {
					CICSConnection aSession = (CICSConnection) this.pool
							.elementAt(i);
					if (!aSession.isFree())
						continue;
					aFreeSession = aSession;
					this.indexOfLastSession = i;
					aSession.setInUse(true);
					this.requestsCount += 1;
					this.maxConcurrents = Math.max(this.requestsCount,
							this.maxConcurrents);
					break;
				}
			}
		}
		// Reset to -1 when the last entry was taken, so the next call starts at 0.
		if (this.indexOfLastSession + 1 == this.pool.size()) {
			this.indexOfLastSession = -1;
		}
		if (aFreeSession != null) {
			EMPLog.log(EMPConstance.EMP_COMM, EMPLog.TRACE, 0,
					"CICSResource: getPoolService: service "
							+ this.indexOfLastSession + " obtained "
							+ aFreeSession.getName());
		} else if (this.maxPoolSize == 0
				|| this.pool.size() < this.maxPoolSize) {
			// With no free entry and room left, clone the first entry (the template from
			// initialize), give it the size suffix and mark it in use. On an empty pool
			// elementAt(0) throws, which is logged, and null is returned.
			try {
				synchronized (this.poolSem) {
					aFreeSession = ((CICSConnection) this.pool.elementAt(0))
							.cloneCICSConnection();
					aFreeSession
							.setName(aFreeSession.getName() + this.size);
					this.insertService(aFreeSession);
					aFreeSession.setInUse(true);
					this.requestsCount += 1;
					this.size += 1;

					this.maxConcurrents = Math.max(this.requestsCount,
							this.maxConcurrents);
				}
				EMPLog.log(EMPConstance.EMP_COMM, EMPLog.TRACE, 0,
						"CICSResource: getPoolService: service "
								+ this.indexOfLastSession + " obtained "
								+ aFreeSession.getName());
			} catch (Exception e) {
				EMPLog.log(EMPConstance.EMP_COMM, EMPLog.ERROR, 0,
						"CICSResource: getPoolService: obtained exception:"
								+ e.toString());
			}
		} else {
			// With the pool full, one more search runs if timeBetweenRetries is positive. The
			// recursive call passes false, so it cannot repeat again, and nothing waits between
			// the two searches.
			if (newChance && this.timeBetweenRetries > 0) {
				return getPoolService(false);
			}
			EMPLog.log(EMPConstance.EMP_COMM, EMPLog.TRACE, 0,
					"CICSResource: getPoolService: No free service obtained.");
		}
		if (aFreeSession != null) {
			synchronized (this.poolSem) {
				try {
					this.allocatedConn += 1;
				} catch (Exception e) {
					this.allocatedConn = 0;
				}
			}
		}
		return aFreeSession;
	}

	public void initialize() throws EMPException {
		// Builds the template that every later clone copies, so all settings must already be
		// applied.
		CICSConnection cc = new CICSConnection();
		cc.setGatewayName(gatewayName);
		cc.setGatewayPort(gatewayPort);
		cc.setServerName(serverName);
		cc.setUserId(userId);
		cc.setPassword(password);
		cc.setProgramName(programName);
		cc.setSynchronousMode(synchronousMode);
		cc.setCommAreaLength(commAreaLength);
		cc.initCommArea(commAreaLength);
		cc.setTransactionId(transactionId);
		cc.setCodePage(codePage);
		cc.setAutomaticConnectionEstablishment(automaticConnection);
		cc.setEstablishSessionRetries(establishSessionRetries);
		cc.setTimeBetweenRetries(timeBetweenRetries);
		cc.initInstance();
		insertService(cc);

		if (this.cleanupTime > 0) {
			this.initInstance();
		}
	}

	/**
	 * <!--method-info--> initialization routine starts the cleaner thread
	 */
	public void initInstance() {
		// The current size becomes the floor below which the cleaner will not shrink the pool.
		this.initialSize = this.size;
		try {
			if (this.cleanupTime != 0) {
				// The new thread runs this object's run method.
				this.cleanerThread = new Thread(this);
				this.threadIsAlive = true;
				this.cleanerThread.start();
			}
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_COMM, EMPLog.ERROR, 0,
					"CICSResource: Error in initializing cleaner thread :"
							+ e.toString());
			throw new IllegalStateException(
					"Error in initializing cleaner thread :" + e.toString());
		}
	}

	/**
	 * <!--method-info--> inserts a service
	 */
	public void insertService(CICSConnection aService) {
		EMPLog.log(EMPConstance.EMP_COMM, EMPLog.INFO, 0,
				"CICSResource: insertService :" + aService.toString());
		// In this class, callers that add clones hold poolSem around this call.
		this.pool.addElement(aService);
	}

	/**
	 * <!--method-info--> releases a CICSConnection
	 */
	public void releasePoolService(CICSConnection aConnection) {
		EMPLog.log(EMPConstance.EMP_COMM, EMPLog.INFO, 0,
				"CICSResource: releasePoolService :" + aConnection.toString());
		// Lowering requestsCount here means the cleaner's next peak sample no longer counts this
		// connection.
		synchronized (this.poolSem) {
			aConnection.setInUse(false);
			this.requestsCount -= 1;
			try {
				this.returnedConn += 1;
			} catch (Exception e) {
				this.returnedConn = 0;
			}
		}
	}

	/**
	 * <!--method-info--> removes all CICSConnections
	 */
	protected void removeAll() {
		EMPLog.log(EMPConstance.EMP_COMM, EMPLog.INFO, 0,
				"CICSResource: removeAll");
		// The enumeration is fetched again after each removal, so iteration restarts from the head
		// of the shrinking vector.
		java.util.Enumeration sessions = this.pool.elements();
		while (sessions.hasMoreElements()) {
			CICSConnection session = (CICSConnection) sessions.nextElement();
			session.setInUse(false);
			this.removeService(session);
			sessions = this.pool.elements();
		}
	}

	/**
	 * <!--method-info--> removes the CICSConnection
	 */
	public void removeService(CICSConnection aService) {
		EMPLog.log(EMPConstance.EMP_COMM, EMPLog.INFO, 0,
				"CICSResource: removeService : " + aService.toString());
		synchronized (this.poolSem) {
			// Only free or offline connections are removed and terminated; a connection still in
			// use stays in the pool.
			if (aService.isFree() || aService.isOffline()) {
				int i = this.pool.indexOf(aService);
				if (i >= 0) {
					this.pool.removeElementAt(i);
				}
				aService.terminate();
			}
		}
	}

	/**
	 * <!--method-info--> resizes the pool
	 */
	private void resizePool(long newSize) {
		EMPLog.log(EMPConstance.EMP_COMM, EMPLog.INFO, 0,
				"Resizing communications pool.");
		if (newSize > (this.pool.size())) {
			// Growth is capped at maxPoolSize unless it is 0 (unlimited); new clones are added as not in use.
			if (this.maxPoolSize > 0) newSize = Math.min(newSize, this.maxPoolSize);
			// Each clone is built from the first entry under poolSem. A failed clone is logged and
			// the loop goes on until the pool reaches newSize.
			while (this.pool.size() < newSize) {
				try {
					synchronized (this.poolSem) {
						CICSConnection aSession = (CICSConnection) this.pool
								.elementAt(0);
						aSession = aSession.cloneCICSConnection();
						aSession.setName(aSession.getName() + this.size);
						this.insertService(aSession);
						aSession.setInUse(false);
						this.size += 1;
					}
				} catch (Exception e) {
					EMPLog
							.log(
									EMPConstance.EMP_COMM,
									EMPLog.ERROR,
									0,
									"CICSResource: Exception in creating pool instances:"
											+ e.toString());
				}
			}
		} else {
			// To shrink, free entries are removed until the pool is no larger than the larger of
			// newSize and initialSize; busy entries are skipped.
			for (java.util.Enumeration sessions = this.pool.elements(); sessions
					.hasMoreElements()
					&& (this.pool.size() > (Math.max(newSize,
							this.initialSize)));) {
				CICSConnection aSession = (CICSConnection) sessions
						.nextElement();
				synchronized (this.poolSem) {
					if (aSession.isFree()) {
						this.removeService(aSession);
					}
				}
			}
		}
	}

	/**
	 * <!--method-info--> monitor the required pool and correct pool size
	 */
	public void run() {
		try {
			// The first pass waits one full period so the pool sees traffic before it is sized.
			Thread.sleep(this.cleanupTime * 1000);
			while (this.isThreadIsAlive()) {
				// The target is round(peak × (1 + spare/100)), with a peak of 0 treated as 1.
				// Example: peak 4 and spare 25 give 5.0, rounded to 5; peak 0 and spare 0 give 1.
				this
						.resizePool(Math
								.round((this.maxConcurrents == 0 ? 1
										: this.maxConcurrents)
										* (1.0 + 0.01 * this.spare)));
				synchronized (this.poolSem) {
					// The peak restarts from the connections still out, so the next pass measures
					// only its own period.
					this.maxConcurrents = this.requestsCount;
				}
				Thread.sleep(this.cleanupTime * 1000);
			}
			this.cleanerThread = null;
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_COMM, EMPLog.ERROR, 0,
					"CICSResource: Error in monitoring pool:" + e.toString());
		}
	}

	@Override
	public void terminate() {
		EMPLog.log(EMPConstance.EMP_COMM, EMPLog.INFO, 0, "terminate");
		// Stops the cleaner loop. freeAll clears every in-use flag before removeAll, because
		// removeService skips connections that are neither free nor offline.
		this.threadIsAlive = false;
		synchronized (this.poolSem) {
			this.freeAll();
			this.removeAll();
		}
	}

	public String sendAndReceive(String aMessage, long aTimeout, Context aContext)
			throws EMPException {
		return sendAndReceive(aMessage, aTimeout,
				(KeyedCollection) aContext.getDataElement());
	}

	public String sendAndReceive(String aMessage, long aTimeout,
			KeyedCollection aKColl) throws EMPException {
		CICSConnection connection = null;
		String message = null;
		try {
			// getPoolService returns null when the pool is full; the exception that ccOpen then
			// raises is wrapped in EMPException like any other failure.
			connection = this.getPoolService();
			connection.ccOpen();
			CCMessage msg = connection.ccSendReceive(aMessage, aTimeout);
			// No reply or a nonzero receive code leaves message null, which callers must treat as
			// failure.
			if ((null != msg) && (msg.getReceiveRC() == 0)) {
				message = msg.getDataReceived();
			}
			return message;
		} catch (Exception e) {
			throw new EMPException(e);
		} finally {
			// The connection goes back to the pool on every path, including failures after it was
			// taken.
			if (connection != null) {
				this.releasePoolService(connection);
			}
		}
	}

	@Override
	public String toString() {
		StringBuffer s = new StringBuffer("<CICSResource ");

		// Each entry prints as key="value"; a null map or a null value throws here.
		java.util.Iterator it = this.appendAttrs.keySet().iterator();
		for (; it.hasNext();) {
			String attrId = it.next().toString();
			String attrValue = this.appendAttrs.get(attrId).toString();
			s.append(" ");
			s.append(attrId);
			s.append("=\"");
			s.append(attrValue);
			s.append("\"");
		}
		s.append(" />");
		return s.toString();
	}

}
