/*
 * Holds one table's definition: its name, optional schema, paging settings and ordered column
 * definitions. addColumn stamps each column with the table name as it stands at that moment. The
 * name must therefore be set before columns are added, because a later setTableName does not reach
 * columns already held. The private helpers resolve a requested list of column names against the
 * stored columns, and an empty list means all columns in definition order.
 */
package com.obmerex.emp.jdbc.table;

import com.obmerex.emp.service.EMPService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TableDefine extends EMPService{
	// 表格名称
	private String tableName;

	// 表格的模式
	private String schema;

	private String tableSequenceColumn;

	private int maxLine;

	private String sequenceNoColumn;

	private String sequenceNoName;

	/**
	 * getColumns returns this list itself, so additions through it skip the table-name stamping
	 * done by addColumn.
	 */
	private List columns = new ArrayList();

	private HashMap tableColumnDataMetas = new HashMap();

	public List getColumns() {
		return columns;
	}

	public void addColumn(TableColumn column) {
		columns.add(column);
		column.setTableName(this.tableName);
	}

	public int getMaxLine() {
		return maxLine;
	}

	public void setMaxLine(int maxLine) {
		this.maxLine = maxLine;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public String getSequenceNoColumn() {
		return sequenceNoColumn;
	}

	public void setSequenceNoColumn(String sequenceNoColumn) {
		this.sequenceNoColumn = sequenceNoColumn;
	}

	public String getSequenceNoName() {
		return sequenceNoName;
	}

	public void setSequenceNoName(String sequenceNoName) {
		this.sequenceNoName = sequenceNoName;
	}

	public HashMap getTableColumnDataMetas() {
		return tableColumnDataMetas;
	}

	public void setTableColumnDataMetas(HashMap tableColumnDataMetas) {
		this.tableColumnDataMetas = tableColumnDataMetas;
	}

	/**
	 * A schema is prefixed only when it is non-blank: "APP" and "ACCT" give "APP.ACCT", while a
	 * schema of spaces gives just "ACCT".
	 */
	public String getTableName() {
		if (schema == null || schema.trim().length() == 0)
			return tableName;
		else
			return schema + "." + tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * Uses the bare table name, not the schema-qualified one.
	 */
	public String getTableSequenceColumn() {
		return tableName + "." + tableSequenceColumn;
	}

	public void setTableSequenceColumn(String tableSequenceColumn) {
		this.tableSequenceColumn = tableSequenceColumn;
	}

	/*
	 * get column number of needed query
	 */
	private int getColumnLength(List columnNames) {
		// An empty name list stands for every defined column.
		if (columnNames.isEmpty())
			return columns.size();
		else
			return columnNames.size();
	}

	/*
	 * get column definition by column name
	 */
	private TableColumn getColumnDefine(List columnNames, int index) {
		if (columnNames.isEmpty())
			return (TableColumn) columns.get(index);
		else {
			// Linear search by exact name: the first matching column wins, and null results when
			// no column has that name.
			String columnName = (String) columnNames.get(index);
			for (int i = 0; i < columns.size(); i++) {
				TableColumn column = (TableColumn) columns.get(i);
				if (column.columnName.equals(columnName)) {
					return column;
				}

			}
		}
		return null;
	}

}
