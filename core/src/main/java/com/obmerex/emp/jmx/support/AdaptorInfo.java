package com.obmerex.emp.jmx.support;

/**
 * EMP JMX adaptor configure
 */
public class AdaptorInfo {

	private String id;

	private String adaptorClassName;

	private String objectName;

	private String startUpMethod;

	private Object adaptor;

	/** The port the adaptor listens on; 0 keeps the adaptor's own default. */
	private int port;

	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}

	
	
	/**
	 * @return Returns the id.
	 */
	public String getId() {
		return id;
	}
	/**
	 * @param id The id to set.
	 */
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * @return Returns the adaptorClassName.
	 */
	public String getAdaptorClassName() {
		return adaptorClassName;
	}

	
	/**
	 * @param adaptorClassName The adaptorClassName to set.
	 */
	public void setAdaptorClassName(String adaptorClassName) {
		this.adaptorClassName = adaptorClassName;
	}
	/**
	 * @return Returns the objectName.
	 */
	public String getObjectName() {
		return objectName;
	}
	/**
	 * @param objectName The objectName to set.
	 */
	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}
	/**
	 * @return Returns the startUpMethod.
	 */
	public String getStartUpMethod() {
		return startUpMethod;
	}
	/**
	 * @param startUpMethod The startUpMethod to set.
	 */
	public void setStartUpMethod(String startUpMethod) {
		this.startUpMethod = startUpMethod;
	}
	/**
	 * @return Returns the adaptor.
	 */
	public Object getAdaptor() {
		return adaptor;
	}
	/**
	 * @param adaptor The adaptor to set.
	 */
	public void setAdaptor(Object adaptor) {
		this.adaptor = adaptor;
	}
}
