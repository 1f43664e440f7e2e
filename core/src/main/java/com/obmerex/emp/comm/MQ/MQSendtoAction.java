/*
 * Sends one text message to an MQ queue through a named MQSendtoService and records the outcome in
 * the context. doExecute reads the message from the field named by packMsgGetFrom and the resource
 * ID from the field named by MQResourceIdField. It fills an MQMessageInfo with the configured
 * expiry, persistence and priority, submits it, and then writes the returned message ID and the
 * resource ID back into the context. The setters must run before doExecute, since serviceName and
 * packMsgGetFrom start as null.
 */
package com.obmerex.emp.comm.MQ;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.flow.reversal.HostAccessAction;
import com.obmerex.emp.log.EMPLog;

/**
 * <p>Title: Enterprise Application Frame</p>
 */
public class MQSendtoAction  extends HostAccessAction  {
	String MQResourceIdField="MQResourceId";/** field to put MQ ResourceID*/
	String MessageIdField="MessageID";/**  field to put MessageID*/
	/**
	 * These defaults are copied into every MQMessageInfo this action builds; the string setters
	 * below replace them.
	 */
	int msgExpirty=-1;/**  message expiry */
	int msgPersitent=2;/**  message persisentce */
	int msgPriority=-1;/**  message priority */	
	String packMsgGetFrom=null;/** filed to get message */
	
	String  serviceName=null;
	
	public MQSendtoAction() {
		super();
	}
	
	/**
	 * Returns "0" on success and "-1" on any failure, such as a missing service or a failed send;
	 * failures are logged, not thrown, so callers must check the code.
	 */
	public String doExecute(Context context ) throws EMPException{
		try {
			MQSendtoService service=(MQSendtoService)context.getService(serviceName);
			String message=(String) context.getDataValue(packMsgGetFrom);
			
			MQMessageInfo tranInfo=new MQMessageInfo();
			tranInfo.setMessage(message);
			// If reading the resource ID field throws, "-1" is used instead, and submitTransaction
			// then fails unless a pool has that ID.
			tranInfo.setResourceID(getMQResourceId(context));
			tranInfo.setMsgExpirty(this.msgExpirty);
			tranInfo.setMsgPersitent(this.msgPersitent);
			tranInfo.setMsgPriority(this.msgPriority);
			
			//记录通讯耗时 
			long curTime = System.currentTimeMillis();
			service.submitTransaction(tranInfo);
			// The elapsed time covers only submitTransaction and is logged at INFO in
			// milliseconds.
			long intvl = System.currentTimeMillis()- curTime;
			
			EMPLog.log( EMPConstance.EMP_COMM, EMPLog.INFO, 0,
					   				"MQSend通讯[" + getName() + "]耗时：" + String.valueOf(intvl) + "(ms)" , null );
			
			byte[] messageID=tranInfo.getMessageID();
			// submitTransaction fills the message ID, so both fields are written only after a send
			// that did not throw.
			context.setDataValue(MessageIdField, messageID);
			context.setDataValue(MQResourceIdField, tranInfo.getResourceID());
			return "0";
		}catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_COMM, EMPLog.ERROR, 0, "MQSend error："+e.getMessage(),e);
			return "-1";
		} 
	}

	private String getMQResourceId(Context context) {
		String id=null;
		try {
			id=(String)context.getDataValue(MQResourceIdField);
		}catch (Exception e) {
			id="-1";
		}
		return id;
	}
	
	public void setMQResourceIdField(String value) {
		this.MQResourceIdField=value;
	}

	public void setMessageIdField(String value) {
		this.MessageIdField=value;
	}

	/**
	 * Integer.parseInt throws NumberFormatException on non-numeric text, so a bad configured value
	 * fails when it is set.
	 */
	public void setMsgExpirty(String value) {
		this.msgExpirty=Integer.parseInt(value);
	}

	public void setMsgPersitent(String value) {
		this.msgPersitent=Integer.parseInt(value);
	}

	public void setMsgPriority(String value) {
		this.msgPriority=Integer.parseInt(value);
	}

	public void setPackMsgGetFrom(String value) {
		this.packMsgGetFrom=value;
	}
	
	public void setServiceName(String value){
		this.serviceName=value;
	}
}
