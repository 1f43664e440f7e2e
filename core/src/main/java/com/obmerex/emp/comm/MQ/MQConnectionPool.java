/*
 * Contract for borrowing an MQ connection by resource ID and returning it afterwards.
 */
package com.obmerex.emp.comm.MQ;

public interface MQConnectionPool {

    public MQConnectionImp getMQConnection(String resourceId) throws Exception;

    public void releaseMQConnection(MQConnectionImp conn);

}
