/*
 * Stand-in for com.ibm.ctg.client.ECIRequest of the CICS Transaction Gateway client (ctgclient.jar, not
 * served): the request data that JavaGateway.flow hands to a registered program, and the answer's length.
 */
package com.ibm.ctg.client;

public class ECIRequest {

    public static final int ECI_NO_ERROR = 0;

    public static final int ECI_ERR_NO_CICS = -3;

    public int Call_Type;

    public String Server;

    public String Userid;

    public String Password;

    public String Program;

    public String Transid;

    public byte[] Commarea;

    short timeout;

    int outboundLength;

    int inboundLength;

    public ECIRequest(int callType, String server, String userid, String password, String program, String transid,
            byte[] commarea) {
        Call_Type = callType;
        Server = server;
        Userid = userid;
        Password = password;
        Program = program;
        Transid = transid;
        Commarea = commarea;
        outboundLength = commarea == null ? 0 : commarea.length;
    }

    public void setECITimeout(short timeout) {
        this.timeout = timeout;
    }

    /** true: send the commarea's whole length; false: send none of it. */
    public void setCommareaOutboundLength(boolean send) {
        outboundLength = send && Commarea != null ? Commarea.length : 0;
    }

    public void setCommareaOutboundLength(int length) {
        outboundLength = length;
    }

    public int getInboundDataLength() {
        return inboundLength;
    }
}
