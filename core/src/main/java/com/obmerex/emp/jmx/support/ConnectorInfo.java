/*
 * Holds one connector's settings for EMPJMXManager: an id, a service URL and a JMX version that
 * defaults to "1.2", plus the JMXConnectorServer that the manager stores after building it.
 * Version "1.0" selects the JDMK connector, which is never stored here, so for that version the
 * server stays null.
 */
package com.obmerex.emp.jmx.support;

import javax.management.remote.JMXConnectorServer;

/**
 * EMP JMX RMI connector configure item
 */
public class ConnectorInfo {
	private String id;

	private String serviceURL;

	private JMXConnectorServer connector;
	
	/**
	 * Only the exact value "1.0" selects the JDMK RmiConnectorServer in EMPJMXManager; any other
	 * value uses the standard JMX Remote connector factory.
	 */
	private String jmxVersion="1.2";
	
	
	
	public String getJmxVersion() {
		return jmxVersion;
	}
	public void setJmxVersion(String jmxVersion) {
		this.jmxVersion = jmxVersion;
	}
	public String getServiceURL() {
		return serviceURL;
	}
	public void setServiceURL(String serviceURL) {
		this.serviceURL = serviceURL;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	public void setJMXConnectorServer(JMXConnectorServer cs){
		this.connector=cs;
	}
	public JMXConnectorServer getJMXConnectorServer(){
		return connector;
	}
}
