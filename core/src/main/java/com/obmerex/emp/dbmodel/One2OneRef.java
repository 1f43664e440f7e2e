/*
 * Describes a link from this model's fromField to toField of the model named by refModelId, and
 * can judge from the owning model whether that link is a foreign key.
 */
package com.obmerex.emp.dbmodel;

/**
 * 1对1参照：本模型字段fromField对应被参照模型refModelId的字段toField
 */
public class One2OneRef {

	private String refModelId;

	private String fromField;

	private String toField;

	public String getRefModelId() {
		return refModelId;
	}

	public void setRefModelId(String refModelId) {
		this.refModelId = refModelId;
	}

	public String getFromField() {
		return fromField;
	}

	public void setFromField(String fromField) {
		this.fromField = fromField;
	}

	public String getToField() {
		return toField;
	}

	public void setToField(String toField) {
		this.toField = toField;
	}

	/**
	 * 外键参照方式：关联字段在本模型中不是主键(外键在本表)，被参照的记录须先于本表记录保存
	 */
	public boolean isFKRef(TableModel owner) {
		// A fromField the owner does not define gives false, as does a primary-key field.
		TableModelField field = owner.getModelField(fromField);
		return field != null && !field.isPK();
	}
}
