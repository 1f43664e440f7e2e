/*
 * Abstracts a user session as a string-keyed attribute store with an id and a new-session flag, so
 * that session managers can treat servlet and portlet sessions alike.
 */
package com.obmerex.emp.session;

import java.util.Enumeration;

public interface Session {
	/**
	 * 将指定属性名为key的对象value设置到session中
	 */
	public void setAttribute(String key, Object value);

	/**
	 * 通过属性名获取session中的value
	 */
	public Object getAttribute(String key);

	/**
	 * 移除指定属性名key的对象
	 */
	public void removeAttribute(String key);

	/**
	 * 获取所有的属性名
	 */
	@SuppressWarnings("unchecked")
	public Enumeration getAttributeNames();

	/**
	 * 返回session的ID
	 */
	public String getId();

	/**
	 * 判断session是否为新建
	 */
	public boolean isNew();
}
