/*
 * Holds the outcome of one send/receive exchange: the reply text, whether data went out, a return
 * code and a timeout flag. CICSConnection fills one in after each successful call, and its fields
 * can be read directly or through the getters.
 */
package com.obmerex.emp.comm.CICS;

public class CCMessage
{
    public String dataReceived = null;

    public boolean dataSent = false;

    /**
     * Starts at -1. CICSConnection.createReceivedStruct resets it to 0, and ccSendReceive then
     * stores the gateway's flow result in it.
     */
    public int receiveRC = -1;

    public boolean timeout = false;

    public String getDataReceived()
    {
        return this.dataReceived;
    }

    public boolean getDataSent()
    {
        return this.dataSent;
    }

    public int getReceiveRC()
    {
        return this.receiveRC;
    }

    public boolean getTimeout()
    {
        return this.timeout;
    }

    public void setDataReceived(String aData)
    {
        this.dataReceived = aData;
    }

    public void setDataSent(boolean aBoolean)
    {
        this.dataSent = aBoolean;
    }

    public void setReceiveRC(int aRc)
    {
        this.receiveRC = aRc;
    }

    public void setTimeout(boolean aBoolean)
    {
        this.timeout = aBoolean;
    }

    public void finalize()
    {
        this.dataReceived = null;

    }
}
