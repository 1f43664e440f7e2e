/*
 * Loads the rows of one configured table as dictionary entries, each an English name and Chinese
 * name pair, grouped under a key built from the configured type. loadDicData builds a select
 * statement from the table, column, condition and ordering fields set through the setters. When
 * the cachedb.dict.enabled property is "1", the rows become JSON strings that are written to the
 * cache after the query; otherwise they are added to the caller's KeyedCollection. The type must
 * be set before the call.
 */
package com.lanrovio.cmis.pub.dic;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.service.EMPService;
import com.lanrovio.cmis.cache.CacheClient;
import com.lanrovio.cmis.cache.util.CMISDaoPropertyManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

/**
 * 
 * @function 数据字典映射服务，把一张表中的数据映射为字典项，有两个属性，用key-value的格式表示，<br/>
 * 			其中可以标识字典项所属机构</br>
 *
 */
public class CMISDataDicMapService extends EMPService {
	/*英文名称字段定义*/
	private String enNameColumn;
	
	/*中文名称字段定义*/
	private String cnNameColumn;
	
	/*表名*/
	private String tableName;
	
	/*字典项所属机构字段*/
	private String instuCdeColumn;
	private String type;
	private String orderByColumn;
	/**
	 * Default condition lets the where clause match every row until setConditionCol replaces it.
	 */
	private String conditionCol = " 1=1 ";
	/**
	 * Prefix of each cache key; for example, type "loan.kind" with institution code "001" is
	 * stored under "dictColl:loan_kind@001".
	 */
	private static final String DICT_CACHE_COLL = "dictColl:";

	protected void loadDicData(KeyedCollection dictColl,Connection connection)
			throws Exception {

		// Only the exact value "1" selects cache mode; a null or any other value fills dictColl
		// instead.
		String useCacheDB = CMISDaoPropertyManager.getInstance().getPropertyValue("cachedb.dict.enabled");// 判断是否启用jedis
		
		// 校验type值不能为空
		if (this.type == null) {
			// Checked before any statement is opened, so this path leaves nothing to close.
			throw new EMPException("the type can not be null in service named["
					+ this.getName() + "].");
		}
		String sqlStr = null, selectSql = null, whereSql = null, orderBySql = null;
		// 定义statement，Result
		Statement state = null;
		ResultSet rs = null;
		try {
	        // 用来暂存多个字典项，以：DICT_CACHE_COLL为key存到jedis中
			Map<String, List<String>>cacheMap = new HashMap<String,List<String>>();
			state = connection.createStatement();
			
			// 按照传入的 贷入字段 定义SQL中的 select 部份的值 
			if (instuCdeColumn != null) {
				selectSql = "select " + enNameColumn + "," + cnNameColumn + ","+ instuCdeColumn + " from " + tableName;
			} else {
				selectSql = "select " + enNameColumn + "," + cnNameColumn+ " from " + tableName;
			}
			
			// 按照传入的 条件字段 定义SQL中的 where 部份的值 
			whereSql = " where " + conditionCol;
			
			// 按照传入的 排序字段 定义SQL中的 order by 部份的值 
			if (orderByColumn != null) {
				// The English name column is the second sort key, so rows with equal order values
				// still come out in a fixed sequence.
				orderBySql = " order by " + orderByColumn + " , "+ enNameColumn;
			} else {
				orderBySql = " order by " + enNameColumn;
			}
			
			// 定义完整的 select 查询语句 
			sqlStr = selectSql + whereSql + orderBySql;
			 
			rs = state.executeQuery(sqlStr);
            //拼接字典项
			while (rs.next()) {
				String enName = rs.getString(1);
				String cnName = rs.getString(2);
				String instuCde = null;
				if (instuCdeColumn != null) {
					instuCde = rs.getString(3);
				}
				// The local type shadows the field so each row derives its own group key without
				// changing the configured one.
				String type = this.type;
				// A row's code is appended untrimmed after "@" unless it is null or trims to
				// "#FFFFFF", in which case the row stays under the plain type.
				if(instuCde!=null && !"#FFFFFF".equals(instuCde.trim())){
					type=this.type+"@"+instuCde;
				}
				// 字典类型名中的 '.' 替换为 '_'
				if(type.indexOf(".")!=-1){
					 // Dots anywhere in the key are replaced, including any in the appended
					 // institution code.
					 type = type.replace('.', '_');
				}
				if(useCacheDB != null && "1".equals(useCacheDB)){ // 如果启用jedis,json格式暂存所有字典项
					Map<String,String> map = new HashMap<String,String>();
					map.put(CMISDataDicService.ATTR_ENNAME, enName);
					map.put(CMISDataDicService.ATTR_CNNAME, cnName);
					JSONObject toStrJSON = JSONObject.fromObject(map);
					List<String> list = cacheMap.get(DICT_CACHE_COLL+type); 
				    // The first row for a key creates its list; later rows append to it in query
				    // order.
				    if(list == null){
				    	cacheMap.put(DICT_CACHE_COLL+type, new ArrayList<String>());
				    }
				    cacheMap.get(DICT_CACHE_COLL+type).add(toStrJSON.toString());
				}else{ // 未启用jedis
				    // 用来暂存 key-value结构的map对象
					IndexedCollection iColl = null;
					
					// The first row of a type registers a new IndexedCollection holding an empty
					// template record; every entry is a clone of that template.
					if (dictColl.containsKey(type)) {
						iColl = (IndexedCollection) dictColl.getDataElement(type);
					} else {
						iColl = new IndexedCollection();
						iColl.setName(type);
						dictColl.addDataElement(iColl);
						KeyedCollection kColl = new KeyedCollection();
	
						kColl.addDataField(CMISDataDicService.ATTR_ENNAME, null);
						kColl.addDataField(CMISDataDicService.ATTR_CNNAME, null);
						iColl.setDataElement(kColl);
					}
	
					KeyedCollection kColl = (KeyedCollection) iColl.getDataElement().clone();
	
					// Each entry is named by its English name.
					kColl.setName(enName);
					kColl.setDataValue(CMISDataDicService.ATTR_ENNAME, enName);
					kColl.setDataValue(CMISDataDicService.ATTR_CNNAME, cnName);
	
					iColl.addDataElement(kColl);
				
				}
			}
			
			// The result set and statement are closed and nulled here so the finally block skips
			// them and they are released before the cache write.
			rs.close();
			rs = null;
			state.close();
			state = null;
			
			// 如果启用jedis，则把字典项的List内置存入jedis
			if(useCacheDB != null && "1".equals(useCacheDB)){
				// Only keys produced by this query are cleared before the write; cache keys for
				// types that returned no rows are left untouched.
				for (String key : cacheMap.keySet()) CacheClient.deleteByKey(key);
				CacheClient.setMultiList(cacheMap);
			}
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_CORE, EMPLog.ERROR, 0,
					"The DataDicService occur an error:" + e.getMessage());
			// Logged and then rethrown unchanged, so the caller still sees the original failure.
			throw e;
		} finally {
			if (rs != null) {
				try {
					// Close errors are ignored so they cannot replace an exception already
					// propagating.
					rs.close();
				} catch (SQLException e) {
				}
			}
			if (state != null) {
				try {
					state.close();
				} catch (SQLException e) {
				}
			}

		}

	}
	public String getConditionCol() {
		return conditionCol;
	}
	/**
	 * The given text becomes the whole where clause.
	 */
	public void setConditionCol(String conditionCol) {
		this.conditionCol = conditionCol;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getCnNameColumn() {
		return cnNameColumn;
	}
	public void setCnNameColumn(String cnNameColumn) {
		this.cnNameColumn = cnNameColumn;
	}
	public String getEnNameColumn() {
		return enNameColumn;
	}
	public void setEnNameColumn(String enNameColumn) {
		this.enNameColumn = enNameColumn;
	}
	public String getOrderByColumn() {
		return orderByColumn;
	}
	public void setOrderByColumn(String orderByColumn) {
		this.orderByColumn = orderByColumn;
	}
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public String getInstuCdeColumn() {
		return instuCdeColumn;
	}
	/**
	 * With a null column, the select reads two columns and every row is grouped under the plain
	 * type.
	 */
	public void setInstuCdeColumn(String instuCdeColumn) {
		this.instuCdeColumn = instuCdeColumn;
	}
}
