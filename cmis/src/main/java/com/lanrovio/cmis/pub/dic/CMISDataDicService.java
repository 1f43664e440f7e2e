/*
 * Loads code-dictionary entries from a configurable table and keeps them in a KeyedCollection
 * named "dictColl" in the context. Each type gets its own IndexedCollection of entries that hold
 * enname and cnname. When the "cachedb.dict.enabled" property is "1", the rows from the main table
 * are written instead to an external cache as JSON strings, grouped under keys "dictColl:"+type.
 * After the main table, each registered CMISDataDicMapService loads its own dictionary into the
 * same collection. The other methods patch one type or entry in memory, or rerun only the map
 * services that match a table name or type. The column, table and condition setters must be called
 * before loadDicData, because that method builds its SQL from them.
 */
package com.lanrovio.cmis.pub.dic;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.data.ObjectNotFoundException;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.service.EMPService;
import com.lanrovio.cmis.cache.CacheClient;
import com.lanrovio.cmis.cache.util.CMISDaoPropertyManager;
import com.lanrovio.cmis.pub.util.CMISPropertyManager;
import com.lanrovio.cmis.pub.util.StringUtil;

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
 * 用于从数据库中装载代码项
 */
public class CMISDataDicService  extends EMPService {
    /**
     * Attribute keys used both in each entry's KeyedCollection and in the JSON map that is cached
     * for each row.
     */
    public static String ATTR_ENNAME = "enname";
    public static String ATTR_CNNAME = "cnname";
    //单个字典项修改、删除的操作类型
    public static String OP_UPDATE = "update"; //新增或更新模式
    /**
     * reloadSingleDic compares its op argument with these two values, so any other op string makes
     * that method do nothing.
     */
    public static String OP_DELETE = "delete"; //删除模式
    /**
     * These column names are joined into the SELECT text unchanged, so a setter value must be a
     * valid column expression.
     */
    private String enNameColumn ="enname";
    private String cnNameColumn ="cnname";
    private String typeColumn = "opttype";
    private String orderByColumn = "orderid";
    private String tableName = "S_DIC";
    /**
     * When this is null, only three columns are selected and type is used as is. When it is set, a
     * fourth column is read and may be appended to type.
     */
    private String instuCdeColumn;  //机构代码字段
    /**
     * Added raw after " where ". The default selects every row; a replacement must be a complete
     * SQL predicate.
     */
    private String conditionCol = " 1=1 "; //查询条件
    /**
     * Holds CMISDataDicMapService instances. Each loop casts its elements, so any other element
     * type throws ClassCastException.
     */
    private List dataDicMaps;
    /**
     * Per-type entry cap. Each loadDicData call can overwrite it from "dic.max.number", and the
     * field keeps the last value it was given.
     */
    private int MAX_DIC_NUMBER = 999999;
    /**
     * 从数据库装载字典项，按配置放入缓存或上下文的dictColl中
     */
    
    public void loadDicData(Context ctx,Connection conn) throws Exception{
    	//是否使用缓存标识  1使用缓存，其他为不使用
    	String useCacheDB=CMISDaoPropertyManager.getInstance().getPropertyValue("cachedb.dict.enabled");
    	// parseInt runs outside any try block, so a non-numeric value throws NumberFormatException
    	// before dictColl is touched. A value of 0 keeps every type empty and logs an error for
    	// each row.
    	String maxDicNumberStr = CMISPropertyManager.getInstance().getPropertyValue("dic.max.number");
    	if(maxDicNumberStr!=null && !"".equals(maxDicNumberStr)){
    		MAX_DIC_NUMBER = Integer.parseInt(maxDicNumberStr);
    		if(MAX_DIC_NUMBER<0)
    			MAX_DIC_NUMBER=999999;
    	}
        // An existing dictColl is cleared and reused, so callers holding a reference to it see the
        // new data. Otherwise a new one is created and registered.
        KeyedCollection dictColl = null;
    	try{
        	dictColl = (KeyedCollection)ctx.getDataElement("dictColl");
        	// The clear runs before the query, so a failed query leaves the collection empty.
        	dictColl.clear();
        }catch(ObjectNotFoundException e){
        	dictColl = new KeyedCollection();
    		dictColl.setName("dictColl");
    		ctx.addDataElement(dictColl);
        }
    	
        String sqlStr = null;
        String selectSql = null;
        String whereSql = null;
        String orderBySql = null;
        Statement state = null;
        ResultSet rs = null;
        try {
        	//按缓存键汇总待写入缓存的字典项
        	Map<String,List<String>> cacheMap=new HashMap<String,List<String>>();
        	state = conn.createStatement();
        	// With the defaults and no institution column, sqlStr becomes "select
        	// enname,cnname,opttype from S_DIC where  1=1  order by orderid , enname".
        	if(instuCdeColumn == null)
        	     selectSql = new StringBuilder("select ").append(enNameColumn).append(",").append(cnNameColumn).append(",").append(typeColumn).append(" from ").append(tableName).toString();
        	else 
        	     selectSql = new StringBuilder("select ").append(enNameColumn).append(",").append(cnNameColumn).append(",").append(typeColumn).append(",").append(instuCdeColumn).append(" from ").append(tableName).toString();
        	whereSql = new StringBuilder(" where ").append(conditionCol).toString();
        	// A null orderByColumn gives "order by enname". This order sets the order of entries
        	// within each type.
        	if(orderByColumn != null) {
        		orderBySql = new StringBuilder(" order by ").append(orderByColumn).append(" , ").append(enNameColumn).toString();
        	}else {
        		orderBySql = new StringBuilder(" order by ").append(enNameColumn).toString();
        	}
        	sqlStr = new StringBuilder(selectSql).append(whereSql).append(orderBySql).toString();
        	rs = state.executeQuery(sqlStr);
            while (rs.next()){
              // Values are read by position, so they must match the column order in selectSql.
              String enName = rs.getString(1);
              String cnName = rs.getString(2);
              String type = rs.getString(3);
              String instuCde = null;
              if(instuCdeColumn != null) {
                  instuCde = rs.getString(4);
              }
              // For example, type "CURRENCY" with institution "001" becomes "CURRENCY@001". A null
              // code, or one that trims to "#FFFFFF", leaves the type unchanged.
              if(instuCde != null && !"#FFFFFF".equals(instuCde.trim()))
   		         type = new StringBuilder(String.valueOf(type)).append("@").append(instuCde).toString();
   		      
              if (type.indexOf(".") != -1)  //如果存在"."，那么替换成"_"
            	  type=type.replace('.', '_');
              
              
              // In cache mode, rows from the main table never go into dictColl, so it stays empty
              // apart from what the map services add.
              if(useCacheDB!=null && "1".equals(useCacheDB)){
            	  Map<String,String> map=new HashMap<String,String>();
            	  map.put(ATTR_ENNAME, enName);
            	  map.put(ATTR_CNNAME, cnName);
	            	
				  // Each entry is stored as a JSON object with "enname" and "cnname" keys.
				  JSONObject toStrJSON=JSONObject.fromObject(map);
				   
	            	
	           	  // Rows are appended only while the list is shorter than MAX_DIC_NUMBER. Once
	           	  // they are equal, each further row of that type is dropped and logs an error.
	           	  List<String> list =null;
	            	//如果key存在
	           	  if(cacheMap.containsKey("dictColl:"+type)){
	           		   list =cacheMap.get("dictColl:"+type);
	           	  }else{
	           		   list =new ArrayList<String>();
	           		   //给缓存列表赋值
	           		   cacheMap.put(("dictColl:"+type), list);
	           	  }
	           	  //每一字典表字典项数量小于设置值，将字典项放入缓存中
	           	  if(MAX_DIC_NUMBER>list.size())
	           		  //给缓存列表赋值
	           		  cacheMap.get("dictColl:"+type).add(toStrJSON.toString());
	           	  //每一字典表字典项数量等于设置值，打印错误日志
	           	  else if(MAX_DIC_NUMBER==list.size())
	           		 EMPLog.log(EMPConstance.EMP_CORE, EMPLog.ERROR, 0, "字典类型"+type+"的字典项数量已经达到设置上限（"+MAX_DIC_NUMBER+"个），超出部分将不再添入字典项！！！");
              }else{
	              IndexedCollection iColl = null;
	              // The first row of a type creates its IndexedCollection with a template entry
	              // holding the two fields. Later rows clone that template.
	              if(dictColl.containsKey(type)){
	            	  iColl = (IndexedCollection) dictColl.getDataElement(type);  
	              }
	              else{
	                  iColl = new IndexedCollection();
	                  iColl.setName(type);
	                  dictColl.addDataElement(iColl);
	                  KeyedCollection kColl = new KeyedCollection();
	                  kColl.addDataField(ATTR_ENNAME,null);
	                  kColl.addDataField(ATTR_CNNAME,null);
	                  iColl.setDataElement(kColl);
	              }
	              //每一字典表字典项数量小于设置值，将字典项放入字典集合中
	             if(MAX_DIC_NUMBER>iColl.size()){
		              // Reached only while the size is below the cap. With a cap of 2 and four
		              // rows, the first two are kept and two errors are logged. A repeated enName
		              // adds a second entry rather than replacing the first.
		              KeyedCollection kColl = (KeyedCollection)iColl.getDataElement().clone();
		              kColl.setName(enName);
		              kColl.setDataValue(ATTR_ENNAME,enName);
		
		              kColl.setDataValue(ATTR_CNNAME,cnName);
		              iColl.addDataElement(kColl);
	              }else if(MAX_DIC_NUMBER==iColl.size())
	           		  EMPLog.log(EMPConstance.EMP_CORE, EMPLog.ERROR, 0, "字典类型"+type+"的字典项数量已经超出设置上限（"+MAX_DIC_NUMBER+"个），超出部分将不再添入字典项！！！");
              }
            }
            
            
            // Closed and set to null here so the finally block does not close them a second time.
            rs.close();
            rs = null;
            state.close();
            state = null;
            //将处理完成后的对象添加到缓存中
            //如果需要使用缓存，将原缓存先清空（调用移除方法即可）
            if(useCacheDB!=null && "1".equals(useCacheDB)){
            	//调用工具类批量将对象插入缓存
            	CacheClient.deleteByKey("dictColl:");
            	// Runs only after the whole result set has been read and the "dictColl:" key
            	// deleted, so a query failure leaves the cache as it was.
            	CacheClient.setMultiList(cacheMap);
            }
          
        } catch (Exception e){
        	// The error is logged and rethrown. The map services are skipped because the method
        	// exits here.
        	EMPLog.log(EMPConstance.EMP_CORE,EMPLog.ERROR, 0,"The DataDicService occur an error:" + e.getMessage());
        	throw e;
        }
        finally{
            // Close errors are swallowed so they cannot hide the original exception.
            if(rs != null){
              try{
                  rs.close();
              }
              catch(SQLException ex){}
            }
            if(state != null){
              try{
                  state.close();
              }catch(SQLException ex){};
            }
        }
        // Map services run after the main table, in list order, sharing dictColl and conn. They
        // also run in cache mode.
        if(dataDicMaps == null || dataDicMaps.size() <= 0) return;
        for(int i = 0 ; i < dataDicMaps.size() ; i ++){
      	  CMISDataDicMapService service = (CMISDataDicMapService)dataDicMaps.get(i);
      	  service.loadDicData(dictColl,conn);
        }
    }
    
    /**
     * Edits only the in-memory dictColl, not the table or the external cache. Every exception is
     * caught and logged, so nothing is thrown despite the signature.
     */
    public void reloadSingleDic(String op,String comTyp,String comCde,String comDesc,Context rootCtx) throws Exception{
    	
    	KeyedCollection dictColl = null;
    	try{
        	//更新缓存	
            dictColl = (KeyedCollection)rootCtx.getDataElement("dictColl");
            if(dictColl == null){
            	EMPLog.log(EMPConstance.EMP_CORE,EMPLog.ERROR,0,"未找到缓存字典项，无法修改缓存字典项！");
            	return;
            }
            // A blank comCde removes the whole type. Otherwise every entry whose enname equals
            // comCde is removed.
            if(OP_DELETE.equals(op)){
            		if(StringUtil.isStrNull(comTyp)){
            			EMPLog.log(EMPConstance.EMP_CORE,EMPLog.ERROR,0,"传入COM_TYP为空，不执行修改缓存字典项！");
            			return;
            		}
            		if(StringUtil.isStrNull(comCde)){
            			dictColl.remove(comTyp);//删除元素
            			EMPLog.log(EMPConstance.EMP_CORE,EMPLog.ERROR,0,"成功删除COM_TYP为："+comTyp +"的整个字典项！");
            		}else if(dictColl.containsKey(comTyp)){
            			IndexedCollection dictTypIColl = (IndexedCollection)dictColl.getDataElement(comTyp);
            			// Matches are collected first and removed afterwards, so the collection is
            			// not changed while it is being iterated.
            			List matched = new ArrayList();
            			for(Object obj : dictTypIColl){
            				if(comCde.equals(((KeyedCollection) obj).getDataValue(ATTR_ENNAME))){
            					matched.add(obj);
            				}
            			}
            			for(Object obj : matched){
            				{
            					dictTypIColl.remove(obj);
            					EMPLog.log(EMPConstance.EMP_CORE,EMPLog.ERROR,0,"成功删除COM_TYP为" + comTyp + "，COM_CDE为"+comCde+"的单个字典项！");
            							
            				}
            			}

            		}	
            }
            
            // This check is independent of the delete branch, but the two op values differ, so at
            // most one branch runs.
            if(OP_UPDATE.equals(op)){
            		if(StringUtil.isStrNull(comTyp)){
            			EMPLog.log(EMPConstance.EMP_CORE,EMPLog.ERROR,0,"传入COM_TYP为空，不执行修改缓存字典项！");
            			return;
            		}
		    		if(dictColl.containsKey(comTyp)){
		    			//如果含有这个字典类别，修改该字典项
		    			IndexedCollection dictTypIColl = (IndexedCollection)dictColl.getDataElement(comTyp);
		    			//检查用于修改的值均不为空
		    			if(StringUtil.isStrNull(comCde)){
		    				 EMPLog.log(EMPConstance.EMP_CORE,EMPLog.ERROR,0,"传入COM_CDE为空，不执行修改缓存单个字典项！");
		    				 return;
		    			}
		    			if(StringUtil.isStrNull(comDesc)){
		    				 EMPLog.log(EMPConstance.EMP_CORE,EMPLog.ERROR,0,"传入COM_DESC为空，不执行修改缓存单个字典项！");
		    				 return;
		    			}

		    			//按照comCde的值更新或新增字典项
		    			
		    			KeyedCollection comCdeKColl = null;
		    			// Only the first entry with a matching enname is updated. Any duplicates
		    			// keep their old cnname.
		    			for(Object obj : dictTypIColl){
		    				if(comCde.equals(((KeyedCollection) obj).getDataValue(ATTR_ENNAME))){
		    					comCdeKColl = (KeyedCollection) obj;
		    					break;
		    				}
		    			}
		    			// A new entry is built directly rather than cloned from a template, and it
		    			// is appended to the end of the type's list.
		    			if(comCdeKColl == null){
		    				//如果键对象中没有欲更新的value，则添加该对象
		    				comCdeKColl = new KeyedCollection();
		    				comCdeKColl.setName(comCde);
		    				//添加字段名（不可少）和字段数值
		    				comCdeKColl.addDataField(ATTR_ENNAME, comCde);
		    				comCdeKColl.addDataField(ATTR_CNNAME, comDesc);
		    				dictTypIColl.add(comCdeKColl);//在该索引集合中添加对象
		    				EMPLog.log(EMPConstance.EMP_CORE, EMPLog.ERROR, 0,"成功新增COM_TYP为"+comTyp+",COM_CDE为"+comCde+"的单个字典项！");
		    				return;
		    			}
		    			//如果已经有这个键了，则直接覆盖value
		    			comCdeKColl.put(ATTR_CNNAME, comDesc);
		    			EMPLog.log(EMPConstance.EMP_CORE, EMPLog.ERROR, 0,"成功修改COM_TYP为"+comTyp +",COM_CDE为"+comCde+"的单个字典项！");
		    			
		    		}else{
		    			//新增整个字典项
		    			if(StringUtil.isStrNull(comTyp) || StringUtil.isStrNull(comCde) || StringUtil.isStrNull(comDesc)){
		    				EMPLog.log(EMPConstance.EMP_CORE, EMPLog.ERROR, 0,"存在传入参数为空，新增整个字典项失败！");
		    				return ;
		    			}
		    			//用一个索引集合容纳一个字典类别
		    			IndexedCollection dictTypIColl = new IndexedCollection();  
		    			dictTypIColl.setName(comTyp);
		    			//向索引集合中添加单个字典项
		    			KeyedCollection comCdeKColl = new KeyedCollection();
		    			comCdeKColl.setName(comCde);
		    			comCdeKColl.addDataField(ATTR_ENNAME, comCde);
		    			comCdeKColl.addDataField(ATTR_CNNAME, comDesc);
		    			dictTypIColl.add(comCdeKColl);
		    			dictColl.addDataElement(dictTypIColl);
		    			EMPLog.log(EMPConstance.EMP_CORE, EMPLog.ERROR, 0,"成功新增COM_TYP为"+comTyp +",COM_CDE为"+comCde +"的整个字典项！");
		    			
		    		}
            }
        	
        }catch(Exception e){
			 EMPLog.log(EMPConstance.EMP_CORE,EMPLog.ERROR, 0,"修改缓存信息异常："+e.getMessage());
        	
        }
    }
    
    /**
     * 更新指定表对应的字典项
     * @param tableName 表名
     * @param rootCtx 上下文对象
     * @param conn 数据库链接
     * @throws Exception
     */
    public void reloadDicByTableName(String tableName, Context rootCtx, Connection conn) throws Exception{
        KeyedCollection dictColl = null;
        // A blank tableName returns before the context is read or changed.
        if(StringUtil.isStrNull(tableName)) return;
        try{
        	dictColl = (KeyedCollection) rootCtx.getDataElement("dictColl");
        }catch(ObjectNotFoundException e){
        	dictColl = new KeyedCollection();
    		dictColl.setName("dictColl");
    		rootCtx.addDataElement(dictColl);
        }
    	
        // With no map services, a newly created dictColl is left empty.
        if(dataDicMaps == null || dataDicMaps.size() <= 0) return;
        for(int i = 0 ; i < dataDicMaps.size() ; i ++){
      	  CMISDataDicMapService service = (CMISDataDicMapService)dataDicMaps.get(i);
      	  // Only map services for this table are reloaded; the main table is not read again. Each
      	  // type is removed first so the reload does not append to stale entries.
      	  if(tableName.equals(service.getTableName())) {
      		  if(dictColl.containsKey(service.getType())) {
      			  dictColl.remove(service.getType());
      		  }
      		  service.loadDicData(dictColl,conn);
      	  }
        }
    }
    

    /**
     * 更新指定字典类别对应的字典项
     * @param typ 字典编码
     * @param rootCtx 上下文对象
     * @param conn 数据库链接
     * @throws Exception
     */
    public void reloadDicByType(String typ, Context rootCtx, Connection conn) throws Exception{
        KeyedCollection dictColl = null;
        if(StringUtil.isStrNull(typ)) return;
        try{
        	dictColl = (KeyedCollection) rootCtx.getDataElement("dictColl");
        }catch(ObjectNotFoundException e){
        	dictColl = new KeyedCollection();
    		dictColl.setName("dictColl");
    		rootCtx.addDataElement(dictColl);
        }
    	
        if(dataDicMaps == null || dataDicMaps.size() <= 0) return;
        for(int i = 0 ; i < dataDicMaps.size() ; i ++){
      	  CMISDataDicMapService service = (CMISDataDicMapService)dataDicMaps.get(i);
      	  // Matches on the service's type rather than its table, and removes that type before
      	  // reloading it.
      	  if(typ.equals(service.getType())) {
      		  if(dictColl.containsKey(service.getType())) {
      			  dictColl.remove(service.getType());
      		  }
      		  service.loadDicData(dictColl,conn);
      	  }
        }
    }
    
    
    
    public List getDataDicMaps(){
  	  return dataDicMaps;
    }

    public void setDataDicMaps(List dataDicMaps){
  	  this.dataDicMaps = dataDicMaps;
    }

    /**
     * Creates the list on first use, so services can be added without calling setDataDicMaps.
     */
    public void addCMISDataDicMapService(CMISDataDicMapService service){
  	  if(dataDicMaps == null) dataDicMaps = new ArrayList();
  	  dataDicMaps.add(service);
    }

    public String getOrderByColumn() {
      return orderByColumn;
    }

    /**
     * A null value switches the query to order by enname alone.
     */
    public void setOrderByColumn(String orderByColumn) {
      this.orderByColumn = orderByColumn;
    }

    public String getTableName() {
      return tableName;
    }

    public void setTableName(String tableName) {
      this.tableName = tableName;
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

    public String getTypeColumn() {
      return typeColumn;
    }

    public void setTypeColumn(String typeColumn) {
      this.typeColumn = typeColumn;
    }

    public String getConditionCol() {
      return conditionCol;
    }

    public void setConditionCol(String conditionCol) {
      this.conditionCol = conditionCol;
    }

  	public String getInstuCdeColumn() {
  		return instuCdeColumn;
  	}

  	/**
  	 * Takes effect on the next loadDicData call, which then selects this column and appends its
  	 * value to each type.
  	 */
  	public void setInstuCdeColumn(String instuCdeColumn) {
  		this.instuCdeColumn = instuCdeColumn;
  	}

}
