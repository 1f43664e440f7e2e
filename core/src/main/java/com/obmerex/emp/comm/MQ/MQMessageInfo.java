package com.obmerex.emp.comm.MQ;

/**
 *
 *  This class takes over the role of a Container. The class here characterizes
 *  all needed attributes for the MQ-Series messages.
 *
 */
public class MQMessageInfo {
	/**
	 * The real message string itself
	 */
	protected String message;

	/**
	 * The MessageID as a key
	 */
	protected byte[] messageID;

	/**
	 * The Resource Name as a String
	 */
	protected String resourceID;

	/**
	 * The Result of the message. "OK" or "FAILED" as a String
	 */
	protected String result;

	/**
	 * Message expiration defined by this application.
	 * -1 means no settings;unit:s(second)
	 */
	protected int msgExpirty = -1;

	/**
	 * Message persitent defined by this application.
	 * 1 = application will save message when MQServer is broken.
	 * 2 = application will discard message
	 */
	protected int msgPersitent = 2;

	/**
	 * Message priority defined by this application.
	 * 0 is the low priority; 9 is the high priority.
	 */
	protected int msgPriority = -1;

	/**
	 * Returns the currently set message
	 *
	 * @return The current message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Returns the currently set messageID
	 *
	 * @return The current messageID
	 */
	public byte[] getMessageID() {
		return messageID;
	}

	/**
	 * Returns the current resource ID
	 *
	 * @return The current resource ID
	 */
	public String getResourceID() {
		return resourceID;
	}

	/**
	 * Returns the current message result
	 *
	 * @return The current message result
	 */
	public String getResult() {
		return result;
	}

	/**
	 * Sets the current message
	 *
	 * @param newMessage
	 *            Sets the current message to this new one
	 */
	public void setMessage(String newMessage) {
		message = newMessage;
	}

	/**
	 * Set the current messageID
	 *
	 * @param newMessageID
	 *            Sets the current messageID to this new one
	 */
	public void setMessageID(byte[] newMessageID) {
		messageID = newMessageID;
	}

	/**
	 * Set the message expiration defined by this application
	 *
	 * @param msgExpirty
	 *            Sets the message expiration to this new value
	 */
	public void setMsgExpirty(int msgExpirty) {
		this.msgExpirty = msgExpirty;
	}

	/**
	 * Set the message persistent defined by this application
	 *
	 * @param msgPersitent
	 *            Sets the message persistent to this new value
	 */
	public void setMsgPersitent(int msgPersitent) {
		if (msgPersitent <= 2)
			this.msgPersitent = msgPersitent;
	}

	/**
	 * Set the message priority defined by this application
	 *
	 * @param msgPriority
	 *            Sets the message priority to this new value
	 */
	public void setMsgPriority(int msgPriority) {
		this.msgPriority = msgPriority;
	}

	/**
	 * Sets the current resource ID
	 *
	 * @param newResourceID
	 *            Sets the current resource ID to this new one
	 */
	public void setResourceID(String newResourceID) {
		resourceID = newResourceID;
	}

	/**
	 * Sets the current message result
	 *
	 * @param newResult
	 *            Sets the current result to this new message result
	 */
	public void setResult(String newResult) {
		result = newResult;
	}
}
