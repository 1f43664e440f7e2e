/*
 * Stand-in for com.ibm.mq.MQPutMessageOptions of the IBM MQ classes for Java (in-memory stand-ins, see
 * MQQueueManager). The options are kept but change nothing here.
 */
package com.ibm.mq;

public class MQPutMessageOptions {

    public int options;
}
