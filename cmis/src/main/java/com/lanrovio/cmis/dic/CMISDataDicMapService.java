/*
 * Loads one code-to-label table into a shared dictionary collection, filing every row under the
 * single configured type key. The configured columns, table and optional ordering column are
 * joined into a select query. Each row becomes a keyed entry cloned from the type's template and
 * appended to that type's indexed collection. CMISDataDicService calls it after its own load,
 * passing the same collection and connection, so rows for a type that already exists are added
 * after the rows already there.
 */
package com.lanrovio.cmis.dic;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.service.EMPService;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class CMISDataDicMapService extends EMPService{
	private String  enNameColumn;
	private String  cnNameColumn;
	private String tableName;
    private String type;
    private String orderByColumn;
	
	/**
	 * Loads dictionary table and put its data into DataElement found in collection dictColl.
	 * 
	 * @param dictColl
	 *            dictionary collection
	 * @param connection
	 *            A database connection
	 * @exception Exception
	 */ 
	protected void loadDicData(KeyedCollection dictColl,
			Connection connection) throws Exception {
		// The type names the target collection inside dictColl, so nothing can be filed without
		// it.
		if (type == null) {
			throw new EMPException(
					"the type can not be null in service named[" + getName()
							+ "].");
		}
		IndexedCollection iColl = null;
		// A collection already present for this type is reused rather than replaced.
		if (dictColl.containsKey(type)) {
			iColl = (IndexedCollection) dictColl.getDataElement(type);
		} else {
			iColl = new IndexedCollection();
			iColl.setName(type);
			dictColl.addDataElement(iColl);
			// The template has enname and cnname fields set to null; each row clones it, so every
			// entry has the same two fields.
			KeyedCollection kColl = new KeyedCollection();
			kColl.addDataField(CMISDataDicService.ATTR_ENNAME, null);
			kColl.addDataField(CMISDataDicService.ATTR_CNNAME,
					null);
			iColl.setDataElement(kColl);
		}

		String sqlStr = null;
		Statement state = null;
		ResultSet rs = null;
		try {
			state = connection.createStatement();
			// Example: with enNameColumn "code", cnNameColumn "label", tableName "T" and
			// orderByColumn "sort", the query is "select code,label from T order by sort , code";
			// without orderByColumn it ends "order by code".
			if (orderByColumn != null) {
				sqlStr = "select " + enNameColumn + "," + cnNameColumn
						+ " from " + tableName + " order by " + orderByColumn
						+ " , " + enNameColumn;
			} else {
				sqlStr = "select " + enNameColumn + "," + cnNameColumn
						+ " from " + tableName + " order by " + enNameColumn;
			}
			rs = state.executeQuery(sqlStr);
			while (rs.next()) {
				String enName = rs.getString(1);
				String cnName = rs.getString(2);
				KeyedCollection kColl = (KeyedCollection) iColl
						.getDataElement().clone();
				// The entry is named by its code value, so within a type the code serves as the
				// entry's key.
				kColl.setName(enName);
				kColl.setDataValue(CMISDataDicService.ATTR_ENNAME, enName);
				kColl.setDataValue(CMISDataDicService.ATTR_CNNAME, cnName);
				iColl.addDataElement(kColl);
			}
			// Closing and then nulling on success lets the finally block skip resources that are
			// already closed.
			rs.close();
			rs = null;
			state.close();
			state = null;
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_CORE, EMPLog.ERROR, 0,
					"The DataDicService occur an error:" + e.getMessage());
			// The error is logged and rethrown, and rows added before the failure stay in
			// dictColl.
			throw e;
		}finally {
			// Close errors during cleanup are swallowed so they do not replace the exception being
			// thrown.
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
				}
			}
			if (state != null) {
				try {
					state.close();
				} catch (SQLException e2) {
				}
			}
		}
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
	
}
