/*
 * Listens for attribute change notifications from managed beans and writes changed values back
 * through the ParamProvider of the component factory named in the handback. A provider is looked
 * up through ComponentFactory the first time its factory id is seen and cached in paramProviders.
 * A missing factory or provider ends handling without caching anything. Only attributes listed in
 * the handback's name-to-id map are persisted, and update failures are logged rather than thrown.
 */
package com.obmerex.emp.jmx.support;

import com.obmerex.emp.component.factory.ComponentFactory;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.param.provider.ParamProvider;

import java.util.HashMap;
import java.util.Map;

import javax.management.AttributeChangeNotification;
import javax.management.Notification;
import javax.management.NotificationListener;

/**
 * 系统持久化管理
 */

public class PersistentManager implements NotificationListener {

	/**
	 * Entries are added but never removed, so a provider found once is reused for every later
	 * notification with that factory id.
	 */
	private Map paramProviders = new HashMap();

	public PersistentManager() {
	}

	/**
	 * 处理托管Bean发出的属性变更通知。
	 * handback为Object[]：第一个元素为ComponentFactory的id，用以获得相应的ParamProvider对象；
	 * 第二个元素为属性名到外部化数据项id的映射。
	 * 属性值发生变化时，通过ParamProvider更新对应的数据项。
	 */
	public void handleNotification(Notification notification, Object handback) {
		if (notification instanceof AttributeChangeNotification) {
			// handback must be an Object[] holding the factory id at index 0 and a Map at index 1;
			// any other shape fails with a cast or index exception.
			Object[] handbackObjects = (Object[]) handback;
			String factoryId = (String) handbackObjects[0];
			Map extAttrMap = (Map) handbackObjects[1];
			ParamProvider provider = (ParamProvider) paramProviders.get(factoryId);
			if (provider == null) {
				ComponentFactory factory = ComponentFactory.getComponentFactory(factoryId);
				if (factory == null) {
					return;
				}
				provider = factory.getParamProvider();
				if (provider == null) {
					return;
				}
				paramProviders.put(factoryId, provider);
			}
			AttributeChangeNotification acn = (AttributeChangeNotification) notification;
			String attrName = acn.getAttributeName();
			Object oldValue = acn.getOldValue();
			Object newValue = acn.getNewValue();
			// 更改则执行更新；
			//如果属性没有按照默认方式外部化，属性值更改后也不会在数据持久层中更新
			if ((oldValue != null && !oldValue.equals(newValue)) || (newValue != null && !newValue.equals(oldValue))) {
				String externalizedId = (String) extAttrMap.get(attrName);
				if (externalizedId != null) {
					try {
						provider.updateValue(externalizedId, newValue);
					} catch (EMPException e) {
						// The exception is logged and not rethrown, so the attribute keeps its new
						// in-memory value without being persisted.
						EMPLog.log(EMPConstance.EMP_JMX, EMPLog.ERROR, 0, "Failed to persist the attribute " + attrName, e);
					}
				}
			}
		}
	}

}
