/*
 * Reads one page of rows from DB2 by wrapping the column select in a ROW_NUMBER() subquery and
 * keeping only that page's row numbers. retrieveRecords counts the matching records and then has
 * getSelectString build the paged SQL, which also writes the page's first row index into
 * enquiryInfo. It then binds the condition values and copies each row into the indexed collection
 * named iCollName. Values are stored as trimmed strings under each column's dataName, and the
 * collection is cleared first so it holds only this page.
 */
package com.obmerex.emp.jdbc.table;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.jdbc.EMPJDBCException;
import com.obmerex.emp.jdbc.RecordNotFoundException;
import com.obmerex.emp.log.EMPLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class TableServiceForDB2 extends TableService {
	

	@Override
	public void retrieveRecords(Context context, List tableDefines,
			List columnNames, String condition, List conditionValues, String iCollName,
			TableEnquiryInfo enquiryInfo, Connection connection,
			String tableSequenceColumn, int maxLine) 
		throws RecordNotFoundException, EMPJDBCException {
		String tableName = getTableNames(tableDefines);
		PreparedStatement state = null;		
		try {
			// The total is counted with the same condition before the page query, so recordSize
			// reflects every match, not just this page.
			enquiryInfo.recordSize = getRecordsCount(tableDefines, condition, conditionValues, connection);
			// Raising a page number below 1 keeps the computed row range from starting before row
			// 1.
			if (enquiryInfo.targetPage < 1)
				enquiryInfo.targetPage = 1;
			int len = getColumnLength(tableDefines, columnNames);
			String strSQL = getSelectString(tableDefines, len, tableSequenceColumn, maxLine,
					columnNames, enquiryInfo, condition);
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.DEBUG, 0, "SELECT SQL: " + strSQL);

	        state = connection.prepareStatement(strSQL);
	        // Binding starts at index 1 because the condition text is the only part of the
	        // generated SQL that can hold placeholders.
	        setConditionValues(state, 1, conditionValues);
            ResultSet rs = state.executeQuery();
            TableColumn aColumn = null;
            String value = null;
			IndexedCollection iColl = (IndexedCollection) context.getDataElement(iCollName);
	        iColl.clear();
	        // Each row fills this one template record, and a clone of it is added, so the template
	        // is reused across rows.
	        KeyedCollection kColl = (KeyedCollection) iColl.getDataElement();
         
            int idx = 0;
	        while (rs.next()) {
	        	for (int i=0; i<len; i++) {
	        		aColumn = getColumnDefine(tableDefines, columnNames, i);
	        		// column 1 is row_num, selected columns start at 2
	        		value = rs.getString(i+2);
	        		// Trimming drops the blank padding of fixed-width values; SQL NULL stays null.
	        		value = (value == null) ? null : value.trim();
	        		EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.DEBUG, 0, "iColl [" + iCollName + "] record [" + idx + "] Set dataField [" + aColumn.dataName + "]'s value = " + value );
	        		kColl.setDataValue(aColumn.dataName, value);
	        	}
	            iColl.addDataElement(kColl.clone());
	        	idx++;
	            if( idx == maxLine) break;
		    }
	        rs.close();
	        state.close();                		    
		    // The page is recorded before the empty check, so currentPage moves to the target even
		    // when that page has no rows.
		    enquiryInfo.currentPage = enquiryInfo.targetPage;
			if (idx == 0)
				throw new RecordNotFoundException("No records found in table ["
						+ tableName + "] by condition [" + condition + "] !");
		}
	    catch (RecordNotFoundException re) {
	    	// Not-found is logged at debug level and rethrown unchanged; the SQL and framework
	    	// failures below are logged as errors and wrapped in EMPJDBCException.
	    	EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.DEBUG, 0, "No records found in table ["
					+ tableName + "] by condition [" + condition + "] !", re);
	    	throw re;
	    }
	    catch (SQLException se) {
	    	EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0, "Failed to SELECT records in table ["
					+ tableName + "] due to SQLException !", se);
	    	throw new EMPJDBCException("Failed to SELECT records in table ["
					+ tableName + "] due to SQLException !", se);
	    }
	    catch (EMPException ee) {
	    	EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0, "Failed to SELECT records in table ["
					+ tableName + "] !", ee);
	    	throw new EMPJDBCException("Failed to SELECT records in table ["
					+ tableName + "] !", ee);
	    }
		finally{
	    	// Covers failure paths; on success the statement is already closed, and JDBC treats a
	    	// second close as a no-op.
	    	try{
                if( state != null ) state.close();
	         }catch(SQLException ee){
	      }
		}
	}

	protected String getSelectString(List tableDefines, int len,
			String tableSequenceColumn, int maxLine, List columnNames,
			TableEnquiryInfo enquiryInfo, String condition)
			throws com.obmerex.emp.jdbc.EMPJDBCException {
		String tableName = getTableNames(tableDefines);
		StringBuffer strSQLBuf = new StringBuffer("select * ");  
		
		// The ORDER BY check upper-cases the condition, so any letter case counts.
		boolean ordered = tableSequenceColumn != null || (condition != null && condition.toUpperCase().indexOf("ORDER BY") != -1);
		// DB2's ORDER OF ties row numbers to the sort of the nested select named table; without a
		// sort the numbering follows no defined order.
		strSQLBuf.append(" from ( select ROW_NUMBER() over(" + (ordered ? "order by order of table" : "") + ") as row_num, table.*  from ( select ");
		for (int i = 0; i < len; i++) {
			TableColumn aColumn = getColumnDefine(tableDefines, columnNames,
						i);
			if (i < (len - 1))
				strSQLBuf.append(aColumn.getFullColumnName() + ",");
			else
				strSQLBuf.append(aColumn.getFullColumnName() + " ");
			}
		strSQLBuf.append(" from " + tableName);

		if (condition != null)
			strSQLBuf.append(" " + condition);
		if (tableSequenceColumn != null) {
			String conditionStr =null;
			if (condition !=null)
				conditionStr = condition.toUpperCase();
			// An ORDER BY supplied in the condition takes precedence over the sequence column.
			if (conditionStr == null || conditionStr.indexOf("ORDER BY") == -1){
				strSQLBuf.append(" order by " + tableSequenceColumn);
				// Paging up sorts descending, so the first page starts from the highest sequence
				// value.
				if (enquiryInfo.pageMode == TableEnquiryInfo.PAGEUP) {
					strSQLBuf.append(" desc ");
				}
			}
		}
		strSQLBuf.append(" ) as table ) as temp ");

		// For targetPage 3 and maxLine 10 the range is 21 to 30; with maxLine 0 the range 1 to 0
		// selects nothing.
		enquiryInfo.currentIdx = (enquiryInfo.targetPage - 1) * maxLine + 1;
		int lastIdx = enquiryInfo.currentIdx + maxLine - 1; 
	    strSQLBuf.append(" where row_num between " + enquiryInfo.currentIdx + " and " +lastIdx);
		
		return strSQLBuf.toString();
	}

		
}
