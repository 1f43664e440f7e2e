/*
 * Receives reply messages from MQ for a transaction. It finds the MQResource whose id matches
 * tranInfo.resourceID, borrows a connection from that pool and gets the message whose correlation
 * id equals tranInfo.messageID. The message body is decoded into tranInfo.message and the
 * connection is returned to the pool. The two receive methods differ only in where the wait time
 * comes from.
 */
package com.obmerex.emp.comm.MQ;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.service.EMPService;
import com.ibm.mq.MQMessage;

import java.io.IOException;
import java.util.Vector;

public class MQReceiveService extends EMPService {
	/**
	 * Wait time in milliseconds for the one-argument receive, default 1000. The connection turns a
	 * value of zero or less into a wait interval of -1.
	 */
	int timeOut = 1000;

	/**
	 * Searched from the front by getMQResource, so if two resources share an id the one added
	 * first wins.
	 */
	Vector resources = new Vector(1);

	public MQReceiveService() {
	}

	public MQReceiveService(String name) throws IOException {
		super.setName(name);
	}

	/**
	 * Receives the message with the message ID of tranInfo from its MQ resource<br>
	 *
	 * @param tranInfo
	 * @throws EMPException
	 */
	public void receiveTransactionMessage(MQMessageInfo tranInfo)
			throws EMPException {
		String resourceID = tranInfo.resourceID;
		MQResource mqPoolService = getMQResource(resourceID);
		// An unknown resource id is logged and then thrown as EMPException before any connection
		// is taken.
		if (mqPoolService == null) {
			EMPLog.log(EMPConstance.EMP_COMM, EMPLog.ERROR, 0,
					"There has not MQResource which resourceID is "
							+ resourceID, null);
			throw new EMPException(
					"There has not MQResource which resourceID is "
							+ resourceID);
		}
		MQConnectionImp connection = null;
		try {
			// getMQConnection may build a new connection to the queue manager. Any failure is
			// logged with its cause and rethrown as a plain EMPException.
			connection = mqPoolService.getMQConnection();
		} catch (Exception ee) {
			EMPLog.log(EMPConstance.EMP_COMM, EMPLog.ERROR, 0, "There has error in getMQConnection", ee);
			throw new EMPException("There has error in getMQConnection");
		}
		if (connection == null) {
			EMPLog.log(EMPConstance.EMP_COMM, EMPLog.ERROR, 0, "There is no MQConnection available!", null);
			throw new EMPException("There is no MQConnection available!");
		}
		try {

			// connection.receive already commits the get and throws when the message is empty, so
			// a message returned here has been taken off the reply queue.
			MQMessage message = (MQMessage)connection
					.receive(tranInfo.messageID, timeOut);

			// Read the length of the message
			int len = message.getMessageLength();

			if (len > 0) {
				// Create a buffer for the data, then read
				byte[] buf = new byte[len];
				// Reads exactly len bytes. new String then decodes them with the platform default
				// charset.
				message.readFully(buf);
				// Set the result message
				tranInfo.message = new String(buf);
			} else {
				// The EMPException thrown next is caught below and the connection is released a
				// second time. releaseMQConnection ignores a connection that is already free, so
				// this is harmless.
				mqPoolService.releaseMQConnection(connection);
				throw new EMPException("MQReceiveService001,MQReceiveService.receiveTransactionMessage(TransactionInfo),No Message avalable!");
			}
			// Returns the connection to the free list only on success. Every failure path releases
			// it in the catch block instead.
			mqPoolService.releaseMQConnection(connection);
		} catch (Exception e) {
			try {
				mqPoolService.releaseMQConnection(connection);
			} catch (Exception e1) {
			}
			// Only the original message text is kept; the exception is not chained as a cause.
			throw new EMPException("MQReceiveService002,MQReceiveService.receiveTransactionMessage(TransactionInfo)"+e.getMessage());
		} catch (Throwable ee){
			// Catches non-Exception throwables and converts them to EMPException.
			throw new EMPException("MQReceiveService002,MQReceiveService.receiveTransactionMessage(TransactionInfo),"+ee.getMessage());
		}
	}

	/**
	 * Receives the message with the message ID of tranInfo from its MQ resource, waiting up to timeOut
	 *
	 * @param tranInfo
	 * @throws EMPException
	 */
	public void receiveTransactionMessage(MQMessageInfo tranInfo, long timeOut)
			throws EMPException {
		String resourceID = tranInfo.resourceID;
		MQResource mqPoolService = getMQResource(resourceID);
		if (mqPoolService == null) {
			EMPLog.log(EMPConstance.EMP_COMM, EMPLog.ERROR, 0,
					"There has not MQResource which resourceID is "
							+ resourceID, null);
			throw new EMPException(
					"There has not MQResource which resourceID is "
							+ resourceID);
		}
		MQConnectionImp curMsg = null;
		try {
			curMsg = mqPoolService.getMQConnection();
		} catch (Exception ee) {
			// Same lookup and borrow as the one-argument method. Here the wait time comes from the
			// caller; for example, 5000 means the get waits up to 5000 ms.
			EMPLog.log(EMPConstance.EMP_COMM, EMPLog.ERROR, 0, "There has error in getMQConnection", null);
			throw new EMPException("There has error in getMQConnection");
		}
		if (curMsg == null) {
			EMPLog.log(EMPConstance.EMP_COMM, EMPLog.ERROR, 0, "There is no MQConnection available!", null);
			throw new EMPException("There is no MQConnection available!");
		}
		try {
			// The long wait time is cast to int inside receive, and zero or a negative value
			// becomes a wait interval of -1.
			MQMessage message = (MQMessage)curMsg.receive(tranInfo.messageID,
					timeOut);

			// Read the length of the message
			int len = message.getMessageLength();
			if (len > 0) {
				// Create a buffer for the data, then read
				byte[] buf = new byte[len];
				message.readFully(buf);
				// Set the result message
				tranInfo.message = new String(buf);
			} else {
				mqPoolService.releaseMQConnection(curMsg);
				throw new EMPException("MQReceiveService001,MQReceiveService.receiveTransactionMessage(TransactionInfo),No Message avalable!");
			}
			mqPoolService.releaseMQConnection(curMsg);
		} catch (Exception e) {
			try {
				mqPoolService.releaseMQConnection(curMsg);
			} catch (Exception e1) {
				// A failed release is only logged, so the original error is the one the caller
				// sees.
				EMPLog.log(EMPConstance.EMP_COMM, EMPLog.ERROR, 0, "releaseMQConnection error. "+e1.getMessage(), null);
			}
			throw new EMPException("MQReceiveService002,MQReceiveService.receiveTransactionMessage(TransactionInfo),"+e.getMessage());
		} catch (Throwable e ){
			throw new EMPException("MQReceiveService002,MQReceiveService.receiveTransactionMessage(TransactionInfo)"+e.getMessage());
		}
	}

	/**
	 * Linear search that returns the first resource with an equal id, or null when there is none
	 * or the list is empty.
	 */
	public MQResource getMQResource(String resourceID) {
		MQResource res = null;
		for (int i = 0; i < resources.size(); i++) {
			res = (MQResource)resources.get(i);
			if (res.resourceID.equals(resourceID))
				return res;
		}
		return null;
	}

	/**
	 * @param value
	 *            The timeOut to set
	 */
	public void setTimeout(int value) {
		timeOut = value;
	}

	/**
	 * @param value
	 *            The timeOut to set
	 */
	public void setTimeOut(int value) {
		// Both spellings set the same field, which affects only the one-argument receive.
		timeOut = value;
	}

	public void addMQResource(MQResource value) {
		// No duplicate check is made; a later resource with an existing id is never found by
		// getMQResource.
		resources.add(value);
	}

	/**
	 * Terminate the service, perform necessary shutdown actions here
	 */
	@Override
	public void terminate() {
		MQResource res = null;
		for (int i = 0; i < resources.size(); i++) {
			res = (MQResource)resources.get(i);
			try{
				// A failure in one resource is ignored, so every resource gets its terminate call
				// before the service itself terminates.
				res.terminate();
			}catch(Exception e){}
		}
		super.terminate();
	}
}
