/*
 * Pairs one MQ queue manager with an in-use flag that marks whether the connection is taken; only
 * the flag accessors are synchronized.
 */
package com.obmerex.emp.comm.MQ;

public class QManagerConnection {
	private com.ibm.mq.MQQueueManager qmanager = null;//MQQueueManager
	private boolean isInUse = false; // QManagerConnection是否在使用
	
	public  synchronized boolean getIsInUse(){
		return isInUse;
	}
	
	public com.ibm.mq.MQQueueManager getQManager(){
		return qmanager;
	}
	
	public synchronized void setIsInUse(boolean value){
		isInUse=value;
	}
	
	public void setMQQueueManager(com.ibm.mq.MQQueueManager man){
		qmanager = man;
	}
	
}
