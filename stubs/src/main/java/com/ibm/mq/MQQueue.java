/*
 * Stand-in for com.ibm.mq.MQQueue of the IBM MQ classes for Java (in-memory stand-ins, see MQQueueManager).
 * A put gives the message a new 24-byte message id. A get takes the first message whose correlation id (or
 * else message id) matches the one asked for, if any is asked for; 2033 when none comes in the wait interval.
 */
package com.ibm.mq;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.UUID;

public class MQQueue {

    private final MQQueueManager qmgr;

    private final LinkedList<MQMessage> messages;

    private boolean open = true;

    MQQueue(MQQueueManager qmgr, LinkedList<MQMessage> messages) {
        this.qmgr = qmgr;
        this.messages = messages;
    }

    public void put(MQMessage message, MQPutMessageOptions pmo) throws MQException {
        check();
        MQMessage stored = new MQMessage();
        UUID id = UUID.randomUUID();
        byte[] msgId = new byte[24];
        System.arraycopy(toBytes(id.getMostSignificantBits()), 0, msgId, 0, 8);
        System.arraycopy(toBytes(id.getLeastSignificantBits()), 0, msgId, 8, 8);
        System.arraycopy(toBytes(System.nanoTime()), 0, msgId, 16, 8);
        message.messageId = msgId;
        stored.messageId = msgId;
        stored.correlationId = message.correlationId.clone();
        stored.persistence = message.persistence;
        stored.expiry = message.expiry;
        stored.priority = message.priority;
        stored.data = message.data.clone();
        synchronized (messages) {
            messages.add(stored);
            messages.notifyAll();
        }
    }

    /**
     * Unlike MQ, which waits only when gmo.options has MQGMO_WAIT and otherwise fails at once with
     * 2033, this stub ignores options and always waits waitInterval ms, or forever when it is
     * negative; it also ignores expiry, which MQ uses to discard messages.
     */
    public void get(MQMessage message, MQGetMessageOptions gmo) throws MQException {
        check();
        long deadline = System.currentTimeMillis() + gmo.waitInterval;
        synchronized (messages) {
            while (true) {
                for (Iterator<MQMessage> it = messages.iterator(); it.hasNext();) {
                    MQMessage m = it.next();
                    if (matches(m, message)) {
                        it.remove();
                        message.messageId = m.messageId;
                        message.correlationId = m.correlationId;
                        message.persistence = m.persistence;
                        message.expiry = m.expiry;
                        message.priority = m.priority;
                        message.data = m.data;
                        return;
                    }
                }
                long left = gmo.waitInterval < 0 ? 0 : deadline - System.currentTimeMillis();
                if (gmo.waitInterval >= 0 && left <= 0)
                    throw new MQException(MQException.MQCC_FAILED, 2033, this); // MQRC_NO_MSG_AVAILABLE
                try {
                    messages.wait(left);
                } catch (InterruptedException e) {
                    throw new MQException(MQException.MQCC_FAILED, 2009, this);
                }
                check();
            }
        }
    }

    public void close() throws MQException {
        open = false;
    }

    private void check() throws MQException {
        if (!qmgr.isConnected())
            throw new MQException(MQException.MQCC_FAILED, 2009, this); // MQRC_CONNECTION_BROKEN
        if (!open)
            throw new MQException(MQException.MQCC_FAILED, 2019, this); // MQRC_HOBJ_ERROR
    }

    private static boolean matches(MQMessage m, MQMessage wanted) {
        // Once a correlation id is asked for, the message id is ignored; MQ's default match
        // options require every id that is set to match.
        if (!isNone(wanted.correlationId))
            return Arrays.equals(m.correlationId, wanted.correlationId);
        if (!isNone(wanted.messageId))
            return Arrays.equals(m.messageId, wanted.messageId);
        return true;
    }

    private static boolean isNone(byte[] id) {
        if (id == null)
            return true;
        for (int i = 0; i < id.length; i++)
            if (id[i] != 0)
                return false;
        return true;
    }

    private static byte[] toBytes(long v) {
        byte[] b = new byte[8];
        for (int i = 7; i >= 0; i--) {
            b[i] = (byte) v;
            v >>= 8;
        }
        return b;
    }
}
