/*
 * Holds the settings for one stored-procedure result set: the name of the target collection, an
 * append flag that starts false, and SQLParameter entries kept in the order addSQLParameter
 * receives them.
 */
package com.obmerex.emp.jdbc.procedure;

import java.util.ArrayList;
import java.util.List;

import com.obmerex.emp.jdbc.sql.SQLParameter;

/**
 * 存储过程返回的一个结果集：放入的集合名、是否追加，以及按结果集字段顺序排列的参数
 */
public class ResultSetDefine {

	private String iCollName;

	private boolean isAppend = false;

	private List parameters = new ArrayList();

	public String getICollName() {
		return iCollName;
	}

	public void setICollName(String iCollName) {
		this.iCollName = iCollName;
	}

	public boolean getIsAppend() {
		return isAppend;
	}

	public void setIsAppend(boolean isAppend) {
		this.isAppend = isAppend;
	}

	/**
	 * Returns the field itself, so a caller that adds to the list changes this definition.
	 */
	public List getParameters() {
		return parameters;
	}

	public void addSQLParameter(SQLParameter parameter) {
		parameters.add(parameter);
	}
}
