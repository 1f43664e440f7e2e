/*
 * Describes one column of a table definition and the SQL type its values are read as.
 * setColumnType turns a type name into a java.sql.Types code, and validateType checks values
 * against that code. getFullColumnName gives the table-qualified name that the table services put
 * into their select lists. TableDefine.addColumn fills in the table name, and dataName is the
 * record key under which the paging services store this column's value.
 */
package com.obmerex.emp.jdbc.table;

import java.sql.Types;

public class TableColumn {
	public String columnName;

	/**
	 * A column whose type is never set, or is set to an unknown name, stays VARCHAR.
	 */
	public int columnType = Types.VARCHAR;

	/**
	 * Key of the record field that receives this column's value when rows are read.
	 */
	public String dataName;

	public String padChar;

	public String align = "left";

	public int length = 0;
	
	/**
	 * Bare table name, without schema, copied from the owning TableDefine when the column is
	 * added.
	 */
	private String tableName; 

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	/**
	 * Names match exactly and case-sensitively: "INTEGER" gives Types.INTEGER and "VARCHAR2" gives
	 * LONGVARCHAR, while "integer" or an unknown name leaves the current type unchanged.
	 */
	public void setColumnType(String columnType) {
		if ("CHAR".equals(columnType) || "CHARACTER".equals(columnType))
			this.columnType = Types.CHAR;
		else if ("VARCHAR".equals(columnType))
			this.columnType = Types.VARCHAR;
		else if ("LONGVARCHAR".equals(columnType) || "VARCHAR2".equals(columnType))
			this.columnType = Types.LONGVARCHAR;
		else if ("DECIMAL".equals(columnType))
			this.columnType = Types.DECIMAL;
		else if ("NUMERIC".equals(columnType))
			this.columnType = Types.NUMERIC;
		else if ("INT".equals(columnType) || "INTEGER".equals(columnType))
			this.columnType = Types.INTEGER;
		else if ("TINYINT".equals(columnType))
			this.columnType = Types.TINYINT;
		else if ("SMALLINT".equals(columnType))
			this.columnType = Types.SMALLINT;
		else if ("BIGINT".equals(columnType))
			this.columnType = Types.BIGINT;
		else if ("BIT".equals(columnType))
			this.columnType = Types.BIT;
		else if ("BOOLEAN".equals(columnType))
			this.columnType = Types.BOOLEAN;
		else if ("REAL".equals(columnType))
			this.columnType = Types.REAL;
		else if ("FLOAT".equals(columnType))
			this.columnType = Types.FLOAT;
		else if ("DOUBLE".equals(columnType))
			this.columnType = Types.DOUBLE;
		else if ("BINARY".equals(columnType))
			this.columnType = Types.BINARY;
		else if ("VARBINARY".equals(columnType))
			this.columnType = Types.VARBINARY;
		else if ("LONGVARBINARY".equals(columnType))
			this.columnType = Types.LONGVARBINARY;
		else if ("DATE".equals(columnType))
			this.columnType = Types.DATE;
		else if ("TIME".equals(columnType))
			this.columnType = Types.TIME;
		else if ("TIMESTAMP".equals(columnType))
			this.columnType = Types.TIMESTAMP;
	}

	public void setDataName(String dataName) {
		this.dataName = dataName;
	}

	
	/**
	 * 验证Data的类型是否匹配
	 */
	public boolean validateType(Object value){
		try{
			if(value == null)
				return true;
			String valueStr = value.toString();
			// For every numeric type the string form must parse as a double, so "12.5" and "1e3"
			// pass and "abc" fails.
			if(columnType == Types.DECIMAL
				|| columnType == Types.NUMERIC
				|| columnType == Types.BIGINT
				|| columnType == Types.TINYINT
				|| columnType == Types.INTEGER
				|| columnType == Types.DOUBLE
				|| columnType == Types.SMALLINT
				|| columnType == Types.REAL
				|| columnType == Types.FLOAT){
				try{
					Double.valueOf(valueStr);
					return true;
				}catch(Exception ee){
					return false;
				}
			}
			else if(columnType == Types.BOOLEAN){
				try{
					Boolean.valueOf(valueStr);
					return true;
				}catch(Exception ee){
				}
				return false;
			}
		}catch(Exception ee){
			return false;
		}
		// Character, date, time and binary columns accept any non-null value without a check.
		return true;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	
	/**
	 * Table "ACCT" and column "ID" give "ACCT.ID"; the schema is never included.
	 */
	public String getFullColumnName(){
		return tableName + "." + columnName;
	}
	
}
