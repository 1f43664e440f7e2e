package com.obmerex.emp.access.tcpip;

/**
 * The bean of a &lt;TCPIPService&gt; element in the TCP/IP server's context file.
 */
public class TCPIPServiceInfo extends EMPTCPIPRequestService {
}
