/*
 * Pools HttpCommService endpoints behind one sendAndWait call. getResouce picks services
 * round-robin and only takes one that is alive and below its own connection limit. It bumps
 * per-service and pool-wide counters and records the peak and total; the send itself runs outside
 * the lock. releaseResource lowers the pool count and wakes callers waiting for a free service.
 * initialize starts a background thread that periodically probes services reporting themselves
 * down, and terminate stops every service and that thread.
 */
package com.obmerex.emp.comm.http;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.service.EMPService;

import java.util.ArrayList;
import java.util.List;

/**
 * HttpResource object pool
 *
 */
public class HttpResource extends EMPService implements Runnable {
	/**
	 * Holds HttpCommService entries; addHttpCommService must add at least one before any send, or
	 * get(0) throws IndexOutOfBoundsException.
	 */
	private List httpServices = new ArrayList();

	/**
	 * Shared across calls so successive requests start at the next service, spreading load.
	 */
	private int curIdx = 0;

	/**
	 * Milliseconds a caller may block when every service is busy; zero or less fails at once.
	 */
	private long waitTime = -1;	

	private int curConnection = 0;

	/**
	 * Peak of curConnection, raised in getResouce and stamped with maxConnectionTimeStamp.
	 */
	private int maxConnection = 0;

	private long maxConnectionTimeStamp = 0;

	private long connectionCounts = 0;
	
	private int aliveCheckInterval = 60000;
	
	private String aliveCheckData = "#";
	
	/**
	 * Default timeout in milliseconds for the one-argument sendAndWait.
	 */
	private int timeOut = 2000;

	public HttpResource() {
		super();
	}

	/**
	 * @param name
	 */
	public HttpResource(String name) {
		super.setName(name);
	}

	/**
	 * 发送消息
	 * 
	 * @param msg
	 * @return
	 * @throws EMPException
	 */
	public String sendAndWait(String msg) throws EMPException {	
		return sendAndWait(msg,timeOut);
	}
	
	public String sendAndWait(String msg,int timeOut) throws EMPException {
		// Only the pick is synchronized; the send runs after the lock is released, so several
		// sends can proceed at once.
		return getResouce().sendAndWait(msg,timeOut);
	}

	/**
	 * 从对象池中得到一个链接
	 * 
	 * @return
	 * @throws EMPException
	 */
	private synchronized HttpCommService getResouce() throws EMPException {
		int count = 0;
		long begin = System.currentTimeMillis();
		while (true) {
			HttpCommService srv = (HttpCommService) httpServices.get(curIdx);
			curIdx++;
			count++;
			if (curIdx >= httpServices.size())
				curIdx = 0;

			// A service is taken only if alive and under its own limit; for example, a service
			// with limit 2 and curConnection 2 is skipped.
			if (srv.isAlive()
					&& srv.curConnection < srv.getMaxConnection()) {
				srv.curConnection++;
				curConnection++;
				if (maxConnection < curConnection) {
					maxConnection = curConnection;
					maxConnectionTimeStamp = System.currentTimeMillis();
				}
				connectionCounts++;
				return srv;
			}
			
			EMPLog.log(EMPConstance.EMP_COMM, EMPLog.DEBUG, 0,"HttpCommService "
					+ srv.getName() + " [" + srv.getHttpURL() 
					+ "] not available!");

			// After one full pass fails, count stays at or above size, so each further miss waits
			// for the remaining time. With waitTime 500 and a failed pass at 200 ms, it waits up
			// to 300 ms, then rescans.
			if (count >= httpServices.size()) {
				if (waitTime > 0 && (System.currentTimeMillis() - begin < waitTime)) {
					try {
						// wait releases the monitor so releaseResource can run and its notifyAll
						// can end the wait early.
						wait(waitTime - (System.currentTimeMillis() - begin));
						continue;
					} catch (Exception e) {
						// An interrupt only restarts the scan; the waitTime deadline still bounds
						// the loop.
						continue;
					}

				}
				EMPLog.log(EMPConstance.EMP_COMM, EMPLog.DEBUG, 0,"All HttpCommService in HttpResource ["
						+ getName() + "] are available,please check network!");
				throw new EMPException("All HttpCommService in HttpResource ["
						+ getName() + "] are available,please check network!");

			}
		}
	}

	/**
	 * 释放链接，把链接转到对象池中
	 * 
	 * @param service
	 */
	public synchronized void releaseResource(HttpCommService service) {
		curConnection--;
		// Wakes every caller blocked in getResouce so each rescans the pool.
		notifyAll();		
	}

	public void addHttpCommService(HttpCommService service) {
		httpServices.add(service);
		// Links the service back to this pool.
		service.setHttpResource(this);
	}

	/**
	 * @return the connectionCounts
	 */
	public long getConnectionCounts() {
		return connectionCounts;
	}

	/**
	 * @param connectionCounts
	 *            The connectionCounts to set.
	 */
	public void setConnectionCounts(long connectionCounts) {
		this.connectionCounts = connectionCounts;
	}

	/**
	 * @return the curConnection
	 */
	public int getCurConnection() {
		return curConnection;
	}

	/**
	 * @param curConnection
	 *            The curConnection to set.
	 */
	public void setCurConnection(int curConnection) {
		this.curConnection = curConnection;
	}

	/**
	 * @return the maxConnection
	 */
	public int getMaxConnection() {
		return maxConnection;
	}

	/**
	 * @param maxConnection
	 *            The maxConnection to set.
	 */
	public void setMaxConnection(int maxConnection) {
		this.maxConnection = maxConnection;
	}

	/**
	 * @return the maxConnectionTimeStamp
	 */
	public long getMaxConnectionTimeStamp() {
		return maxConnectionTimeStamp;
	}

	/**
	 * @param maxConnectionTimeStamp
	 *            The maxConnectionTimeStamp to set.
	 */
	public void setMaxConnectionTimeStamp(long maxConnectionTimeStamp) {
		this.maxConnectionTimeStamp = maxConnectionTimeStamp;
	}

	/**
	 * @return the waitTime
	 */
	public long getWaitTime() {
		return waitTime;
	}

	/**
	 * @param waitTime
	 *            the waitTime to set
	 */
	public void setWaitTime(long waitTime) {
		this.waitTime = waitTime;
	}

	Thread checkThread = null;

	/**
	 * Read by run on each loop; terminate sets it to stop the check thread.
	 */
	boolean isStop = false;

	public void initialize() throws EMPException {
		checkThread = new Thread(this);
		checkThread.start();
	}

	public void run() {
		while(!isStop){
			try{
				// Sleeps before each pass, so the first check comes one interval after start. An
				// interrupt from terminate is swallowed here, and one more pass runs before isStop
				// is seen.
				Thread.sleep(aliveCheckInterval);
			}catch(Exception e){
			}
			EMPLog.log(EMPConstance.EMP_COMM, EMPLog.DEBUG, 0,"Begin to Check the HTTPResource alive of: " + this.getName());
			for(int i=0;i<httpServices.size();i++){
				HttpCommService srv= (HttpCommService)httpServices.get(i);
				if(!srv.isAlive()){
					EMPLog.log(EMPConstance.EMP_COMM, EMPLog.INFO, 0,"The HTTPCommService: " + srv.getName() + " was down!");
					try{
						// The probe reply is discarded and failures are ignored, so only the
						// service's own state after the call decides whether it counts as alive.
						srv.sendAndWait(aliveCheckData, 10000);
					}catch(Exception e){
					}
				}
			}
		}
	}

	public void terminate() {
		EMPLog.log(EMPConstance.EMP_COMM, EMPLog.INFO, 0,"Required to terminate the HTTPResource: " + this.toString());
		for(int i=0;i<httpServices.size();i++){
			HttpCommService srv= (HttpCommService)httpServices.get(i);
			srv.terminate();
		}
		// Set before the interrupt so the woken thread leaves the loop after its current pass.
		isStop = true;
		// checkThread exists only after initialize, so terminate expects initialize to have run.
		checkThread.interrupt();
	}

	/**
	 * @return Returns the aliveCheckData.
	 */
	public String getAliveCheckData() {
		return aliveCheckData;
	}
	/**
	 * @param aliveCheckData The aliveCheckData to set.
	 */
	public void setAliveCheckData(String aliveCheckData) {
		this.aliveCheckData = aliveCheckData;
	}
	/**
	 * @return Returns the aliveCheckInterval.
	 */
	public int getAliveCheckInterval() {
		return aliveCheckInterval;
	}
	/**
	 * @param aliveCheckInterval The aliveCheckInterval to set.
	 */
	public void setAliveCheckInterval(int aliveCheckInterval) {
		this.aliveCheckInterval = aliveCheckInterval;
	}
	/**
	 * @return Returns the timeOut.
	 */
	public int getTimeOut() {
		return timeOut;
	}
	/**
	 * @param timeOut The timeOut to set.
	 */
	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}	
}
