/*
 * Callbacks a controller uses to fill itself at initialization and to pass on each add, remove and
 * edit of items and groups after its in-memory change succeeds.
 */
package com.obmerex.emp.accesscontrol;

public interface IAccessItemProvider {
	public void loadAccessItems(EMPAccessController accessController);
	
	public void addAccessItem(AccessItem newItem, String groupId);
	
	public void removeAccessItem(String id, String groupId);
	
	public void editAccessItem(AccessItem newItem, String groupId);
	
	public void addAccessItemGroup(AccessItemGroup newGroup);
	
	public void removeAccessItemGroup(String id);
	
	public void editAccessItemGroup(AccessItemGroup newGroup);
}
