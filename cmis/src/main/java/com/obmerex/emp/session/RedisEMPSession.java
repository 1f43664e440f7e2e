package com.obmerex.emp.session;

import com.obmerex.emp.component.factory.ComponentFactory;
import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.data.DataField;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.log.EMPLog;

import java.util.Iterator;
import java.util.Map;

/**
 * A session kept as the Redis hash "SID_<id>": String attributes are written to the hash, the
 * session Context is held locally and its name is written under contextNameKey, its data fields
 * under their names (nested names joined with keySpecialCharacter), so that a node without a
 * local copy rebuilds the context from the factory factoryName and fills those fields. With
 * useCache false String attributes are always read from Redis.
 */
public class RedisEMPSession extends EMPSession {

	private boolean useCache;

	private String factoryName;

	private String contextNameKey;

	private String keySpecialCharacter;

	public RedisEMPSession(String sessionId, boolean useCache, String factoryName, String contextNameKey,
			String keySpecialCharacter) {
		super(sessionId);
		this.useCache = useCache;
		this.factoryName = factoryName;
		this.contextNameKey = contextNameKey;
		this.keySpecialCharacter = keySpecialCharacter;
	}

	public void setAttribute(String key, Object value) {
		if (value instanceof String)
			RedisEMPSessionUtil.setSessionAttr(getId(), key, (String) value);
		else if (value instanceof Context && EMPConstance.ATTR_CONTEXT.equals(key)) {
			RedisEMPSessionUtil.setSessionAttr(getId(), contextNameKey, ((Context) value).getName());
			if (((Context) value).getDataElement() instanceof KeyedCollection)
				writeFields((KeyedCollection) ((Context) value).getDataElement(), "");
		}
		if (useCache || !(value instanceof String))
			super.setAttribute(key, value);
	}

	public Object getAttribute(String key) {
		Object value = super.getAttribute(key);
		if (value != null)
			return value;
		if (!EMPConstance.ATTR_CONTEXT.equals(key))
			return RedisEMPSessionUtil.getSessionAttr(getId(), key);
		String contextName = RedisEMPSessionUtil.getSessionAttr(getId(), contextNameKey);
		if (contextName == null)
			return null;
		try {
			Context context = ((EMPFlowComponentFactory) ComponentFactory.getComponentFactory(factoryName)).getContext(null, contextName);
			KeyedCollection data = (KeyedCollection) context.getDataElement();
			for (Map.Entry<String, String> field : RedisEMPSessionUtil.getSessionAttrs(getId()).entrySet()) {
				String name = field.getKey().replace(keySpecialCharacter, ".");
				if (data != null && data.getDataElement(name) instanceof DataField)
					data.setDataValue(name, field.getValue());
			}
			super.setAttribute(key, context);
			return context;
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_SESSION_MGR, EMPLog.ERROR, 0, "Failed to rebuild session context [" + contextName + "] for session " + getId(), e);
			return null;
		}
	}

	/** Writes the DataFields that hold a value, a nested one as "kColl" + keySpecialCharacter + "field". */
	private void writeFields(KeyedCollection kColl, String prefix) {
		for (Iterator it = kColl.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			Object element = entry.getValue();
			if (element instanceof KeyedCollection)
				writeFields((KeyedCollection) element, prefix + entry.getKey() + keySpecialCharacter);
			else if (element instanceof DataField && ((DataField) element).getValue() != null)
				RedisEMPSessionUtil.setSessionAttr(getId(), prefix + entry.getKey(), ((DataField) element).getValue().toString());
			else if (element instanceof DataField)
				RedisEMPSessionUtil.removeSessionAttr(getId(), prefix + entry.getKey());
		}
	}

	public void removeAttribute(String key) {
		RedisEMPSessionUtil.removeSessionAttr(getId(), EMPConstance.ATTR_CONTEXT.equals(key) ? contextNameKey : key);
		super.removeAttribute(key);
	}
}
