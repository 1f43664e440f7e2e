/*
 * Decides, under one lock, whether a request may start by checking three kinds of concurrency
 * limit in turn. The first is an overall limit against this controller's own counters. The second
 * is a per-item limit against the flow factory's counters for the access key, and the third is a
 * limit for each group holding the key, checked against the summed flow counters of its members.
 * Each limit shrinks as the matching latest response time grows, down to a floor set by minRatio.
 * The other methods edit items and groups in memory, return small integer status codes, and pass
 * each successful change on to the provider when one is set; initialize must run first because
 * checks and edits read the factory it looks up.
 */
package com.obmerex.emp.accesscontrol;

import com.obmerex.emp.component.factory.ComponentFactory;
import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.flow.EMPBusinessLogic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

 public class EMPConcurrentController extends EMPAccessController {
 
	 /**
	  * Groups keyed by group id; lookups by access key scan every value, since a key can sit in
	  * any group.
	  */
	 protected Map accessItemGroups = new HashMap(); 
	 private String id;
	 /**
	  * Overall limit; zero or less turns the overall check off, as checkAccess only tests it when
	  * positive.
	  */
	 private int maxConcurrent = 10;
	 /**
	  * Permits taken off the overall limit for each 1000 of latest response time; zero keeps the
	  * limit fixed.
	  */
	 private int slope = 0;


	 /**
	  * This controller's own counters: checkAccess reads them for the overall test and counts each
	  * admitted request, and endAccess reports elapsed time to them.
	  */
	 private AccessInfo accessInfo = new AccessInfo();
 
	 private double minRatio = 0.2; // 最低允许并发为最大并发的0.2倍
	 
	 private EMPFlowComponentFactory factory;
	 /**
	  * Optional; when set, initialize has it load items and groups, and every successful admin
	  * change is handed to it.
	  */
	 private IAccessItemProvider provider;
	 /** the flow component factory; without it, the one initialize is called with */
	 private String factoryName;

	 public void initialize(String factoryName) {
		 // the parser passes its own factory's name, which in a servlet context file is not the flow factory
		 factory = (EMPFlowComponentFactory) ComponentFactory
				 .getComponentFactory(this.factoryName != null ? this.factoryName : factoryName);
		 // the item and group limits count through the flows' monitors
		 factory.setFlowMonitorOpened(true);
		 // Both maps are emptied first so a reload does not keep items or groups from an earlier
		 // load; the provider then fills this controller again.
		 if (provider != null) {
			 this.accessItemGroups.clear();
			 this.getAccessItems().clear();
			 provider.loadAccessItems(this);
		 }
	 }
	 
	 /**
	  * Throws EMPConcurrentAccessException at the first limit reached, so a denied request is
	  * never counted; on success the access key itself is returned. Every test uses >=, so a limit
	  * of 5 admits a request only while 4 or fewer are running.
	  */
	 public synchronized Object checkAccess(Context context, Object requestObj, String accessKey)
			 throws EMPException {
		 // 首先检查总的并发访问
		 if (maxConcurrent > 0) {
			 // Example: maxConcurrent 10, slope 2, latest response time 3000 gives 10 -
			 // 3000*2/1000 = 4 allowed, above the floor ceil(10*0.2) = 2.
			 int allowedConcurrent = computeAllowedConcurrent(maxConcurrent, slope, accessInfo.latestResponseTime);
			 int current = accessInfo.concurrentCount;
			 if (current >= allowedConcurrent) {
				 throw new EMPConcurrentAccessException(
					"Access denied because of too many concurrent accesses. [" 
					+ accessKey + " CURRENT:" + current
					+ " ALLOWED(OVERALL):" + allowedConcurrent +"].");
			 }
		 }
		 // 分别检查各个TC的并发情况
		 AccessItem item = getAccessItem(accessKey);
		 // Only keys in the inherited item map get a per-item test, and only once the factory
		 // holds counters for that flow; otherwise this stage is skipped.
		 if (item != null) {
			 // This local hides the field, so the per-item test reads the flow's own counters
			 // rather than the overall ones.
			 AccessInfo accessInfo = factory.getFlowAccessInfo(accessKey);
			 if(accessInfo != null) {
				 int allowedConcurrent = computeAllowedConcurrent(item.getMaxConcurrent(), item.getSlope(), accessInfo.latestResponseTime);
				 int current = accessInfo.concurrentCount;
				 if (current >= allowedConcurrent) {
					 throw new EMPConcurrentAccessException("Access denied because of too many concurrent accesses. [" 
							 + accessKey + " CURRENT:" + current
							 + " ALLOWED:" + allowedConcurrent +"].");
				 }
			 }
		 }
		 // Every group containing the key is tested, so a key in two groups must fit within both.
		 List groups = getAccessItemGroupList(accessKey);
		 for (int i = 0; i < groups.size(); i++) {
			 AccessItemGroup group = (AccessItemGroup) groups.get(i);
			 // Must run before the next line: counting the members also stores the slowest
			 // member's latest response time on the group, which the limit computation then reads.
			 int current = this.getGroupConcurrentCount(group);
			 int allowedConcurrent = computeAllowedConcurrent(group.getMaxConcurrent(), group.getSlope(), group.getAccessInfo().latestResponseTime);
			 AccessInfo accessInfo = group.getAccessInfo();
			 // The group's counters and historic peak are refreshed only here, so they move only
			 // when a request touching the group is checked.
			 accessInfo.concurrentCount = current;
			 if (current > accessInfo.maxConcurrentCount) {
				 accessInfo.maxConcurrentCount = current;
				 accessInfo.maxConcurrentTimeStamp = System.currentTimeMillis();
			 }
			 // Extra is per-item headroom over the group limit: allowed 5 with extra 2 denies only
			 // once the group already runs 7.
			 int extra = group.getAccessItem(accessKey).getExtra();
			 if (current >= allowedConcurrent + extra) {
				 throw new EMPConcurrentAccessException(
						 "Access denied because of too many concurrent accesses. [" 
						 + accessKey + " CURRENT:" 
						 + current 
						 + " ALLOWED(GROUP):" 
						 + allowedConcurrent
						 + "(+" + extra +")].");
			 }
		 }
		 // Reached only when every test passed; this is the overall counter field, not the locals
		 // above.
		 accessInfo.newAccess();
		 return accessKey;
	 }
 
	 public void beginAccess(Object accessInfo) {
	 }
 
	 /**
	  * The argument is ignored; only the overall counters get the elapsed time, as item and group
	  * counters come from the flow factory.
	  */
	 public void endAccess(Object accessInfo, long beginTimeStamp) {
		 long timeUsed = System.currentTimeMillis() - beginTimeStamp;
		 this.accessInfo.endAccess(timeUsed);
	 }
 
	 /**
	  * Items with no flow counters add nothing, and an empty group counts 0. The slowest item's
	  * latest response time is kept as the group's.
	  */
	 public int getGroupConcurrentCount(AccessItemGroup group) {
		 int count = 0;
		 int latest = 0;
		 Map items = group.getAccessItems();
		 Iterator it = items.keySet().iterator();
		 while (it.hasNext()) {
			 String key = (String) it.next();
			 AccessItem item = (AccessItem)items.get(key);
			 String accessItemId = item.getId();
			 AccessInfo info = factory.getFlowAccessInfo(accessItemId);
			 if (info != null) {
				 count += info.getConcurrentCount();
				 latest = Math.max(latest, info.latestResponseTime);
			 }
		 }
		 // An empty group, or one whose members have no counters, stores 0 here, which leaves its
		 // limit unreduced.
		 group.getAccessInfo().latestResponseTime = latest;
		 return count;
	 }
 
	 public int getMaxConcurrent() {
		 return this.maxConcurrent;
	 }
 
	 public void setMaxConcurrent(int maxConcurrent) {
		 this.maxConcurrent = maxConcurrent;
	 }
	 
	 public int getSlope() {
		 return this.slope;
	 }
	 
	 public void setSlope(int slope) {
		 this.slope = slope;
	 }
	 
	 public String getId() {
		 return this.id;
	 }
 
	 public void setId(String id) {
		 this.id = id;
	 }
	 
	 public double getMinRatio() {
		 return this.minRatio;
	 }
	 
	 /**
	  * Parses text, so a non-numeric value throws NumberFormatException; 0.2 keeps every limit at
	  * or above a fifth of its maximum, rounded up.
	  */
	 public void setMinRatio(String minRatio) {
		 this.minRatio = Double.parseDouble(minRatio);
	 }
	 
	 /**
	  * Multiplies before dividing, in integers, then clamps: max 10, slope 2, elapsed 5000 gives
	  * 10 - 10 = 0, raised to the floor 2.
	  */
	 protected int computeAllowedConcurrent(int maxConcurrent, int slope, int timeElapsed) {
		 int allowedConcurrent = maxConcurrent - timeElapsed * slope / 1000;
		 int minConcurrent = computeMinConcurrent(maxConcurrent);

		 if (allowedConcurrent < minConcurrent)
			 allowedConcurrent = minConcurrent;
		 return allowedConcurrent;

	 }
	 
	 /**
	  * Rounds up: max 3 with ratio 0.2 gives ceil(0.6) = 1.
	  */
	 protected int computeMinConcurrent(int maxConcurrent) {
		 return (int) Math.ceil(maxConcurrent * minRatio);
	 }
	 
	 public void setFactoryName(String factoryName) {
		 this.factoryName = factoryName;
	 }

	 public IAccessItemProvider getAccessItemProvider() {
		 return provider;
	 }
	 
	 public void setAccessItemProvider(IAccessItemProvider provider) {
		 this.provider = provider;
	 }

	 /**
	  * Returns the first matching group in HashMap order, so for a key in several groups the one
	  * returned is not fixed.
	  */
	 protected AccessItemGroup getAccessItemGroup(String accessItemId) {
		 Iterator it = accessItemGroups.keySet().iterator();
		 while(it.hasNext()) {
			 String key = (String) it.next();
			 AccessItemGroup group = (AccessItemGroup) accessItemGroups.get(key);
			 if (group.contains(accessItemId))
				 return group;
		 }
		 return null;
	 }
	 
	 /**
	  * Locks the same monitor as checkAccess so the map does not change during a check; an
	  * existing id is replaced.
	  */
	 public synchronized void addAccessItemGroup(AccessItemGroup group) {
		 accessItemGroups.put(group.getId(), group);
	 }
	 
	 protected List getAccessItemGroupList(String accessItemId) {
		 List groups = new ArrayList();
		 Iterator it = accessItemGroups.keySet().iterator();
		 while(it.hasNext()) {
			 String key = (String) it.next();
			 AccessItemGroup group = (AccessItemGroup) accessItemGroups.get(key);
			 if (group.contains(accessItemId))
				 groups.add(group);
		 }
		 return groups;
	 }
	 
	 public int getConcurrentCount() {
		 return accessInfo.concurrentCount;
	 }
	 
	 /**
	  * Splits at the first dot only: acct.transfer gives acct and transfer, a.b.c gives a and b.c,
	  * and text without a dot gives null.
	  */
	 private String[] getBizAndOpId(String opFullName) {
		 int idx = opFullName.indexOf('.');
		 if(idx == -1) {
			 return null;
		 }
		 String bizId = opFullName.substring(0, idx);
		 String opId = opFullName.substring(idx + 1);
		 return new String[]{bizId, opId};
	 }
	 
	 /**
	  * Returns 0 on success, 1 when the item already exists where it would go, 2 when the named
	  * group is missing, and 3 when the id is not in biz.op form or the factory lacks that flow or
	  * operation; validation happens before any map is touched.
	  */
	 public int addAccessItem(String id, String groupId, int maxConcurrent, int slope, int extra) {
		 String[] ids = getBizAndOpId(id);
		 if(ids == null)
			 return 3;
		 try {
			 // Any exception from the lookup or the cast is reported as code 3.
			 EMPBusinessLogic biz = (EMPBusinessLogic) factory.getEMPFlow(ids[0]);
			 if(biz == null)
				 return 3;
			 if(biz.getOperations().get(ids[1]) == null)
				 return 3;
		 } catch (Exception e) {
			 return 3;
		 }

		 AccessItem newItem = new AccessItem();
		 newItem.setId(id);
		 // A grouped item carries only extra, as the group supplies limit and slope; an ungrouped
		 // item carries its own limit and slope and ignores extra.
		 if (groupId != null) {// TC组不为空
			 AccessItemGroup group = (AccessItemGroup) accessItemGroups.get(groupId);
			 if (group == null) 
				 return 2;// TC组不存在
		     if (group.getAccessItem(id) != null) 
		    	 return 1;// 该TC已经存在
		     newItem.setExtra(extra);
		     group.addAccessItem(newItem);
		 }
		 else {	// TC组为空
			 if (getAccessItem(id) != null) 
				 return 1;
			 newItem.setMaxConcurrent(maxConcurrent);
			 newItem.setSlope(slope);
			 addAccessItem(newItem);
		 }
		 // The provider is told only after the in-memory change, with a null group id for
		 // ungrouped items.
		 if (provider != null)
			 provider.addAccessItem(newItem, groupId);
		 return 0;
	 }
	 
	 /**
	  * Codes as in addAccessItem without 3; removing from a group leaves any ungrouped item with
	  * the same id in place.
	  */
	 public int removeAccessItem(String id, String groupId) {
		 if (groupId != null) {// group不为空
			 AccessItemGroup group = (AccessItemGroup) accessItemGroups.get(groupId);
			 if (group == null) 
				 return 2;// group不存在
			 if (group.getAccessItem(id) == null) 
				 return 1;// 该item不存在
			 group.getAccessItems().remove(id);
		 }
		 else {	// group为空
			 if (getAccessItem(id) == null) 
				 return 1;// 该item不存在
			 getAccessItems().remove(id);
		 }
		 if (provider != null)
			 provider.removeAccessItem(id, groupId);
		 return 0;
	 }

	 /**
	  * Only extra changes for a grouped item, and only limit and slope for an ungrouped one; the
	  * other arguments are ignored.
	  */
	 public int editAccessItem(String id, String groupId, 
			 int maxConcurrent, int slope, int extra) {
		 AccessItem item = null;
		 if (groupId != null) {// group不为空
			 AccessItemGroup group = (AccessItemGroup) accessItemGroups.get(groupId);
			 if (group == null) 
				 return 2;// group不存在
			 item = group.getAccessItem(id);
			 if (item == null) 
				 return 1;// 该item不存在
			 item.setExtra(extra);
		 }
		 else {	// group为空
			 item = getAccessItem(id);
			 if (item == null) 
				 return 1;// 该item不存在
			 item.setMaxConcurrent(maxConcurrent);
			 item.setSlope(slope);
		 }
		 if (provider != null)
			 provider.editAccessItem(item, groupId);
		 return 0;
	 }

	 /**
	  * Numbers are stored as strings; unlike getAccessItemGroupInfo, no history figures are
	  * included.
	  */
	 public List getAccessItemGroupsInfo() {
		 List groupsInfo = new ArrayList();
		 
		 Iterator it = accessItemGroups.keySet().iterator();
		 while(it.hasNext()) {
			 String key = (String) it.next();
			 AccessItemGroup group = (AccessItemGroup) accessItemGroups.get(key);
			 Map groupInfo = new HashMap();
			 groupInfo.put("id", group.getId());
			 groupInfo.put("label", group.getLabel());
			 groupInfo.put("desc", group.getDesc());
			 groupInfo.put("maxConcurrent", "" + group.getMaxConcurrent());
			 groupInfo.put("slope", "" + group.getSlope());
			 groupsInfo.add(groupInfo);
		 }
		 return groupsInfo;
	 }
	 
	 public Map getAccessItemGroupInfo(String groupId) {
		 AccessItemGroup group = (AccessItemGroup) accessItemGroups.get(groupId);
		 if (group == null)
			 return null;
		 Map groupInfo = new HashMap();
		 groupInfo.put("id", group.getId());
		 groupInfo.put("label", group.getLabel());
		 groupInfo.put("desc", group.getDesc());
		 groupInfo.put("maxConcurrent", "" + group.getMaxConcurrent());
		 groupInfo.put("slope", "" + group.getSlope());
		 groupInfo.put("historyMax", "" + group.getAccessInfo().maxConcurrentCount);
		 groupInfo.put("historyMaxTime", group.getAccessInfo().getMaxConcurrentTimeStamp());
		 return groupInfo;
	 }
	 
	 public Map getAccessItemInfo(String id, String groupId) {
		 AccessItem item = null;
		 if (groupId != null) {// group不为空
			 AccessItemGroup group = (AccessItemGroup) accessItemGroups.get(groupId);
			 if (group == null) 
				 return null;// group不存在
			 item = group.getAccessItem(id);
			 if (item == null) 
				 return null;// 该item不存在
		 }
		 else {	// group为空
			 item = getAccessItem(id);
			 if (item == null) 
				 return null;// 该item不存在
		 }
		 // Counters are looked up by the id given; the history entries appear only when such
		 // counters exist.
		 AccessInfo info = factory.getFlowAccessInfo(id);
		 Map itemInfo = new HashMap();
		 itemInfo.put("id", item.getId());
		 itemInfo.put("maxConcurrent", "" + item.getMaxConcurrent());
		 itemInfo.put("slope", "" + item.getSlope());
		 itemInfo.put("extra", "" + item.getExtra());
		 if (info != null) {
			 itemInfo.put("historyMax", "" + info.maxConcurrentCount);
			 itemInfo.put("historyMaxTime", info.getMaxConcurrentTimeStamp());
		 }
		 return itemInfo;
	 }
	 
	 /**
	  * Null for an unknown group; a null groupId lists the ungrouped items instead.
	  */
	 public List getAccessItemsInfo(String groupId) {
		 List itemsInfo = new ArrayList();
		 Map itemsMap = null;
		 if (groupId == null) 
			 itemsMap = getAccessItems();// 没有group
		 else {
			 AccessItemGroup group = (AccessItemGroup) accessItemGroups.get(groupId);
			 if (group == null) 
				 return null;// group不存在
			 itemsMap = group.getAccessItems();// 有group
		 }
		 Iterator it = itemsMap.keySet().iterator();
		 while(it.hasNext()) {
			 String key = (String) it.next();
			 AccessItem item = (AccessItem)itemsMap.get(key);
			 // Counters are looked up by map key here, not by item id.
			 AccessInfo info = factory.getFlowAccessInfo(key);
			 Map itemInfo = new HashMap();
			 itemInfo.put("id", item.getId());
			 itemInfo.put("maxConcurrent", "" + item.getMaxConcurrent());
			 itemInfo.put("slope", "" + item.getSlope());
			 itemInfo.put("extra", "" + item.getExtra());
			 if (info != null) {
				 itemInfo.put("historyMax", "" + info.maxConcurrentCount);
				 itemInfo.put("historyMaxTime", info.getMaxConcurrentTimeStamp());
			 }
			 itemsInfo.add(itemInfo);
		 }
		 return itemsInfo;
	 }
	 
	 /**
	  * Returns 1 without change when the id is taken, else 0; the new group starts with no items.
	  */
	 public int addNewAccessItemGroup(String id, String label, String desc, 
			 int maxConcurrent, int slope) {
		 if (accessItemGroups.get(id) != null)
			 return 1;// 已经存在一个有相同id的group
		 AccessItemGroup newGroup = new AccessItemGroup();
		 newGroup.setId(id);
		 newGroup.setLabel(label);
		 newGroup.setDesc(desc);
		 newGroup.setMaxConcurrent(maxConcurrent);
		 newGroup.setSlope(slope);
		 addAccessItemGroup(newGroup);
		 if (provider != null)
			 provider.addAccessItemGroup(newGroup);
		 return 0;
	 }
	 
	 public int removeAccessItemGroup(String id) {
		 if (accessItemGroups.get(id) == null)
			 return 1;// 不存在要删除的group
		 // Only the removal is locked, on the monitor checkAccess holds while it iterates the
		 // groups.
		 synchronized (this) { accessItemGroups.remove(id); }
		 if (provider != null)
			 provider.removeAccessItemGroup(id);
		 return 0;
	 }
	 
	 /**
	  * A null label or desc keeps the old text, but limit and slope are always overwritten, so
	  * callers must pass current values to keep them.
	  */
	 public int editAccessItemGroup(String id, String label, String desc, 
			 int maxConcurrent, int slope) {
		 if (accessItemGroups.get(id) == null)
			 return 1;// 不存在要编辑的group
		 AccessItemGroup group = (AccessItemGroup) accessItemGroups.get(id);
		 if (label != null)
			 group.setLabel(label);
		 if (desc != null)
			 group.setDesc(desc);
		 group.setMaxConcurrent(maxConcurrent);
		 group.setSlope(slope);
		 if (provider != null)
			 provider.editAccessItemGroup(group);
		 return 0;
	 }
 }
