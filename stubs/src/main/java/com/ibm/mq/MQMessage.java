/*
 * Stand-in for com.ibm.mq.MQMessage of the IBM MQ classes for Java (in-memory stand-ins, see MQQueueManager):
 * the descriptor fields the project uses and a data buffer written and read in order.
 */
package com.ibm.mq;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class MQMessage {

    public byte[] messageId = new byte[24];

    public byte[] correlationId = new byte[24];

    public int persistence;

    public int expiry = -1;

    public int priority = -1;

    byte[] data = new byte[0];

    private int readPos;

    public void write(byte[] b) throws IOException {
        byte[] all = new byte[data.length + b.length];
        System.arraycopy(data, 0, all, 0, data.length);
        System.arraycopy(b, 0, all, data.length, b.length);
        data = all;
    }

    public void writeObject(Object obj) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(obj);
        out.close();
        write(bytes.toByteArray());
    }

    public int getMessageLength() {
        return data.length;
    }

    public void readFully(byte[] b) throws IOException {
        if (readPos + b.length > data.length)
            throw new EOFException();
        System.arraycopy(data, readPos, b, 0, b.length);
        readPos += b.length;
    }
}
