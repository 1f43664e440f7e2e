/*
 * Contract for named, aliased components that can be terminated and report whether they are
 * singletons.
 */
package com.obmerex.emp.service;

/**
 * 服务组件 </p>
 */

public interface Service {
	
	public void terminate();
	
	public String getName();
	
	public String getAlias();
	
	/**
	 * 是否唯一 
	 * @return
	 */
	boolean isSingleton();
	
}
