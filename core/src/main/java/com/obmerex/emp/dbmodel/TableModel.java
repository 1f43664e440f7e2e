/*
 * Keeps one model's id, table name, fields and references in insertion-ordered maps, and hands out
 * the maps themselves, so callers see and can change the live contents.
 */
package com.obmerex.emp.dbmodel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 表模型：模型id、数据库表名、按定义顺序的字段(字段id->TableModelField)，
 * 及1对1、1对多的参照(被参照模型id->参照)。
 */
public class TableModel {

	private String id;

	private String dbTableName;

	private Map modelFields = new LinkedHashMap();

	private Map one2OneModels = new LinkedHashMap();

	private Map one2MultiModels = new LinkedHashMap();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDbTableName() {
		return dbTableName;
	}

	public void setDbTableName(String dbTableName) {
		this.dbTableName = dbTableName;
	}

	public void addTableModelField(TableModelField field) {
		// Links the field back to this model before storing it, which getColumnFullName relies on;
		// a repeated field id replaces the old field but keeps its original place in the order.
		field.setParentModel(this);
		modelFields.put(field.getId(), field);
	}

	public Map getModelFields() {
		return modelFields;
	}

	public TableModelField getModelField(String fieldId) {
		return (TableModelField) modelFields.get(fieldId);
	}

	public void addOne2OneRef(One2OneRef ref) {
		// References are keyed by refModelId, so each kind holds at most one reference per
		// referenced model.
		one2OneModels.put(ref.getRefModelId(), ref);
	}

	public void addOne2MultiRef(One2MultiRef ref) {
		one2MultiModels.put(ref.getRefModelId(), ref);
	}

	public One2OneRef getOne2OneRef(String refModelId) {
		return (One2OneRef) one2OneModels.get(refModelId);
	}

	public One2MultiRef getOne2MultiRef(String refModelId) {
		return (One2MultiRef) one2MultiModels.get(refModelId);
	}

	public Map getOne2OneModels() {
		return one2OneModels;
	}

	public Map getOne2MultiModels() {
		return one2MultiModels;
	}

	/**
	 * 是否有1对1或1对多的参照
	 */
	public boolean isComplex() {
		return !one2OneModels.isEmpty() || !one2MultiModels.isEmpty();
	}
}
