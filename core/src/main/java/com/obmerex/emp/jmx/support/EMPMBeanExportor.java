package com.obmerex.emp.jmx.support;

import java.util.HashMap;
import java.util.Map;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;

/**
 * export the exists object to EMP JMX consistance rules<br>
 * this exportor defined EMP MBean descriptor via config file or via pojo object class
 */
public class EMPMBeanExportor {
	
	private String id;
	
	private Map beanInfos = new HashMap();
	
	/**
	 * create EMPMBeanInfo by bean info
	 * if mbean's oject class != null, then will create a new pojo object by object class and exports it to the JMX core
	 * 
	 * @param beanInfo
	 */
	public void addEMPMBeanInfo(EMPMBeanInfo beanInfo) {
		if(beanInfo.getObjectClass()!=null){
			try {
				Object obj = Class.forName(beanInfo.getObjectClass()).newInstance();
				EMPJMXManager.getInstance().doRegistMBean(obj,beanInfo);  
			}catch (Exception e) {
				EMPLog.log(EMPConstance.EMP_JMX, EMPLog.ERROR, 0, "Unable to export MBean for object class " + beanInfo.getObjectClass(), e);
			}
		}else
			beanInfos.put(beanInfo.getObjectId(),beanInfo);
	}

	/** 
	 * export an exists object to the JMX core by objectId
	 * 
	 * @param object   object instance
	 * @param objectId   the id of the bean defined in the MBeanInfo
	 */
	public void exportMBean(Object object,String objectId){
		if(EMPJMXManager.getInstance()==null)
			return;
		
		EMPMBeanInfo beanInfo = (EMPMBeanInfo)beanInfos.get(objectId);
		if(beanInfo==null)
			return;
		
		EMPJMXManager.getInstance().doRegistMBean(object,beanInfo);
	}

	/**
	 * query the EMPMBeanInfo by object id
	 * 
	 * @param objectId
	 * @return      EMPMBeanInfo
	 */
	public EMPMBeanInfo getEMPMBeanInfo(String objectId){
		return (EMPMBeanInfo)beanInfos.get(objectId);
	}
	
	/**
	 * @return Returns the id.
	 */
	public String getId() {
		return id;
	}
	/**
	 * @param id The id to set.
	 */
	public void setId(String id) {
		this.id = id;
	}
}
