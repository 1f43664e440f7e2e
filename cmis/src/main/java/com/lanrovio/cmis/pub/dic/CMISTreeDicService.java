/*
 * Builds and caches dictionary trees from a database table, one tree per type, and renders them as
 * tree strings or as labels joined by a separator. loadDicData must run first: it clears both
 * caches and then fills them from a single query. The two caches are a root node per type and a
 * per-type map from enName to node, and every other method only reads them. Placeholder nodes are
 * built from a row's comma-separated locate path when its parent has not been read yet, and are
 * filled in once their own row arrives. The column and table names are read from fields that have
 * setters, so they can be changed before loading.
 */
package com.lanrovio.cmis.pub.dic;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.service.EMPService;
import com.lanrovio.cmis.dic.CMISTreeDicNode;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CMISTreeDicService extends EMPService {
	//字典英文编码key值
	private String enNameColumn = "enname";
	//字典中文名称key
	private String cnNameColumn = "cnname";
	//字典父节点key
	private String parentColumn = "abven_name";
	//字典树类型key
	private String typeColumn = "opt_type";
	//字典树定位key
	private String locateColumn = "locate";
	//字典树节点关系深度key
	private String levelColumn = "levels";
	//字典树节点顺序key
	private String orderByColumn = "order_id";
	//查询的表名
	private String tableName = "s_tree_dic";
	//分隔符
	private String displaySeparator = "->";
	//字典表树缓存
	private HashMap treeCache = new HashMap();
	//字典节点缓存
	private HashMap treeNodeCache = new HashMap();
	/**
	 * 装入树字典表所有的数据
	 * 
	 * 从字典表里面读取数据，并转成树型结构存数到缓存中
	 */
	@SuppressWarnings("unchecked")
	public void loadDicData(Context context, Connection connection) throws Exception {
		String sqlStr = null;
		Statement state = null;
		ResultSet rs = null;
		// Both caches are emptied before the query, so a reload replaces the old trees rather than
		// merging with them, and readers see partial trees until the loop ends.
		treeCache.clear();
		treeNodeCache.clear();
		try {
			state = connection.createStatement();
			// Columns are read back by position (1 to 6) in this select order. Sorting by locate
			// puts any path ahead of the longer paths it is a prefix of.
			sqlStr = "select " + enNameColumn + "," + cnNameColumn + "," + parentColumn + "," + locateColumn + "," + typeColumn +","+ orderByColumn
			       + " from " + tableName + " order by " + locateColumn ;
			rs = state.executeQuery(sqlStr);
			while (rs.next()) {
				String enName = rs.getString(1);
				String cnName = rs.getString(2);
				String parentId = rs.getString(3);
				String locate = rs.getString(4);
				String type = rs.getString(5);
				String orderId = rs.getString(6);
				//locate 为空
				if(locate == null || "".equals(locate)) {
					continue;
				}
				//获取该类型的缓存对象
				HashMap nodeCache = (HashMap)treeNodeCache.get(type);
				if(nodeCache == null) {
					nodeCache = new HashMap();
					treeNodeCache.put(type, nodeCache);
				}
				
				//获取节点对象
				CMISTreeDicNode node = (CMISTreeDicNode)nodeCache.get(enName);
				// The node is registered under its enName before it is linked, so later rows
				// naming it as a parent can find it.
				if(node == null) {
					node = new CMISTreeDicNode();
					node.enName = enName;
					node.cnName = cnName;
					node.orderId = orderId;
					node.locate = locate;
					//如果父节点为空或'', 则说明是树的根节点, 直接加入缓存
					nodeCache.put(enName, node);
					// A null, empty or single-space parent makes the row a root. A later root row
					// for the same type replaces the cached root.
					if(parentId == null || "".equals(parentId) || " ".equals(parentId)) {
						//根节点
						treeCache.put(type, node);
					} else {
						// The parent is looked up only within the same type's cache.
						CMISTreeDicNode parent = (CMISTreeDicNode)nodeCache.get(parentId);
						if(parent != null) {
							parent.addChild(node);
						}
						else {
							//读取父级节点
							String[] paths = locate.split(",");
							CMISTreeDicNode pNode = null;
							// The last path element is the node itself, so it is excluded.
							for(int i=0; i<paths.length-1; i++) {
								String path = paths[i];
								if(path == null || "".equals(path)) {
									continue;
								}
								//第一个节点
								if(pNode == null) {
									// The first non-empty element is resolved to the type's
									// current root, not looked up by name. A placeholder root is
									// created only when the type has none.
									pNode = (CMISTreeDicNode)treeCache.get(type);
									if(pNode == null) {
										pNode = new CMISTreeDicNode();
										pNode.enName = path;
										//根节点为空时第一节点被初始化为根节点
										nodeCache.put(path, pNode);
										treeCache.put(type, pNode);
									}
								} 
								//其他节点,先从子节点去查找, 找不到再新建一个代理节点
								else {
									CMISTreeDicNode child = pNode.getChild(path);
									if(child == null) {
										// A placeholder has only enName set. Its cnName, orderId
										// and locate are filled when its own row is read, through
										// the update branch below.
										child = new CMISTreeDicNode();
										child.enName = path;
										pNode.addChild(child);
										nodeCache.put(path, child);
									}
									pNode = child;
								}
							}//end for
							// pNode stays null when locate has a single element or only empty
							// elements before the last. The node is then cached but attached to no
							// parent.
							if(pNode != null) {
								pNode.addChild(node);
							}
						}
					}
					
				} else {
					// Either a duplicate enName within the type or a placeholder made earlier; the
					// text fields are overwritten and existing links are kept.
					node.cnName = cnName;
					node.orderId = orderId;
					node.locate = locate;
				}
				
			}//end while
			rs.close();
			// Nulling the references keeps the finally block from closing them a second time.
			rs = null;
			state.close();
			state = null;
		} catch (Exception e) {
			// The error is logged and rethrown, and the caches keep whatever was loaded before the
			// failure.
			EMPLog.log(EMPConstance.EMP_CORE, EMPLog.ERROR, 0, "The DataDicService occur an error:"
					+ e.getMessage());
			throw e;
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException e) {
					// ignore
				}
			if (state != null)
				try {
					state.close();
				} catch (SQLException e) {
					// ignore
				}
		}
	}

	/**
	 * 按照字典项类型转成jason串
	 * 
	 * 对于一个节点最多加载两层，即如果父节点有子节点，则会遍历一次，如果子节点还有子节点的话则只保留两层
	 * 
	 * @param type 字典项类型
	 * @return
	 */
	public String toJsonStringByType(String type, boolean dynamic) {
		// A type with no root gives null, which toJsonString returns unchanged.
		CMISTreeDicNode node = (CMISTreeDicNode)treeCache.get(type);
		return toJsonString(node, dynamic);
	}
	
	/**
	 * 如果有孩子节点的话则只注入两层
	 * @param type
	 * @param nodeId
	 * @return
	 */
	public String toJsonStringById(String type, String nodeId, boolean dynamic) {
		HashMap nodeCache = (HashMap)treeNodeCache.get(type);
		if(nodeCache == null) {
			return null;
		}
		CMISTreeDicNode node = (CMISTreeDicNode)nodeCache.get(nodeId);
		return toJsonString(node, dynamic);
	}
	
	/**
	 * 转换成jason串
	 * @param node
	 * @return
	 */
	public String toJsonString(CMISTreeDicNode node, boolean dynamic) {
		// Keys are written unquoted and values in double quotes, including the dynamic and leaf
		// flags as "true" or "false".
		if(node == null) {
			return null;
		}
		StringBuffer buf = new StringBuffer();
		buf.append("{");
		buf.append("id:\"").append(node.enName).append("\"");
		buf.append(",label:\"").append(node.cnName).append("\"");
		buf.append(",dynamic:\"").append(dynamic).append("\"");
		if(node.locate != null && node.locate.length() > 0) {
			buf.append(",locate:\"").append(node.locate).append("\"");
		}
		if(node.childs != null && node.childs.size() > 0) {
			buf.append(",leaf:\"").append(false).append("\"");
			buf.append(",children:[");
			for(int i=0; i<node.childs.size(); i++) {
				CMISTreeDicNode child = (CMISTreeDicNode)node.childs.get(i);
				// Depth depends on dynamic. With true, only the node and its children are written;
				// with false, grandchildren are written as well, because the recursion switches to
				// true one level down.
				getSubTreeJsonString(buf, child, dynamic);
				if(i < node.childs.size()-1) {
					buf.append(",");
				}
			}
			
			buf.append("]");
		}else{
			// A node with no children is marked as a leaf and gets no children array.
			buf.append(",leaf:\"").append(true).append("\"");
		}
		buf.append("}");
		return buf.toString();
	}
	
	/**
	 * 获取孩子节点的jason串, 只注入一层, 不含自身
	 * @param type 类型
	 * @param nodeId 节点ID
	 * @return
	 */
	public String toChildrenJsonStringById(String type, String nodeId) {
		HashMap nodeCache = (HashMap)treeNodeCache.get(type);
		if(nodeCache == null) {
			return null;
		}
		CMISTreeDicNode node = (CMISTreeDicNode)nodeCache.get(nodeId);
		// Null is returned for an unknown type, an unknown id or a node without children, never an
		// empty array.
		if(node != null && node.childs != null && node.childs.size() != 0) {
			StringBuffer buf = new StringBuffer();
			buf.append("[");
			for(int i=0; i<node.childs.size(); i++) {
				CMISTreeDicNode child = (CMISTreeDicNode)node.childs.get(i);
				buf.append("{");
				buf.append("id:\"").append(child.enName).append("\"");
				buf.append(",label:\"").append(child.cnName).append("\"");
				// Each child is flagged dynamic, and a child that has children is written with
				// leaf false but without its own children.
				buf.append(",dynamic:\"").append(true).append("\"");
				if(child.locate != null && child.locate.length() > 0) {
					buf.append(",locate:\"").append(child.locate).append("\"");
				}
				if(child.childs != null && child.childs.size() > 0) {
					buf.append(",leaf:\"").append(false).append("\"");
				}else{
					buf.append(",leaf:\"").append(true).append("\"");
				}
				buf.append("}");
				if(i < node.childs.size()-1) {
					buf.append(",");
				}
			}
			
			buf.append("]");
			return buf.toString();
		}
		return null;
	}
	
	/**
	 * 递归遍历子树
	 * @param buf 保存串的缓冲
	 * @param node 遍历的结点
	 * @return
	 */
	private void getSubTreeJsonString(StringBuffer buf, CMISTreeDicNode node, boolean dynamic) {	
		buf.append("{");
		buf.append("id:\"").append(node.enName).append("\"");
		buf.append(",label:\"").append(node.cnName).append("\"");
		buf.append(",dynamic:\"").append(dynamic).append("\"");
		if(node.locate != null && node.locate.length() > 0) {
			buf.append(",locate:\"").append(node.locate).append("\"");
		}
		if(node.childs != null && node.childs.size() > 0) {
			buf.append(",leaf:\"").append(false).append("\"");
			// The children array is written only when dynamic is false, and the nested call passes
			// true, so the recursion stops after one more level.
			if(!dynamic) {
				buf.append(",children:[");
				for(int i=0; i<node.childs.size(); i++) {
					CMISTreeDicNode child = (CMISTreeDicNode)node.childs.get(i);
					getSubTreeJsonString(buf, child, true);
					if(i < node.childs.size()-1) {
						buf.append(",");
					}
				}
				buf.append("]");
			}
		} else {
			buf.append(",leaf:\"").append(true).append("\"");
		}
		buf.append("}");
	}
	
	/**
	 * 获取字典表树对象
	 * @param type 字典表类型
	 * @return
	 */
	public CMISTreeDicNode getTree(String type) {
		CMISTreeDicNode node = (CMISTreeDicNode)treeCache.get(type);
		return node;
	}
	
	/**
	 * 获取字典节点对象
	 * @param type 字典表类型
	 * @param nodeId 字典节点ID
	 * @return
	 */
	public CMISTreeDicNode getNode(String type, String nodeId) {
		HashMap nodeCache = (HashMap)treeNodeCache.get(type);
		if(nodeCache == null) {
			return null;
		}
		CMISTreeDicNode node = (CMISTreeDicNode)nodeCache.get(nodeId);
		return node;
	}
	
	/**
	 * 按照ID获取带层级关系展示的节点名称, 以分隔符连接
	 * @param type 字典表类型
	 * @param nodeId 字典节点ID
	 * @return
	 */
	public String getDecoratedValue(String type, String nodeId) {
		StringBuffer buffer = new StringBuffer();
		List list = new ArrayList();
		HashMap nodeCache = (HashMap)treeNodeCache.get(type);
		if(nodeCache == null) {
			return null;
		}
		// Null when nodeId is not cached for the type.
		CMISTreeDicNode node = (CMISTreeDicNode)nodeCache.get(nodeId);
		if(node == null) {
			return null;
		}
		list.add(node.cnName);
		// The path is collected from the node up through its parent links, so the list runs from
		// leaf to root.
		while(node.parent != null){
			node = node.parent;
			list.add(node.cnName);
		}
		
		//反转
		for(int i=list.size(); i>0;i--){
			if(i != 1){
				buffer.append(list.get(i-1)).append(displaySeparator);
			}
			else{
				buffer.append(list.get(0));
			}
		}
		
		return buffer.toString();
	}

	public String getCnNameColumn() {
		return cnNameColumn;
	}

	public void setCnNameColumn(String cnNameColumn) {
		this.cnNameColumn = cnNameColumn;
	}

	public String getDisplaySeparator() {
		return displaySeparator;
	}

	public void setDisplaySeparator(String displaySeparator) {
		this.displaySeparator = displaySeparator;
	}

	public String getEnNameColumn() {
		return enNameColumn;
	}

	public void setEnNameColumn(String enNameColumn) {
		this.enNameColumn = enNameColumn;
	}

	public String getLevelColumn() {
		return levelColumn;
	}

	public void setLevelColumn(String levelColumn) {
		this.levelColumn = levelColumn;
	}

	public String getLocateColumn() {
		return locateColumn;
	}

	public void setLocateColumn(String locateColumn) {
		this.locateColumn = locateColumn;
	}

	public String getOrderByColumn() {
		return orderByColumn;
	}

	public void setOrderByColumn(String orderByColumn) {
		this.orderByColumn = orderByColumn;
	}

	public String getParentColumn() {
		return parentColumn;
	}

	public void setParentColumn(String parentColumn) {
		this.parentColumn = parentColumn;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getTypeColumn() {
		return typeColumn;
	}

	public void setTypeColumn(String typeColumn) {
		this.typeColumn = typeColumn;
	}
}
