/*
 * Attaches each parsed child to its parent while data XML is read back. An IndexedCollection
 * parent gets the child added, and the child also becomes its prototype element if none is set
 * yet; DataUtility later clones that prototype for each row it copies. Any other parent receives
 * the child through a reflectively located add method.
 */
package com.obmerex.emp.data;

import com.obmerex.emp.component.xml.DataParser;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;

import java.lang.reflect.Method;

/**
 * XMLParser的子类，用于添加实际向对象中增加子元素的方法
 */
public class DataSerializerParser extends DataParser{

    /**
     * 向bean中增加子组件
     * @param bean Object
     * @param addBean Object
     * @param beanTagName String
     * @param nameAttr String
     */
    @Override
    public void addComponentToBean(Object bean, Object addBean,String beanTagName, String nameAttr) {
        if (bean instanceof IndexedCollection){
            DataElement dataField = (DataElement) addBean;
            IndexedCollection aColl = (IndexedCollection)bean;
		    aColl.addDataElement(dataField);
		    if(aColl.getDataElement()==null)
		    	aColl.setDataElement(dataField);
        }else{
            // A missing method and a failed invoke are both only logged, so parsing continues and
            // the child is simply absent from its parent.
            Method addMethod = foundAddBeanMethod(bean, addBean,beanTagName);
            if (addMethod != null) {
                try {
                    addMethod.invoke(bean, new Object[]{addBean});
                } catch (Exception e) {
                    EMPLog.log(EMPConstance.EMP_COMP_FACTORY, EMPLog.ERROR, 0,
                               "Failed to add Component" + addBean.getClass().getName() + " to bean " + bean.getClass().getName(), e);
                }
            } else{
                EMPLog.log(EMPConstance.EMP_COMP_FACTORY, EMPLog.ERROR, 0,
                           "Failed to add Component" + addBean.getClass().getName() + " to bean " + bean.getClass().getName(), null);
            }
        }
    }


}
