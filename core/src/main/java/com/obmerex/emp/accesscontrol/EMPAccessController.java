/*
 * Holds access items and groups without enforcing anything: checkAccess always returns null, and
 * beginAccess and endAccess do nothing. Standalone items sit in a map keyed by id, while groups
 * sit in a list and answer for their own items through contains.
 */
package com.obmerex.emp.accesscontrol;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 只保存访问控制数据，不进行具体的访问控制。<br/>
 * 当框架中不需要访问控制，或使用者需要自己控制访问时，应使用本类。
 * 
 */
public class EMPAccessController implements AccessController {

	private EMPAccessManager accessManager;

	private List accessItemGroups = new ArrayList();

	private Map accessItems = new HashMap();

	public EMPAccessController() {
	}

	/**
	 * Scans the groups in the order they were added, and the first group containing the id wins,
	 * so with overlapping groups the earlier one decides. Returns null when no group holds the id.
	 */
	protected AccessItemGroup getAccessItemGroup(String accessItemId) {
		for (int i = 0; i < accessItemGroups.size(); i++) {
			AccessItemGroup group = (AccessItemGroup) accessItemGroups.get(i);
			if (group.contains(accessItemId)) {
				return group;
			}
		}
		return null;
	}

	protected AccessItem getAccessItem(String accessItemId) {
		return (AccessItem) accessItems.get(accessItemId);
	}

	/**
	 * 向controller中增加可访问项条目。<br/>
	 * 
	 * @param item
	 *            AccessItem 可访问项条目
	 * @see com.obmerex.emp.accesscontrol.AccessController#addAccessItem(AccessItem)
	 */
	public void addAccessItem(AccessItem item) {
		// A later item with the same id replaces the earlier one, whereas groups are appended with
		// no duplicate check.
		accessItems.put(item.getId(), item);
	}

	/**
	 * 向controller中增加可访问项组。
	 * 
	 * @param group
	 *            AccessItemGroup 可访问项组
	 * @see com.obmerex.emp.accesscontrol.AccessController#addAccessItemGroup(AccessItemGroup)
	 */
	public void addAccessItemGroup(AccessItemGroup group) {
		accessItemGroups.add(group);
	}

	public Object checkAccess(Context context, Object requestObject, String accessItemId) throws EMPException {
		return null;
	}

	/*
	 * (non-Jsdoc)
	 * @see com.obmerex.emp.accesscontrol.AccessController#beginAccess(java.lang.Object)
	 */
	public void beginAccess(Object obj) {
	}

	/*
	 * (non-Jsdoc)
	 * @see com.obmerex.emp.accesscontrol.AccessController#endAccess(java.lang.Object,
	 *      long)
	 */
	public void endAccess(Object obj, long beginTimeStamp) {
	}

	/**
	 * 返回全部的可访问项条目。
	 * 
	 * @return Map
	 */
	public Map getAccessItems() {
		// Returns the live map, so changes made by a caller affect later lookups.
		return accessItems;
	}

	/**
	 * 返回所有可访问项条目组。
	 * 
	 * @return List
	 */
	public List getAccessItemGroups() {
		return accessItemGroups;
	}
}
