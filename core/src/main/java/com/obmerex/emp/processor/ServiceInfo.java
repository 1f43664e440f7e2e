package com.obmerex.emp.processor;

/**
 * ServiceInfo of EMPBusinessLogicCaller
 * 
 */
public class ServiceInfo {
	private String id;

	private String serviceId;

	private String destServiceId;

	/**
	 * Returns the serviceId.
	 * 
	 * @return String
	 */
	public String getServiceId() {
		return serviceId;
	}

	/**
	 * Sets the serviceId.
	 * 
	 * @param serviceId
	 *            The serviceId to set
	 */
	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	/**
	 * Returns the destServiceId.
	 * 
	 * @return String
	 */
	public String getDestServiceId() {
		return destServiceId;
	}

	/**
	 * Sets the destServiceId.
	 * 
	 * @param destServiceId
	 *            The destServiceId to set
	 */
	public void setDestServiceId(String destServiceId) {
		this.destServiceId = destServiceId;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("\t\t<service id=\"");
		buf.append(this.id);
		buf.append("\" serviceId=\"");
		buf.append(serviceId);
		buf.append("\" destServiceId=\"");
		buf.append(destServiceId);
		buf.append("\"/>\n");

		return buf.toString();
	}

	/**
	 * Returns the id.
	 * 
	 * @return String
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the id.
	 * 
	 * @param id
	 *            The id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

}
