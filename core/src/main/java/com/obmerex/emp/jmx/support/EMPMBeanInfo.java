/*
 * Describes an object to export as an MBean. It holds the parts of the name, a description, a
 * display name, an optional class to instantiate, and ordered lists of AttrInfo and OperationInfo
 * that are filled through the add methods. The getters return those lists themselves. objectClass
 * decides which export path EMPMBeanExportor takes.
 */
package com.obmerex.emp.jmx.support;

import java.util.ArrayList;
import java.util.List;

/**
 * 导出为MBean的对象的说明：ObjectName(domain:name=..,type=..)、属性与操作。
 * 设置了objectClass时，由EMPMBeanExportor创建该类实例并立即注册；
 * 否则按objectId等待组件工厂导出同名对象。
 */
public class EMPMBeanInfo {

	private String id;

	/**
	 * When objectClass is null, EMPMBeanExportor stores this info under this key. A later
	 * exportMBean call that passes the same id registers its object with this info.
	 */
	private String objectId;

	private String name;

	private String domain;

	private String type;

	private String description;

	private String displayName;

	/**
	 * A fully qualified class name. When it is set, EMPMBeanExportor creates an instance through
	 * the no-argument constructor and registers it at once, without using objectId.
	 */
	private String objectClass;

	private List attrInfoList = new ArrayList();

	private List operationInfoList = new ArrayList();

	public void addAttrInfo(AttrInfo attrInfo) {
		attrInfoList.add(attrInfo);
	}

	public void addOperationInfo(OperationInfo operationInfo) {
		operationInfoList.add(operationInfo);
	}

	public List getAttrInfoList() {
		return attrInfoList;
	}

	public List getOperationInfoList() {
		return operationInfoList;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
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

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getObjectClass() {
		return objectClass;
	}

	public void setObjectClass(String objectClass) {
		this.objectClass = objectClass;
	}
}
