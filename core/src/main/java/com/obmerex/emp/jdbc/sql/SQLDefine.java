/*
 * Describes one predefined SQL statement as a service. It holds the statement text, whether it is
 * a query, a target collection name, a row limit, an error code and message, and lists of input
 * and output parameters. sqlType starts as SELECT until setSqlType is called.
 */
package com.obmerex.emp.jdbc.sql;

import java.util.ArrayList;
import java.util.List;

import com.obmerex.emp.service.EMPService;

/**
 * 预定义的SQL语句，由SQLExecService执行。输入、输出参数为id为"input"、"output"的SQLParameterCollection。
 * sqlType为3时是查询语句(结果放入iCollName指定的集合，未指定时放入上下文)，其他为更新语句。
 */
public class SQLDefine extends EMPService {

	public static final int SELECT = 3;

	private String sqlStr;

	private int sqlType = SELECT;

	private String iCollName;

	private int maxRecords = -1;

	private String errorCode;

	private String errorMessage;

	private List inParamaters = new ArrayList();

	private List outParamaters = new ArrayList();

	/**
	 * A collection whose id is "output" becomes the output list. Any other id, null included,
	 * replaces the input list, so a second non-output collection overwrites the first.
	 */
	public void addSQLParameterCollection(SQLParameterCollection collection) {
		if ("output".equals(collection.getId()))
			outParamaters = collection;
		else
			inParamaters = collection;
	}

	public List getInParamaters() {
		return inParamaters;
	}

	public List getOutParamaters() {
		return outParamaters;
	}

	public String getSQLStr() {
		return sqlStr;
	}

	public void setSQLStr(String sqlStr) {
		this.sqlStr = sqlStr;
	}

	public int getSqlType() {
		return sqlType;
	}

	/**
	 * "select"或3为查询，其他("update"、"insert"、"delete"...)为更新
	 */
	public void setSqlType(String sqlType) {
		// Example: "SELECT" and "select" both give 3, "3" gives 3, and "update" or null give 0.
		// Case is ignored only for the word, not for the digit form.
		this.sqlType = "select".equalsIgnoreCase(sqlType) || String.valueOf(SELECT).equals(sqlType) ? SELECT : 0;
	}

	public String getICollName() {
		return iCollName;
	}

	public void setICollName(String iCollName) {
		this.iCollName = iCollName;
	}

	public int getMaxRecords() {
		return maxRecords;
	}

	public void setMaxRecords(int maxRecords) {
		this.maxRecords = maxRecords;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
