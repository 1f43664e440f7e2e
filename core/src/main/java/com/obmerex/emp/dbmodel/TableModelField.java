/*
 * Maps a model field to a database column, storing the column type as a java.sql.Types code
 * converted from its name and keeping a link to the owning model for qualified names.
 */
package com.obmerex.emp.dbmodel;

import java.sql.Types;

import com.obmerex.emp.jdbc.table.TableColumn;

/**
 * 表模型字段：字段id、列名、列类型(java.sql.Types，类型名同TableColumn)、是否主键及其生成器id、是否加密存储
 */
public class TableModelField {

	private String id;

	private String columnName;

	private int columnType = Types.VARCHAR;

	private boolean isPK = false;

	private String pkGenerator;

	private boolean encrypted = false;

	private TableModel parentModel;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	/**
	 * 表名.列名
	 */
	public String getColumnFullName() {
		// parentModel must be set first, which TableModel.addTableModelField does; a column CODE
		// in a model whose table is T gives T.CODE.
		return parentModel.getDbTableName() + "." + columnName;
	}

	public int getColumnType() {
		return columnType;
	}

	public void setColumnType(String columnType) {
		// The name-to-code conversion is handed to a throwaway TableColumn whose columnType field
		// is read back; until this is called the type stays VARCHAR.
		TableColumn column = new TableColumn();
		column.setColumnType(columnType);
		this.columnType = column.columnType;
	}

	public boolean isCharType() {
		// Only these three codes count as text, which decides quoting and LIKE when query
		// conditions are built.
		return columnType == Types.CHAR || columnType == Types.VARCHAR || columnType == Types.LONGVARCHAR;
	}

	public boolean isPK() {
		return isPK;
	}

	public void setIsPK(boolean isPK) {
		this.isPK = isPK;
	}

	public String getPkGenerator() {
		return pkGenerator;
	}

	public void setPkGenerator(String pkGenerator) {
		this.pkGenerator = pkGenerator;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public TableModel getParentModel() {
		return parentModel;
	}

	public void setParentModel(TableModel parentModel) {
		this.parentModel = parentModel;
	}
}
