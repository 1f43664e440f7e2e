/*
 * Stand-in for com.ibm.mq.MQEnvironment of the IBM MQ classes for Java: no queue manager can run here, so the
 * com.ibm.mq stand-ins keep their queues in memory (see MQQueueManager). Only the fields the project sets.
 */
package com.ibm.mq;

public class MQEnvironment {

    public static String hostname;

    public static String channel;

    public static int port;

    public static int CCSID;
}
