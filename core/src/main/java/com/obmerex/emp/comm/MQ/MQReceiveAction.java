/*
 * Reads a message ID and resource ID from the context under configurable field names, and asks the
 * named MQReceiveService to fill a fresh MQMessageInfo. It then logs how long the receive took and
 * stores the received message text in the context under packMsgSaveTo. It returns "0" on success
 * and "-1" on any exception.
 */
package com.obmerex.emp.comm.MQ;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.flow.reversal.HostAccessAction;
import com.obmerex.emp.log.EMPLog;

/**
 * this Action refer to a MQReceiveService instance to access host
 */
public class MQReceiveAction extends HostAccessAction {
	String MQResourceIdField = "MQResourceId";

	String MessageIdField = "MessageID";

	String serviceName = null;

	String packMsgSaveTo = null;

	String GWRetCode = "GWRetCode";

	String hostRetCode = "hostRetCode";

	/**
	 * Receives the message for the message ID in the context and stores it in packMsgSaveTo
	 */
	@Override
	public String doExecute(Context context) throws EMPException {
		try {
			// Both return-code fields are cleared before the receive, so values from an earlier
			// run cannot remain; this action never sets them.
			context.setDataValue(GWRetCode, null);
			context.setDataValue(hostRetCode, null);
			MQReceiveService service = (MQReceiveService)context
					.getService(serviceName);
			MQMessageInfo tranInfo = new MQMessageInfo();
			byte[] messageID = (byte[])context.getDataValue(MessageIdField);
			tranInfo.setMessageID(messageID);
			tranInfo.setResourceID((String)context
					.getDataValue(MQResourceIdField));
			long curTime = System.currentTimeMillis();
			service.receiveTransactionMessage(tranInfo);
			long intvl = System.currentTimeMillis() - curTime;
			EMPLog.log(EMPConstance.EMP_COMM, EMPLog.INFO, 0, "MQReceive通讯["
					+ this.getName() + "]耗时：" + String.valueOf(intvl)
					+ "(ms)", null);
			// serviceName and packMsgSaveTo have no defaults, so their setters must be called
			// before this action runs.
			context.setDataValue(packMsgSaveTo, tranInfo.getMessage());
			return "0";
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_COMM, EMPLog.ERROR, 0,
					"MQReceive error："+ e.getMessage(), e);
			// Any exception, including a failed cast of a context value, is logged and turned into
			// "-1" instead of being rethrown.
			return "-1";
		}

	}

	public void setMQResourceIdField(String value) {
		MQResourceIdField = value;
	}

	public void setMessageIdField(String value) {
		MessageIdField = value;
	}

	public void setServiceName(String value) {
		serviceName = value;
	}

	public void setPackMsgSaveTo(String value) {
		packMsgSaveTo = value;
	}

	public void setGWRetCode(String value) {
		GWRetCode = value;
	}

	public void setHostRetCode(String value) {
		hostRetCode = value;
	}

}
