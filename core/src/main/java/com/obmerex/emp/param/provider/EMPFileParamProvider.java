package com.obmerex.emp.param.provider;

import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.DataField;
import com.obmerex.emp.data.KeyedCollection;

import java.util.ArrayList;

/**
 * 基于文件（settings.xml）的ParamProvider，不将新增参数或修改后的参数更新文件
 *
 */
public class EMPFileParamProvider extends EMPParamProvider {
  /**
   * Holds only what initParamCache read from the definitions. Updates change this list and never
   * the file.
   */
  private ArrayList paramCache = null;
  public String getResourceType() {
  	return FILE_RESOURCETYPE;
  }
  
  /**
   * @description:get the value of one paramId
   *
   * @param paramId : the id of one param
   * @return Object
   */
  public Object getValue(String paramId) {
    ParamItemWrapper param = getParam(paramId);
    if(param == null) {
      return null;
    }
    // Same precedence as the database provider: the value first, otherwise the default.
    if(param.value != null) {
      return param.value;
    } else {
      return param.defaultValue;
    }
   }
   /**
    * @description:update one param's value
    *
    * @param paramId:the ID of one param
    * @param value :the value which be set in paramId
    * @return void
    */
   public void updateValue(String paramId, Object value) throws EMPException {
     //更新缓存
     ParamItemWrapper param = getParam(paramId);
     // Only the in-memory entry changes, and paramId must already be in the cache.
     param.value = value;
   }
   /**
    * @description:add one parameter into the cache
    *
    * @param ParamItemWrapper，the instance of one param's ParamItemWapper
    * @return none
    */
   public void addParam(ParamItemWrapper param) {
     if(paramCache == null) {
       paramCache = new ArrayList();
     }
     paramCache.add(param);
   }
   
   /**
    * @description: get ParamItemWrapper
    * @param paramId
    * @return ParamItemWrapper
    */
   public ParamItemWrapper getParam(String paramId) {
    if(paramCache == null) {
     return null;
    }
    for (int i = 0; i < paramCache.size(); i++){
     ParamItemWrapper param = (ParamItemWrapper)paramCache.get(i);
     if(paramId.equals(param.paramId)) {
       return param;
     }
    }
    return null;
   }
    public void initParamCache(Object obj) throws EMPException{
   
    KeyedCollection providerDefineKColl = (KeyedCollection)obj;
    // A null definition leaves the cache null, so every getValue returns null.
    if(providerDefineKColl == null){
      return;
    }
    // Expects a "paramDefines" collection of DataFields. The field name becomes the id and the
    // description becomes the name, and the default value and value are cast to String.
    KeyedCollection paramKColl = (KeyedCollection)providerDefineKColl.getDataElement("paramDefines");
    for(int i=0; i<paramKColl.size(); i++) {
      DataField field = (DataField)paramKColl.getDataElement(i);
      ParamItemWrapper param = new ParamItemWrapper();
      param.paramId = field.getName();
      param.paramName = field.getDescription();
      param.defaultValue = (String)field.getDefaultValue();
      param.value = (String)field.getValue();
      addParam(param);
    }
   }
}
