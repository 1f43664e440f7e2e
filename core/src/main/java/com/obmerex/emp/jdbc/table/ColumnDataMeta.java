/*
 * Stores one column's name, database type name and numeric type code. All three are fixed in the
 * constructor and exposed only through getters.
 */
package com.obmerex.emp.jdbc.table;

/**
 * 表字段的元数据：字段名、数据库类型名及java.sql.Types类型
 */
public class ColumnDataMeta {

	private String columnName;

	private String columnTypeName;

	private int columnType;

	public ColumnDataMeta(String columnName, String columnTypeName, int columnType) {
		this.columnName = columnName;
		this.columnTypeName = columnTypeName;
		this.columnType = columnType;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getColumnTypeName() {
		return columnTypeName;
	}

	public int getColumnType() {
		return columnType;
	}
}
