package com.obmerex.emp.access.tcpip;

/**
 * Turns a received package into a request (head split into session id and service id) and the
 * service's reply or failure into the package sent back.
 */
public interface TCPIPRequestHandler {

	public boolean isRequestPackage(byte[] msg);

	public EMPTCPIPRequest getTCPIPRequest(byte[] requestMsg);

	public byte[] getResponsePackage(EMPTCPIPRequest request, byte[] retMsg);

	public byte[] getExceptionResponse(EMPTCPIPRequest request, Exception e);
}
