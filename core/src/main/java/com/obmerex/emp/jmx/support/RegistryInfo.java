/*
 * Holds where the RMI registry is and how this node is named: the host, port, application name and
 * the name of a system property. When no port is set, it stays at the standard registry port,
 * 1099.
 */
package com.obmerex.emp.jmx.support;

/**
 * RMI注册表的位置，JMX连接器注册于此；host、port、appName也组成本应用节点的标识
 */
public class RegistryInfo {

	private String host;

	private int port = java.rmi.registry.Registry.REGISTRY_PORT;

	private String appName;

	/**
	 * 系统属性名，其值追加在连接器服务URL之后，用于区分同一注册表上的多个服务器
	 */
	private String serverField;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getServerField() {
		return serverField;
	}

	public void setServerField(String serverField) {
		this.serverField = serverField;
	}
}
