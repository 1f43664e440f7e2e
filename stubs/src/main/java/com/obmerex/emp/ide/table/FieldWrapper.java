package com.obmerex.emp.ide.table;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the EMP IDE's wrapper of one table-model field, as handed to a JspTagGenerator:
 * the field's id, label, nullability, its table names and the extended attributes.
 */
public class FieldWrapper {

	public Map extAttrMap = new HashMap();

	private String id;

	private String cnname;

	private boolean canBeNull = true;

	private String tableModelName;

	private String primaryTableName;

	private String uniteName;

	public String getId() { return id; }

	public void setId(String id) { this.id = id; }

	public String getCnname() { return cnname; }

	public void setCnname(String cnname) { this.cnname = cnname; }

	public boolean isCanBeNull() { return canBeNull; }

	public void setCanBeNull(boolean canBeNull) { this.canBeNull = canBeNull; }

	public String getTableModelName() { return tableModelName; }

	public void setTableModelName(String tableModelName) { this.tableModelName = tableModelName; }

	public String getPrimaryTableName() { return primaryTableName; }

	public void setPrimaryTableName(String primaryTableName) { this.primaryTableName = primaryTableName; }

	public String getUniteName() { return uniteName; }

	public void setUniteName(String uniteName) { this.uniteName = uniteName; }
}
