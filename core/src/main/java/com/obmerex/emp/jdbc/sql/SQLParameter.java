/*
 * Describes one parameter of a statement or procedure through public fields that callers read
 * directly. Type-name parsing and value validation are delegated to a temporary TableColumn that
 * carries the current dataType.
 */
package com.obmerex.emp.jdbc.sql;

import com.obmerex.emp.jdbc.table.TableColumn;

/**
 * SQL语句或存储过程的一个参数：业务数据名、数据类型(java.sql.Types)及参数位置(从1开始)
 */
public class SQLParameter {

	public String dataName;

	public int dataType = java.sql.Types.VARCHAR;

	public int paramIdx;

	public void setDataName(String dataName) {
		this.dataName = dataName;
	}

	public void setParamIdx(int paramIdx) {
		this.paramIdx = paramIdx;
	}

	/**
	 * 类型名同TableColumn的字段类型(VARCHAR、INTEGER、DECIMAL...)
	 */
	public void setDataType(String dataType) {
		// The name is converted by TableColumn.setColumnType, and the resulting numeric code is
		// copied back. Until this is called, dataType stays VARCHAR.
		TableColumn column = asColumn();
		column.setColumnType(dataType);
		this.dataType = column.columnType;
	}

	/**
	 * 验证数据是否符合参数类型，规则同TableColumn.validateType
	 */
	public boolean validateType(String value) {
		return asColumn().validateType(value);
	}

	private TableColumn asColumn() {
		TableColumn column = new TableColumn();
		column.columnType = dataType;
		return column;
	}
}
