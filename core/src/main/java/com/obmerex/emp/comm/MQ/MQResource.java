/*
 * Pools MQ connections for one queue manager and its send and reply queues. getMQConnection hands
 * out the most recently freed connection, or builds a new one when none is free. Every connection
 * it creates is recorded in allConnections, and releaseMQConnection accepts only those. No upper
 * limit on the number of connections is enforced here. terminate closes each connection's queues,
 * disconnects its queue manager and then forgets all connections.
 */
package com.obmerex.emp.comm.MQ;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个MQ资源(队列管理器及其发送、应答队列)的连接池：MQSendtoService/MQReceiveService按resourceID取用
 */
public class MQResource {

	String resourceID;

	/**
	 * Passed to every new connection as its default wait time; the services pass their own wait
	 * time on each receive.
	 */
	int timeOut = 100000;

	private String qManagerName;

	private String hostName;

	/**
	 * The port used unless setPort changes it.
	 */
	private int port = 1414;

	private String channel;

	private String sendToQName;

	private String replyToQName;

	private int sendToQOpenOptions;

	private int replyToQOpenOptions;

	private int putMessageOptions;

	private int getMessageOptions;

	/**
	 * When true, the connection opens its queue manager with empty properties instead of host,
	 * channel and port.
	 */
	private boolean server = false;

	/**
	 * Always a subset of allConnections, used last-in first-out.
	 */
	private List freeConnections = new ArrayList();

	private List allConnections = new ArrayList();

	/**
	 * 取一个空闲的连接，没有时新建(连接队列管理器并打开两个队列)
	 */
	public MQConnectionImp getMQConnection() throws Exception {
		// The lock is held only for this check. Building a connection happens outside it, so two
		// threads may each create a new connection at the same time.
		synchronized (this) {
			if (!freeConnections.isEmpty())
				return (MQConnectionImp) freeConnections.remove(freeConnections.size() - 1);
		}
		MQConnectionImp conn = new MQConnectionImp();
		conn.setQMgrName(qManagerName);
		conn.setHostName(hostName);
		conn.setPortNumber(port);
		conn.setChannelName(channel);
		conn.setServer(server);
		conn.setSendToQName(sendToQName);
		conn.setReplyToQName(replyToQName);
		conn.setSendToQOpenOptions(sendToQOpenOptions);
		conn.setReplyToQOpenOptions(replyToQOpenOptions);
		conn.setTimeout(timeOut);
		// initInstance connects the queue manager and creates fresh put and get option objects.
		// The options must be set after it, or the values would not land on those new objects.
		conn.initInstance();
		conn.setPutMessageOptionsOptions(putMessageOptions);
		conn.setGetMessageOptionsOptions(getMessageOptions);
		try {
			// Opens both queues. On failure the queue manager is disconnected and the connection
			// is never registered, so nothing is left half open.
			conn.establishConnection();
		} catch (Exception e) {
			conn.getQManagerConnection().getQManager().disconnect();
			throw e;
		}
		synchronized (this) {
			// Only a connection whose queues opened is registered, which makes it eligible for
			// release and terminate.
			allConnections.add(conn);
		}
		return conn;
	}

	public synchronized void releaseMQConnection(MQConnectionImp conn) {
		// Ignores null, connections from another pool and connections that are already free, so
		// releasing the same connection twice adds it only once.
		if (conn != null && allConnections.contains(conn) && !freeConnections.contains(conn))
			freeConnections.add(conn);
	}

	/**
	 * 关闭所有连接并断开队列管理器
	 */
	public synchronized void terminate() {
		for (int i = 0; i < allConnections.size(); i++) {
			MQConnectionImp conn = (MQConnectionImp) allConnections.get(i);
			// Each connection has its own try block, so one failed close is logged as a warning
			// and the remaining connections are still closed.
			try {
				conn.closeConnection();
				conn.getQManagerConnection().getQManager().disconnect();
			} catch (Exception e) {
				EMPLog.log(EMPConstance.EMP_COMM, EMPLog.WARNING, 0, "Close MQ connection of [" + resourceID + "] failed!", e);
			}
		}
		// After clearing, any connection still borrowed is no longer in allConnections, so
		// releasing it later is ignored.
		allConnections.clear();
		freeConnections.clear();
	}

	public String getResourceID() {
		return resourceID;
	}

	public void setResourceID(String resourceID) {
		this.resourceID = resourceID;
	}

	public String getQManagerName() {
		return qManagerName;
	}

	public void setQManagerName(String qManagerName) {
		this.qManagerName = qManagerName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getSendToQName() {
		return sendToQName;
	}

	public void setSendToQName(String sendToQName) {
		this.sendToQName = sendToQName;
	}

	public String getReplyToQName() {
		return replyToQName;
	}

	public void setReplyToQName(String replyToQName) {
		this.replyToQName = replyToQName;
	}

	public int getSendToQOpenOptions() {
		return sendToQOpenOptions;
	}

	public void setSendToQOpenOptions(int sendToQOpenOptions) {
		this.sendToQOpenOptions = sendToQOpenOptions;
	}

	public int getReplyToQOpenOptions() {
		return replyToQOpenOptions;
	}

	public void setReplyToQOpenOptions(int replyToQOpenOptions) {
		this.replyToQOpenOptions = replyToQOpenOptions;
	}

	public int getPutMessageOptions() {
		return putMessageOptions;
	}

	public void setPutMessageOptions(int putMessageOptions) {
		this.putMessageOptions = putMessageOptions;
	}

	public int getGetMessageOptions() {
		return getMessageOptions;
	}

	public void setGetMessageOptions(int getMessageOptions) {
		this.getMessageOptions = getMessageOptions;
	}

	public void setServer(boolean server) {
		this.server = server;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}
}
