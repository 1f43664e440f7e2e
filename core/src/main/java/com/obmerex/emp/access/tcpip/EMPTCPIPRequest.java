package com.obmerex.emp.access.tcpip;

import java.util.HashMap;
import java.util.Map;

/**
 * One TCP/IP request: the received package and the attributes found in it or set while it is
 * served (headData, SID, transId, serviceId, reqData, the request and session contexts).
 */
public class EMPTCPIPRequest {

	private byte[] requestMsg;

	private Map attributes = new HashMap();

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public byte[] getRequestMsg() {
		return requestMsg;
	}

	public void setRequestMsg(byte[] requestMsg) {
		this.requestMsg = requestMsg;
	}
}
