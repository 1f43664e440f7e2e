package com.obmerex.emp.param.provider;

import com.obmerex.emp.core.EMPException;

/**
 * Source of named parameters. The implementations here load entries in initParamCache and then
 * serve getValue and updateValue from that in-memory cache.
 */
public interface ParamProvider {
  /**
   * get the value of the specified paramId
   * @param paramId String
   * @return Object
   */
  public Object getValue(String paramId);

  /**
   * update the value of the specified paramId
   * @param paramId String
   * @param value Object
   */
  public void updateValue(String paramId, Object value) throws EMPException;
  
  /**
   * @description:get the ResourceType of ParamProvider
   * @return String
   */
  public String getResourceType();
 
 /**
  * @description: 将初始数据基表的数据放入缓存
  * @param Object  可直接转换为KeyedCollection,可初始化放入缓存时参数来源所需构建的上下文
  * 
  * @return void
  */
  public void initParamCache(Object obj) throws EMPException;
}
