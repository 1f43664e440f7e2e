/*
 * Stand-in for com.ibm.mq.MQException of the IBM MQ classes for Java (in-memory stand-ins, see MQQueueManager).
 */
package com.ibm.mq;

public class MQException extends Exception {

    public static final int MQCC_FAILED = 2;

    public int completionCode;

    public int reasonCode;

    public MQException(int completionCode, int reasonCode, Object source) {
        super("MQJE001: Completion Code '" + completionCode + "', Reason '" + reasonCode + "'.");
        this.completionCode = completionCode;
        this.reasonCode = reasonCode;
    }
}
