/*
 * Gathers access items under one shared concurrency setting. Items are kept in a HashMap keyed by
 * id, and the group has its own AccessInfo that is created with it.
 */
package com.obmerex.emp.accesscontrol;

import java.util.HashMap;
import java.util.Map;

/**
 * 可访问项组：组内各条目共享一个并发上限。
 */
public class AccessItemGroup {

	private String id;

	private String label;

	private String desc;

	private int maxConcurrent = 10;

	private int slope = 0;

	private AccessInfo accessInfo = new AccessInfo();

	/**
	 * Raw id-to-AccessItem map. getAccessItems returns this map itself, so any change a caller
	 * makes to it changes the group.
	 */
	private Map accessItems = new HashMap();

	public boolean contains(String itemId) {
		return accessItems.containsKey(itemId);
	}

	public AccessItem getAccessItem(String itemId) {
		// Returns null when no item has this id.
		return (AccessItem) accessItems.get(itemId);
	}

	public void addAccessItem(AccessItem item) {
		// The key is the id the item has at the moment it is added. A later item with the same id
		// replaces the earlier one, and changing an item's id afterwards leaves the old key in
		// place.
		accessItems.put(item.getId(), item);
	}

	/**
	 * @return 本组的条目表(id → AccessItem)，非副本
	 */
	public Map getAccessItems() {
		return accessItems;
	}

	public AccessInfo getAccessInfo() {
		return accessInfo;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getMaxConcurrent() {
		return maxConcurrent;
	}

	public void setMaxConcurrent(int maxConcurrent) {
		this.maxConcurrent = maxConcurrent;
	}

	public int getSlope() {
		return slope;
	}

	public void setSlope(int slope) {
		this.slope = slope;
	}
}
