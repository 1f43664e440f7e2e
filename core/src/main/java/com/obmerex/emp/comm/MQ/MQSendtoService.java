/*
 * Keeps a list of MQResource pools and sends MQMessageInfo contents as MQ messages over a
 * connection borrowed from the pool whose ID matches the message's resource ID. submitTransaction
 * looks up the pool and takes a connection. It then builds an MQMessage from the persistence,
 * expiry, priority and text, sends it, and stores the returned message ID back into the same
 * MQMessageInfo. The connection goes back to its pool on both the success and the failure paths.
 * terminate shuts down every registered pool before the base service.
 */
package com.obmerex.emp.comm.MQ;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.service.EMPService;

import java.io.IOException;
import java.util.Vector;

/**
 * <p>Title: Enterprise Application Frame</p>
 * <p>Description: 用于发送Send 消息到MQSeries </p>
 */
public class MQSendtoService extends EMPService {

	int timeOut=1000;/** MQ timeOut */
	Vector resources=new Vector(1);/** a collection of MQResources*/
	

	public MQSendtoService() {
	}
	public MQSendtoService(String name) throws IOException {
		super.setName(name);
	}
		
	/**
	 * 提交事务
	 */
	public void submitTransaction(MQMessageInfo tranInfo) throws EMPException{
		// A lookup that finds no pool is logged and thrown, so MQSendtoAction returns "-1".
		MQResource pool=getMQResource(tranInfo.resourceID);
		if(pool==null) {
			EMPLog.log(EMPConstance.EMP_COMM, EMPLog.ERROR, 0, "There has not MQResource which resourceID is "+tranInfo.resourceID, null);
			throw new EMPException("There has not MQResource which resourceID is "+tranInfo.resourceID);
		}
		
		MQConnectionImp connection=null;
		try {
			try{
				connection=pool.getMQConnection();
			} catch(Exception ee) {
				EMPLog.log(EMPConstance.EMP_COMM, EMPLog.ERROR, 0, "There has error when getMQConnection!", ee);
				throw new EMPException("There has error when getMQConnection!");			
			}
			
			if(connection==null) {
				EMPLog.log(EMPConstance.EMP_COMM, EMPLog.ERROR, 0, "There is no MQConnection available!", null);
				throw new EMPException("There is no MQConnection available!");
			}
			
			/** create a message*/
			com.ibm.mq.MQMessage message = new com.ibm.mq.MQMessage();
			message.persistence = tranInfo.msgPersitent;
			message.expiry= tranInfo.msgExpirty;
			message.priority= tranInfo.msgPriority;
			// String.getBytes() encodes with the platform default charset, so the receiver must
			// expect that encoding.
			message.write(tranInfo.message.getBytes());
			
			byte[] messageID=connection.send(message);
			tranInfo.messageID=messageID;
		}catch(Exception e) {
			try {
				pool.releaseMQConnection(connection);
			}catch(Exception e1) {
				EMPLog.log(EMPConstance.EMP_COMM, EMPLog.ERROR, 0, "releaseMQConnection error. "+e1.getMessage(), null);
			}
			throw new EMPException("TransactionSwitchService002,TransactionSwitchService.submitTransaction(),"+e.getMessage());
		}
		
		// Release errors are only logged, so a send that succeeded is not reported as failed
		// because of cleanup.
		try {
			pool.releaseMQConnection(connection);
		}catch(Exception ee) {
			EMPLog.log(EMPConstance.EMP_COMM, EMPLog.ERROR, 0, "releaseMQConnection error. "+ee.getMessage(), null);
		}
	}
	
	public MQResource getMQResource(String resourceID){
		for(int i=0;i<resources.size();i++) {
			MQResource res=(MQResource)resources.get(i);
			// A linear scan that returns the first match, so if IDs repeat, later pools with that
			// ID are never used.
			if(res.getResourceID().equals(resourceID)) return res;
		}	
		return null;
	}
	

	/**
	 * Both spellings set the same field, so either property name works in configuration.
	 */
	public void setTimeout(int value) {
		this.timeOut=value;
	}
	public void setTimeOut(int value) {
		this.timeOut=value;
	}	
	public void addMQResource(MQResource value){
		resources.add(value);
	}
	public void terminate(){
		for(int i=0;i<resources.size();i++) {
			MQResource res=(MQResource)resources.get(i);
			try{
				res.terminate();
			}catch(Exception e){}
		}
		super.terminate();
	}	
}
