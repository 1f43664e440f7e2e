/*
 * Pools connections to one MQ queue manager. getQManagerConnection first reuses any idle pooled
 * connection. Otherwise it opens a new MQQueueManager from the host, channel, port and CCSID
 * settings while the pool holds fewer than maxConnections, and marks the connection in use. Pool
 * access goes through synchronized methods, so the idle check, the size check and the add happen
 * as one step. Settings changed later affect only connections opened afterwards, and removing a
 * connection frees a slot under the cap.
 */
package com.obmerex.emp.comm.MQ;

import com.ibm.mq.MQC;
import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * 一个队列管理器的连接池(MQConnectionPoolService使用)：取用空闲连接，不足maxConnections时新建
 */
public class QManagerConnectionManager {

	private String qmanagerName;

	private String hostName;

	private int port = 1414;

	private String channel;

	private int charSet = -1;

	private int maxConnections = 10;

	/**
	 * Holds QManagerConnection objects, busy and idle alike, so its size is what the cap is
	 * checked against.
	 */
	private List connections = new ArrayList();

	/**
	 * 取一个空闲的连接并标记为使用中
	 * @throws MQException 连接队列管理器失败，或连接数已达上限(2025)
	 */
	public synchronized QManagerConnection getQManagerConnection() throws MQException {
		// Linear scan: the first idle connection in list order is taken, so earlier connections
		// are reused first.
		for (int i = 0; i < connections.size(); i++) {
			QManagerConnection conn = (QManagerConnection) connections.get(i);
			if (!conn.getIsInUse()) {
				conn.setIsInUse(true);
				return conn;
			}
		}
		// Fails at once instead of waiting. With maxConnections 10 and ten busy connections, the
		// eleventh caller gets reason 2025. With a cap of 0, every call on an empty pool throws.
		if (connections.size() >= maxConnections)
			throw new MQException(2, 2025, this); // MQRC_MAX_CONNS_LIMIT_REACHED
		QManagerConnection conn = new QManagerConnection();
		// If the MQQueueManager constructor throws, nothing is added to the list, so a failed
		// connect uses no slot.
		conn.setMQQueueManager(new MQQueueManager(qmanagerName, connectionProperties(hostName, channel, port, charSet)));
		conn.setIsInUse(true);
		connections.add(conn);
		return conn;
	}

	/**
	 * The connection settings of one queue manager, handed to MQQueueManager rather than set in the
	 * shared MQEnvironment; charSet -1 leaves the CCSID out.
	 */
	static Hashtable connectionProperties(String hostName, String channel, int port, int charSet) {
		// A Hashtable rejects null values, which is why host and channel are added only when set;
		// port is always added, 1414 unless changed.
		Hashtable props = new Hashtable();
		if (hostName != null)
			props.put(MQC.HOST_NAME_PROPERTY, hostName);
		if (channel != null)
			props.put(MQC.CHANNEL_PROPERTY, channel);
		props.put(MQC.PORT_PROPERTY, new Integer(port));
		if (charSet != -1)
			props.put(MQC.CCSID_PROPERTY, new Integer(charSet));
		return props;
	}

	/**
	 * 去掉一个(已断开的)连接
	 */
	public synchronized void removeQManagerConnection(QManagerConnection conn) {
		// Only drops the entry from the pool, freeing one slot under the cap; a connection not in
		// the list is ignored.
		connections.remove(conn);
	}

	public String getQmanagerName() {
		return qmanagerName;
	}

	public void setQmanagerName(String qmanagerName) {
		this.qmanagerName = qmanagerName;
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

	public void setCharSet(int charSet) {
		this.charSet = charSet;
	}

	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}
}
