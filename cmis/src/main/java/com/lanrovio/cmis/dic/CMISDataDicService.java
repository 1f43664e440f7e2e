/*
 * Builds the "dictColl" dictionary in the context from one table whose rows carry a code, a label
 * and a type, grouping the rows into one indexed collection per type. An existing dictColl is
 * cleared, and a new one is created and added when the context has none, so each call rebuilds it.
 * After the main table is read and its statement closed, each registered map service is called in
 * list order with the same dictColl and connection to add its own table's rows. Setters can
 * override the default column names, table and ordering.
 */
package com.lanrovio.cmis.dic;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.data.ObjectNotFoundException;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.service.EMPService;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * 载入数据字典的业务对象
 *
 */
public class CMISDataDicService extends EMPService {
	/**
	 * Field names for each entry, shared with CMISDataDicMapService so that both produce entries
	 * of the same shape.
	 */
	public static String ATTR_ENNAME = "enname";
	public static String ATTR_CNNAME = "cnname";
	/**
	 * With these defaults the query is "select enname,cnname,opttype from S_DIC order by orderid ,
	 * enname".
	 */
	private String	enNameColumn = "enname";
	private String	cnNameColumn = "cnname";
	private String typeColumn = "opttype";
	private String orderByColumn = "orderid";
	private String tableName = "S_DIC";
	/**
	 * Elements are cast to CMISDataDicMapService during loading, so any other element type causes
	 * a ClassCastException.
	 */
	private List dataDicMaps;
	/**
	 * 载入数据字典到dict-collection(KeyedCollection)中
	 * 
	 */
	public void loadDicData(Context context, Connection conn)throws Exception{
		KeyedCollection dictColl = null;
		try{
			dictColl = (KeyedCollection) context.getDataElement("dictColl");
			// Clearing the existing collection drops every entry loaded earlier, including rows
			// added by map services.
			dictColl.clear();
		}catch(ObjectNotFoundException e){
			dictColl = new KeyedCollection();
			dictColl.setName("dictColl");
			context.addDataElement(dictColl);
		}
		
		String sqlStr = null;
		Statement state = null;
		ResultSet rs = null;
		try{
			state = conn.createStatement();
			if(orderByColumn!=null){
				sqlStr = "select " + enNameColumn+","+cnNameColumn+","+typeColumn +" from "+tableName+" order by " +orderByColumn+" , "+ enNameColumn;
			}else{
				sqlStr = "select " + enNameColumn+","+cnNameColumn+","+typeColumn +" from "+tableName+" order by " + enNameColumn;
			}
			rs = state.executeQuery(sqlStr);
			while(rs.next()){
				String enName = rs.getString(1);
				String cnName = rs.getString(2);
				String type = rs.getString(3);
				// Dots in a type become underscores, so the type "a.b" is filed under the key
				// "a_b".
				if(type.indexOf(".")!=-1){
					type = type.replace('.', '_');
				}
				IndexedCollection iColl = null;
				// The first row of a new type creates that type's collection and a template with
				// null enname and cnname fields; every later row of the type clones this template.
				if(dictColl.containsKey(type)){
					iColl = (IndexedCollection) dictColl.getDataElement(type);
				}else{
					iColl = new IndexedCollection();
					iColl.setName(type);
					dictColl.addDataElement(iColl);
					KeyedCollection kColl = new KeyedCollection();
					kColl.addDataField(ATTR_ENNAME, null);
					kColl.addDataField(ATTR_CNNAME, null);
					iColl.setDataElement(kColl);
				}
				KeyedCollection kColl = (KeyedCollection) iColl.getDataElement().clone();
				// The entry is named by its code, so within a type each code acts as the entry's
				// key.
				kColl.setName(enName);
				kColl.setDataValue(ATTR_ENNAME, enName);
				kColl.setDataValue(ATTR_CNNAME, cnName);
				iColl.addDataElement(kColl);
			}
			// Closing and then nulling on success lets the finally block skip resources that are
			// already closed.
			rs.close();
			rs = null;
			state.close();
			state = null;
		}catch(Exception e){
			EMPLog.log(EMPConstance.EMP_CORE, EMPLog.ERROR, 0, "The DataDicService occur an error:"+e.getMessage());
			// Rethrowing skips the map-service loop, so dictColl keeps only the main-table rows
			// read before the failure.
			throw e;
		}finally{
			if(rs!=null){
				try{
					rs.close();
				}catch(SQLException e){
				}
			}
			if(state!=null){
				try{
					state.close();
				}catch(SQLException e){
				}
			}
		}
		// Map services run after the main read, so a map type that matches a main-table type is
		// appended to that type's existing collection.
		if(dataDicMaps!=null&&dataDicMaps.size()>0){
			for(int i=0;i<dataDicMaps.size();i++){
				CMISDataDicMapService service = (CMISDataDicMapService)dataDicMaps.get(i);
				service.loadDicData(dictColl, conn);
			}
		}
	}
	public List getDataDicMaps() {
		return dataDicMaps;
	}
	public void setDataDicMaps(List dataDicMaps) {
		this.dataDicMaps = dataDicMaps;
	}
	/**
	 * The list is created lazily, so services can be registered without calling setDataDicMaps;
	 * they load in the order they were added.
	 */
	public void addCMISDataDicMapService(CMISDataDicMapService service){
		if(dataDicMaps==null){
			dataDicMaps = new ArrayList();
		}
		dataDicMaps.add(service);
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
}
