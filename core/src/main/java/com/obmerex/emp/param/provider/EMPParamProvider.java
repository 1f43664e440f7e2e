package com.obmerex.emp.param.provider;

import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.KeyedCollection;

/**
 * initialize chooses a delegate from "paramProvider.providerType"; getValue and updateValue
 * go to that delegate.
 */
public class EMPParamProvider implements ParamProvider {
  /**
   * EMP提供处理资源的默认实现方式，即系统自身管理
   */
  public static final String DEFAULT_RESOURCETYPE = "SELF";

  /**
   * 表示参数放在数据库的表中
   */
  public static final String DB_RESOURCETYPE = "DB";
  
  /**
   * 表示参数放在xml或者其它定义文件中
   */
  public static final String FILE_RESOURCETYPE = "FILE";

  /**
   * Stays null until initialize finds a known providerType.
   */
  private EMPParamProvider paramProvider = null;
  private KeyedCollection providerKColl = null;
  private String defineFileName = null;
  public String getResourceType() {
    return DEFAULT_RESOURCETYPE;
  }
  public void initialize(KeyedCollection kcoll) throws EMPException{
  	providerKColl = kcoll;
  	// A null collection or a missing "paramProvider" element leaves no delegate.
  	if(providerKColl == null){
  		return;
  	}
  	KeyedCollection paramProviderKColl = null;
  	paramProviderKColl = (KeyedCollection)
	                         providerKColl.getDataElement("paramProvider");
  	if(paramProviderKColl == null) {
  		return;
  	}
	if(paramProviderKColl != null){
		String providerType = (String)paramProviderKColl.getDataValue("providerType");
		// Matching ignores case, and any other providerType also leaves no delegate.
		if(DB_RESOURCETYPE.equalsIgnoreCase(providerType)){
			EMPDataBaseParamProvider dbParamProvider = new EMPDataBaseParamProvider();
			// The database provider gets only the paramProvider element. The file provider gets
			// the whole collection, because it reads "paramDefines" from there.
			dbParamProvider.initParamCache(paramProviderKColl);
			paramProvider = dbParamProvider;
		} else if(FILE_RESOURCETYPE.equalsIgnoreCase(providerType)){
			EMPFileParamProvider fileProvider = new EMPFileParamProvider();
			fileProvider.initParamCache(providerKColl);
			paramProvider = fileProvider;
		}
	}
  }

  public String getDefineFileName() {
    return defineFileName;
  }
  public void setDefineFileName(String fileName) {
    defineFileName = fileName;
  }
  public ParamProvider getParamProvider() {
	return paramProvider;
  }
  /**
   * @description:get the value of one param from the provider that initialize chose
   *
   * @param param : the id of one param
   * @return Object
   */
  public Object getValue(String param) {
  	return paramProvider == null ? null : paramProvider.getValue(param);
  }
   /**
   * @description:update one param's value in the provider that initialize chose
   *
   * @param param:the ID of one param
   * @param value :the value which be set in param
   * @return void
   */
   public void updateValue(String param, Object value) throws EMPException{
   	if(paramProvider != null) paramProvider.updateValue(param, value);
   }
   /**
    * @description: 由子类实现，把参数来源的初始数据放入缓存；本类实现为空
    * 
 	* @param Object  可直接转换为KeyedCollection,可初始化放入缓存时参数来源所需构建的上下文
 	* @return void
    */
   public void initParamCache(Object obj) throws EMPException{
   
   }
}
