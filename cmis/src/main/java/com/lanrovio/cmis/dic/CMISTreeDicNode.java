/*
 * One node of a cached tree dictionary: it holds a code, label, sort id, location, a parent link
 * and its children. addChild sets the parent back-link.
 */
package com.lanrovio.cmis.dic;

import java.util.ArrayList;
import java.util.List;

/**
 * 缓存的树形数据字典的节点对象
 *
 */
public class CMISTreeDicNode {
	public String enName;	//英文名称
	public String cnName;	//中文名称
	public String orderId;	//排序ID
	public CMISTreeDicNode parent;	//父节点
	public String locate;	//节点位置
	public List childs;	//子节点集合
	
	/**
	 * Linear search for the first child whose enName equals nodeId; returns null when there are no
	 * children or none match.
	 */
	public CMISTreeDicNode getChild(String nodeId){
		if(childs==null){
			return null;
		}
		for(int i=0;i<childs.size();i++){
			CMISTreeDicNode node = (CMISTreeDicNode)childs.get(i);
			if(nodeId.equals(node.enName)){
				return node;
			}
		}
		return null;
	}
	
	public void addChild(CMISTreeDicNode node){
		if(childs==null){
			childs = new ArrayList();
		}
		childs.add(node);
		node.parent = this;
	}
}
