package com.obmerex.emp.access.tcpip;

import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;

/**
 * A service of the TCP/IP server, found by the service id of the request head.
 */
public interface TCPIPRequestService {

	public String getServiceName();

	public void setComponentFactory(EMPFlowComponentFactory factory);

	public boolean isEnabled();

	public void setEnabled(boolean enabled);

	public boolean isCheckSession();

	/** the service opens a new session */
	public boolean isSessionService();

	/** the service ends the session */
	public boolean isEndSessionService();

	public String getSessionContextName();

	/**
	 * @return the reply data, without the response head
	 */
	public byte[] handleRequest(EMPTCPIPRequest request, Context sessionContext) throws EMPException;
}
