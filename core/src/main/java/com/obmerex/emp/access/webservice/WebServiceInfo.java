package com.obmerex.emp.access.webservice;

/**
 * One &lt;WebService&gt; of the web-service context file: the service name (last URL segment) and the
 * EMP business logic it runs.
 */
public class WebServiceInfo {

	public static final int NORMAL_SERVICE = 0;

	/** opens a session when the flow returns "0" */
	public static final int SESSION_SERVICE = 1;

	/** ends the request's session when the flow returns "0" */
	public static final int END_SESSION_SERVICE = 2;

	private String serviceName;

	private String EMPFlowId;

	private String description;

	private int serviceType = NORMAL_SERVICE;

	private String sessionContextName;

	private boolean checkSession;

	private boolean enabled = true;

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getEMPFlowId() {
		return EMPFlowId;
	}

	public void setEMPFlowId(String flowId) {
		EMPFlowId = flowId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getServiceType() {
		return serviceType;
	}

	public void setServiceType(int serviceType) {
		this.serviceType = serviceType;
	}

	public String getSessionContextName() {
		return sessionContextName;
	}

	public void setSessionContextName(String sessionContextName) {
		this.sessionContextName = sessionContextName;
	}

	public boolean isCheckSession() {
		return checkSession;
	}

	public void setCheckSession(boolean checkSession) {
		this.checkSession = checkSession;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
