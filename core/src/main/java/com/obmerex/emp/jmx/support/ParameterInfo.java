/*
 * Holds the id, name, type and description of one MBean operation parameter as plain strings, with
 * no defaults or checks; each setter replaces its field.
 */
package com.obmerex.emp.jmx.support;

/**
 * MBean操作的参数说明
 */
public class ParameterInfo {

	private String id;

	private String name;

	private String type;

	private String description;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
