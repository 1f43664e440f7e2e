/*
 * Runs a list query on model modelId, using the condition and order text found in the context
 * field conStr. Actions such as ConditionQueryAction, RefConditionAction or OrderAction leave that
 * text there. The resulting IndexedCollection goes into the context with "List" appended to its
 * name. An optional semicolon-separated filterFieldStr limits the fields, and every primary key
 * missing from it is added. With isPaged set, page info built from the context and size is passed
 * to the DAO and written back after the query.
 */
package com.obmerex.emp.dbmodel.action;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.dbmodel.PageInfo;
import com.obmerex.emp.dbmodel.TableModel;
import com.obmerex.emp.dbmodel.TableModelField;
import com.obmerex.emp.dbmodel.service.TableModelDAO;
import com.obmerex.emp.dbmodel.service.TableModelLoader;
import com.obmerex.emp.dbmodel.util.TableModelUtil;
import com.obmerex.emp.jdbc.EMPJDBCException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 从Context中读取conStr作为查询条件，conStr通常由动作ConditionQueryAction
 * 生成的
 * 
 */
public class QueryListAction extends AbstractDaoAction {

	/*
	 * 是否列表分页作标志
	 * 默认:false
	 */
	private boolean isPaged;
	/**
	 * 过滤的字段名称 不含其他复杂的操作,只取名
	 */
	private String filterFieldStr;
	
	public void setIsPaged(boolean isPaged){
		this.isPaged = isPaged;
	}
	public void setFilterFieldStr(String filterFieldStr){
		this.filterFieldStr = filterFieldStr;
	}
	
	/**
	 * Page size, passed as text to createPageInfo. It is read only when isPaged is true and is 10
	 * unless setSize is called.
	 */
	private int size;
	
	public QueryListAction() {
		isPaged=false;
		size = 10;
		filterFieldStr=null;
	}
	
	public void setSize(int size){
		this.size = size;
	}
	
	public String execute(Context context) throws EMPException {
		Connection conn = null;
		try{
			conn = this.getConnection(context);
			TableModelLoader loader = this.getTableModelLoader(context);
			TableModel model = loader.getTableModel(this.modelId);
			if(model == null){
				throw new EMPJDBCException("TableModel["+this.modelId+"] cannot be found！");
			}
			
			String conStr = "";
			try{
				// A lookup that throws is ignored, leaving the empty string as the condition.
				conStr = (String)context.getDataValue("conStr");
			}catch(Exception e){
				//ignore
			}
			
			TableModelDAO dao = this.getTableModelDao(context);
			List filterList = null;
			//如果filter的字段列表为空,则不过滤字段信息.
			//如果不为空,则需要将它在TableModel模型中对应的主键添加到过滤列表中,这一点是必需的;
			if(filterFieldStr!=null&& filterFieldStr.trim().length()!=0){
				//添加主键和过滤字段的关联
				Map fieldsMap=model.getModelFields();
				// Primary key fields are collected in the iteration order of the model's field
				// map.
				Iterator iter=fieldsMap.keySet().iterator();
				List pkList=new ArrayList();
				while(iter.hasNext()){
					String key = (String)iter.next();
					TableModelField modelField=(TableModelField)fieldsMap.get(key);
					if(modelField.isPK())
						pkList.add(modelField);
				}
				String[] fields=filterFieldStr.split(";");
				filterList=new ArrayList();
				for (int i = 0; i < fields.length; i++)
					filterList.add(fields[i]);
				
				//主键不在过滤列表中的将主键添加到过滤列表
				List pkOutOfFilterList=new ArrayList();
				for (int i = 0; i < pkList.size(); i++) {
					TableModelField modelField = (TableModelField) pkList.get(i);
					String pk=modelField.getId();
					boolean flag=false;					
					for (int j = 0; j < filterList.size(); j++) {
						String filter=(String) filterList.get(j);
						// Key ids are compared case-insensitively, and missing ones are appended
						// after the configured fields. For example, "name;ID" with key fields id
						// and code gives [name, ID, code].
						if(pk.toLowerCase().equals(filter.toLowerCase())){
							flag=true;
							break;
						}							
					}
					if(!flag)
						pkOutOfFilterList.add(pk);
				}
				for (int i = 0; i < pkOutOfFilterList.size(); i++) {
					String pk=(String)pkOutOfFilterList.get(i);
					filterList.add(pk);
				}
			}
			
			if(this.isPaged){
				// Order matters here. The DAO fills pageInfo during the query, so parsePageInfo
				// runs after it, once the collection is already in the context.
				PageInfo pageInfo = TableModelUtil.createPageInfo(context,"one",String.valueOf(size));
				IndexedCollection iColl = dao.queryList(this.modelId, filterList, conStr, pageInfo, conn);
				// The rename happens before insertion, so a previous result stored under the
				// "List" name is the one replaced.
				iColl.setName(iColl.getName()+"List");
				this.putDataElement2Context(iColl, context);
				TableModelUtil.parsePageInfo(context, pageInfo);
			}else{
				IndexedCollection iColl = dao.queryList(this.modelId, filterList, conStr, conn);
				iColl.setName(iColl.getName()+"List");
				this.putDataElement2Context(iColl,context);
			}
		}catch(EMPException ee){
			throw ee;
		}catch(Exception e){
			throw new EMPException(e);
		}finally{
			if(conn != null){
				try {
					this.releaseConnection(context, conn);
				} catch (EMPJDBCException e) {
				}
			}
		}
		return "0";
	}

}
