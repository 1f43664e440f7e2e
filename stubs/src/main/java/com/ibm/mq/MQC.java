/*
 * Stand-in for com.ibm.mq.MQC of the IBM MQ classes for Java: the connection property keys that the project puts
 * into the table it hands to MQQueueManager (see there). Only the keys the project uses.
 */
package com.ibm.mq;

public interface MQC {

    String HOST_NAME_PROPERTY = "hostname";

    String CHANNEL_PROPERTY = "channel";

    String PORT_PROPERTY = "port";

    String CCSID_PROPERTY = "CCSID";
}
