package com.obmerex.emp.comm.MQ;

import com.obmerex.emp.core.EMPException;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;

import java.util.Hashtable;

public class MQConnectionImp {
	/**
	 * Connection to the Queue Manager for the current connection pair
	 */
	private QManagerConnection qmanagerConnection = new QManagerConnection();

	/**
	 * Definition of the msgqueue for sending messages
	 */
	private MQQueue sendToQ = null;

	/**
	 * Definition of the msgqueue for receiving messages
	 */
	private MQQueue receiveQ = null;

	/**
	 * Member variable to store the channel which is held in the imported properties
	 */
	private String channel;

	/**
	 * Member variable to store the character set which is held in the imported properties
	 */
	private int charSet;

	/**
	 * Member variable to store the GetMessageOptions which is held in the imported properties
	 */
	private int GetMessageOptionsOptions;

	private MQGetMessageOptions gmo;

	/**
	 * Member variable to store the host name which is held in the imported properties
	 */
	private String hostName;

	/**
	 * Flag to indicate if this connection is used currently
	 */
	private boolean inUse;

	/**
	 * Member variable to store the persistence which is held in the imported properties
	 */
	private int persistence;

	/**
	 * Options used when putting messages on the send queue
	 */
	private MQPutMessageOptions pmo;

	/**
	 * Member variable to store the port number which is held in the imported properties
	 */
	private int portNumber;

	/**
	 * Member variable to store the PutMessageOptions which is held in the imported properties
	 */
	private int PutMessageOptionsOptions;

	/**
	 * Member variable to store the Queue Manager name which is held in the imported properties
	 */
	private String QMgrName;

	/**
	 * Member variable for the current QueueManager
	 */
	private MQQueueManager QueueManager;

	/**
	 * Member variable to store the Reply Queue name which is held in the imported properties
	 */
	private String ReplyToQName;

	/**
	 * Member variable to store the Reply Queue open options which are held in the imported properties
	 */
	private int ReplyToQOpenOptions;

	/**
	 * Member variable to store the send Queue name which is held in the imported properties
	 */
	private String SendToQName;

	/**
	 * Member variable to store the send Queue open options which are held in the imported properties
	 */
	private int SendToQOpenOptions;

	private boolean server;

	private boolean synchronousMode;

	private int timeout = 100000;

	public MQConnectionImp() {
	}

	public MQConnectionImp(QManagerConnection qmanagerConnection) {
		this.qmanagerConnection = qmanagerConnection;
	}

	/**
	 * A connection on a queue manager connection of a pool, with the queues and options of the resource.
	 */
	public MQConnectionImp(QManagerConnection qmanagerConnection, MQResource resource) {
		this(qmanagerConnection);
		QMgrName = resource.getQManagerName();
		SendToQName = resource.getSendToQName();
		ReplyToQName = resource.getReplyToQName();
		SendToQOpenOptions = resource.getSendToQOpenOptions();
		ReplyToQOpenOptions = resource.getReplyToQOpenOptions();
		pmo = new MQPutMessageOptions();
		gmo = new MQGetMessageOptions();
		pmo.options = resource.getPutMessageOptions();
		gmo.options = resource.getGetMessageOptions();
	}

	public void closeConnection() throws Exception {

		try {
			sendToQ.close();
		} finally {
			receiveQ.close();
		}
	}

	public void establishConnection() throws Exception {
		MQQueueManager queueManager = qmanagerConnection.getQManager();
		sendToQ = queueManager.accessQueue(SendToQName, SendToQOpenOptions);
		try {
			receiveQ = queueManager.accessQueue(ReplyToQName, ReplyToQOpenOptions);
		} catch (Exception e) {
			sendToQ.close();
			throw e;
		}
		
	}

	/**
	 * Always return false at the moment
	 */
	public boolean getAutomaticConnectionEstablishment() {
		return false;
	}

	/**
	 * @return The channel
	 */
	public String getChannelName() {
		return channel;
	}

	/**
	 * @return The character set
	 */
	public int getCharSet() {
		return charSet;
	}

	/**
	 * @return The GetMessageOptionsOptions
	 */
	public int getGetMessageOptionsOptions() {
		return gmo.options;
	}

	/**
	 * @return The host name
	 */
	public String getHostName() {
		return hostName;
	}

	/**
	 * Returns true if the connection pair is currently used and false if not.
	 *
	 * @return Flag if the connection pair is currently in use
	 */
	public synchronized boolean getInUse() {
		return inUse;
	}

	/**
	 * @return The persistence
	 */
	public int getPersistence() {
		return persistence;
	}

	/**
	 * @return The port number
	 */
	public int getPortNumber() {
		return portNumber;
	}

	/**
	 * @return The PutMessageOptionsOptions
	 */
	public int getPutMessageOptionsOptions() {
		return pmo.options;
	}

	public QManagerConnection getQManagerConnection() {
		return qmanagerConnection;
	}

	/**
	 * @return The Queue Manager name
	 */
	public String getQMgrName() {
		return QMgrName;
	}

	/**
	 * @return The ReplyToQueue name
	 */
	public String getReplyToQName() {
		return ReplyToQName;
	}

	/**
	 * @return The Queue open options for the reply queue
	 */
	public int getReplyToQOpenOptions() {
		return ReplyToQOpenOptions;
	}

	/**
	 * @return The name of the Queue to be send to
	 */
	public String getSendToQName() {
		return SendToQName;
	}

	/**
	 * @return The Queue open options for the send queue
	 */
	public int getSendToQOpenOptions() {
		return SendToQOpenOptions;
	}

	public int getTimeout() {
		return timeout;
	}

	public void initInstance() throws Exception {
		Hashtable props = server ? new Hashtable()
				: QManagerConnectionManager.connectionProperties(hostName, channel, portNumber, -1);
		try {


			QueueManager = new MQQueueManager(QMgrName, props);
			qmanagerConnection.setMQQueueManager(QueueManager);
			pmo = new MQPutMessageOptions();
			gmo = new MQGetMessageOptions();
			pmo.options = PutMessageOptionsOptions;
			gmo.options = GetMessageOptionsOptions;

		} catch (MQException ex) {
			throw ex;
		}
	}

	/**
	 * Always return false at the moment
	 */
	public boolean isFree() {
		return false;
	}

	/**
	 * Always return false at the moment
	 */
	public boolean isOffline() {
		return false;
	}

	public boolean isServer() {
		return server;
	}

	public boolean isSynchronousMode() {
		return synchronousMode;
	}

	/**
	 * This method tries to get the message with the given correlation id from the msgqueue.
	 * The user has not to open before and close the queue.
	 */
	public Object receive(byte[] messageID) throws Exception {
		return receive(messageID, timeout);
	}

	public Object receive(byte[] messageID, long timeout) throws Exception {
		try {

			MQMessage MQmessage = new MQMessage();
			MQmessage.correlationId = messageID;

			if(timeout > 0){
				gmo.waitInterval = (int)timeout;
			}else{
				gmo.waitInterval = -1;
			}
			receiveQ.get(MQmessage, gmo);

			int len = MQmessage.getMessageLength();

			if (len <= 0)
				throw new EMPException(new StringBuilder(
						"MQReceiveService.receive(messageID:").append(
								new String(messageID))
								.append("):No Message avalable!").toString());

			// Commit the message from the msgqueue
			qmanagerConnection.getQManager().commit();

			return MQmessage;
		} catch (EMPException e) {
			throw e;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * This method tries to get a message from the msgqueue. The user has not to open before and close the queue.
	 */
	public Object receive(long timeout) throws Exception {
		try {

			// Create new empty message
			MQMessage MQmessage = new MQMessage();

			if(timeout > 0){
				gmo.waitInterval = (int)timeout;
			}else{
				gmo.waitInterval = -1;
			}
			receiveQ.get(MQmessage, gmo);

			int len = MQmessage.getMessageLength();

			if (len <= 0)
				throw new EMPException("MQReceiveService.receive():No Message avalable!");

			// Commit the message from the msgqueue
			qmanagerConnection.getQManager().commit();

			return MQmessage;
		} catch (EMPException e) {
			throw e;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * This method tries to send a message to the msgqueue. The user has not to open before and close the queue.
	 */
	public byte[] send(MQMessage msg) throws Exception {
		try {
			// put the msg
			sendToQ.put(msg, pmo);

			// Commit the message to the msgqueue
			qmanagerConnection.getQManager().commit();
			return msg.messageId;
		} catch (MQException ex) {
			throw ex;
		}
	}

	/**
	 * This method tries to send a ojbect to the msgqueue. The user has not to open before and close the queue.<br>
	 * The message could be a object, String or a byte[]-type.
	 *
	 * @param message
	 *            the message to be send
	 */
	public byte[] send(Object message) throws Exception {
		try {

			// put a msg
			MQMessage msg = new MQMessage();
			msg.writeObject(message);
			sendToQ.put(msg, pmo);

			// Commit the message to the msgqueue
			qmanagerConnection.getQManager().commit();

			return msg.messageId;
		} catch (MQException ex) {
			throw ex;
		}
	}

	/**
	 * This method tries to send a message to the msgqueue. The user has not to open before and close the queue.
	 *
	 * @param message
	 *            the message to be send
	 */
	public byte[] send(String message) throws Exception {
		try {
			// put a msg
			MQMessage msg = new MQMessage();
			msg.write(message.getBytes());
			sendToQ.put(msg, pmo);

			// Commit the message to the msgqueue
			qmanagerConnection.getQManager().commit();
			return msg.messageId;
		} catch (MQException ex) {
			throw ex;
		}
	}

	/**
	 * @param newChannelName
	 *            The new channel name to be set
	 */
	public void setChannelName(String newChannelName) {
		this.channel = newChannelName;
	}

	/**
	 * @param newCharSet
	 *            The new character set to be set
	 */
	public void setCharSet(int newCharSet) {
		charSet = newCharSet;
	}

	/**
	 * @param options
	 *            The new getMessageOptionsOptions to set
	 */
	public void setGetMessageOptionsOptions(int options) {
		GetMessageOptionsOptions = options;
		if (gmo != null)
			gmo.options = options;
	}

	/**
	 * @param newHostName
	 *            The new host name to be set
	 */
	public void setHostName(String newHostName) {
		hostName = newHostName;
	}

	/**
	 * Sets the in-use flag on the queue manager connection.
	 *
	 * @param inuse
	 *            The new value(true/false) to be set
	 */
	public synchronized void setInUse(boolean inuse) {
		inUse = inuse;
		qmanagerConnection.setIsInUse(inuse);
	}

	/**
	 * @param newPersistence
	 *            The new value to set
	 */
	public void setPersistence(int newPersistence) {
		persistence = newPersistence;
	}

	/**
	 * @param newPortNumber
	 *            The new port number to set
	 */
	public void setPortNumber(int newPortNumber) {
		portNumber = newPortNumber;
	}

	/**
	 * @param options
	 *            The new putMessageOptionsOptions to set
	 */
	public void setPutMessageOptionsOptions(int options) {
		PutMessageOptionsOptions = options;
		if (pmo != null)
			pmo.options = options;
	}

	/**
	 * @param newQMgrName
	 *            The new QueueManager name to set
	 */
	public void setQMgrName(String newQMgrName) {
		QMgrName = newQMgrName;
	}

	/**
	 * @param newReplyToQName
	 *            The new ReplyToQName to set
	 */
	public void setReplyToQName(String newReplyToQName) {
		ReplyToQName = newReplyToQName;
	}

	/**
	 * @param newReplyToQOpenOptions
	 *            The new ReplyToQOpenOptions to set
	 */
	public void setReplyToQOpenOptions(int newReplyToQOpenOptions) {
		ReplyToQOpenOptions = newReplyToQOpenOptions;
	}

	/**
	 * @param newSendToQName
	 *            The new SendToQName to set
	 */
	public void setSendToQName(String newSendToQName) {
		SendToQName = newSendToQName;
	}

	/**
	 * @param newSendToQOpenOptions
	 *            The new SendToQOpenOptions to set
	 */
	public void setSendToQOpenOptions(int newSendToQOpenOptions) {
		SendToQOpenOptions = newSendToQOpenOptions;
	}

	/**
	 * @param newServer
	 *            The new value(true/false) to be set
	 */
	public void setServer(boolean newServer) {
		server = newServer;
	}

	public void setSynchronousMode(boolean newSynchronousMode) {
		synchronousMode = newSynchronousMode;
	}

	public void setTimeout(int newTimeout) {
		timeout = newTimeout;
	}
}
