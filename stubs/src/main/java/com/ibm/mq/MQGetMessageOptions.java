/*
 * Stand-in for com.ibm.mq.MQGetMessageOptions of the IBM MQ classes for Java (in-memory stand-ins, see
 * MQQueueManager). A get waits waitInterval ms for a matching message, -1 for ever.
 */
package com.ibm.mq;

public class MQGetMessageOptions {

    public int options;

    public int waitInterval;
}
