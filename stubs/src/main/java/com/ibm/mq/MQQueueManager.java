/*
 * Stand-in for com.ibm.mq.MQQueueManager of the IBM MQ classes for Java: no queue manager can run here, so
 * queue managers and their queues live in this JVM's memory. defineQueue (stand-in only) creates them, as an
 * administrator would; connecting to an undefined queue manager gives reason 2059, opening an undefined queue
 * 2085. Puts and gets take effect at once; commit has nothing left to do.
 */
package com.ibm.mq;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class MQQueueManager {

    private static final Map<String, Map<String, LinkedList<MQMessage>>> managers = new HashMap<String, Map<String, LinkedList<MQMessage>>>();

    private final Map<String, LinkedList<MQMessage>> queues;

    private boolean connected = true;

    public static void defineQueue(String qmgrName, String queueName) {
        synchronized (managers) {
            Map<String, LinkedList<MQMessage>> queues = managers.get(qmgrName);
            if (queues == null) {
                queues = new HashMap<String, LinkedList<MQMessage>>();
                managers.put(qmgrName, queues);
            }
            if (!queues.containsKey(queueName))
                queues.put(queueName, new LinkedList<MQMessage>());
        }
    }

    public MQQueueManager(String qmgrName) throws MQException {
        synchronized (managers) {
            queues = managers.get(qmgrName);
        }
        if (queues == null)
            throw new MQException(MQException.MQCC_FAILED, 2059, this); // MQRC_Q_MGR_NOT_AVAILABLE
    }

    /** Connects with the connection properties (host, channel, port) of this table; in memory they pick no host. */
    public MQQueueManager(String qmgrName, java.util.Hashtable properties) throws MQException {
        this(qmgrName);
    }

    public MQQueue accessQueue(String queueName, int openOptions) throws MQException {
        if (!connected)
            throw new MQException(MQException.MQCC_FAILED, 2018, this); // MQRC_HCONN_ERROR
        LinkedList<MQMessage> messages;
        synchronized (managers) {
            messages = queueName == null ? null : queues.get(queueName.trim());
        }
        if (messages == null)
            throw new MQException(MQException.MQCC_FAILED, 2085, this); // MQRC_UNKNOWN_OBJECT_NAME
        return new MQQueue(this, messages);
    }

    public void commit() throws MQException {
        if (!connected)
            throw new MQException(MQException.MQCC_FAILED, 2018, this);
    }

    public void disconnect() throws MQException {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
