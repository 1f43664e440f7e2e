/*
 * Base service that holds a name, an alias and a singleton flag; setId and setName write the same
 * field, so whichever is called last decides the name.
 */
package com.obmerex.emp.service;

/**
 * EMP服务组件的基类。id与name为同一属性(XML中的id或name)，alias为服务在上下文中的别名。
 * 子类可提供无参的initialize()，由组件解析器在设置完属性后调用。
 */
public class EMPService implements Service {

	private String name;

	private String alias;

	/**
	 * Defaults to true, so a service stays a singleton unless setSingleton(false) is called.
	 */
	private boolean singleton = true;

	public EMPService() {
	}

	/**
	 * same as <code>setName</code>
	 */
	public void setId(String id) {
		this.name = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getAlias() {
		return alias;
	}

	public void setSingleton(boolean singleton) {
		this.singleton = singleton;
	}

	public boolean isSingleton() {
		return singleton;
	}

	/**
	 * 终止服务，释放资源；基类没有需要释放的资源
	 */
	public void terminate() {
	}
}
