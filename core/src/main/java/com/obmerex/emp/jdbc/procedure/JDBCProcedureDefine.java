/*
 * Holds the settings of one stored procedure: its name, its input and output parameter lists, and
 * its result set definitions, filled in by the add and set calls during configuration.
 */
package com.obmerex.emp.jdbc.procedure;

import java.util.ArrayList;
import java.util.List;

import com.obmerex.emp.jdbc.sql.SQLParameterCollection;
import com.obmerex.emp.service.EMPService;

/**
 * 存储过程定义，由ProcedureAccessService执行：过程名，id为"input"、"output"的SQLParameterCollection
 * (输入、输出参数)，及结果集定义ResultSetDefine。retCodeName为返回码的输出参数名(未设置时为第一个输出参数)，
 * errorCodeField为上下文中可不存在的错误码字段名。
 */
public class JDBCProcedureDefine extends EMPService {

	public String errorCodeField;

	public String retCodeName;

	private String procedureName;

	private List inParams = new ArrayList();

	private List outParams = new ArrayList();

	private List resultSets = new ArrayList();

	/**
	 * Any collection whose id is not "output" becomes the input list, and that includes a null id.
	 * A later collection of the same role replaces the earlier one instead of adding to it.
	 */
	public void addSQLParameterCollection(SQLParameterCollection collection) {
		if ("output".equals(collection.getId()))
			outParams = collection;
		else
			inParams = collection;
	}

	/**
	 * Result set definitions are kept in the order they were added.
	 */
	public void addResultSetDefine(ResultSetDefine resultSet) {
		resultSets.add(resultSet);
	}

	public String getProcedureName() {
		return procedureName;
	}

	public void setProcedureName(String procedureName) {
		this.procedureName = procedureName;
	}

	/**
	 * These getters return the held lists themselves, so changes made by a caller change this
	 * definition.
	 */
	public List getInParams() {
		return inParams;
	}

	public List getOutParams() {
		return outParams;
	}

	public List getResultSets() {
		return resultSets;
	}

	public void setErrorCodeField(String errorCodeField) {
		this.errorCodeField = errorCodeField;
	}

	public void setRetCodeName(String retCodeName) {
		this.retCodeName = retCodeName;
	}
}
