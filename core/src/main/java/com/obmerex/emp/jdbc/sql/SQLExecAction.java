/*
 * A flow step that looks up a data source, an SQLExecService and an SQLDefine in the context by
 * their configured names. It runs the definition on a connection from ConnectionManager and always
 * releases that connection. It returns "2" when the service throws RecordNotFoundException and "0"
 * when the run completes; other EMPException failures propagate after the release.
 */
package com.obmerex.emp.jdbc.sql;

import java.sql.Connection;

import javax.sql.DataSource;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.flow.EMPAction;
import com.obmerex.emp.jdbc.ConnectionManager;
import com.obmerex.emp.jdbc.RecordNotFoundException;
import com.obmerex.emp.transaction.EMPTransactionDef;

/**
 * 在流程中执行预定义SQL：由SQLExecService(sqlService)执行SQLDefine服务(sqlDefine)，
 * 连接取自数据源(dataSource)并加入当前事务。无记录时返回"2"，否则返回"0"。
 */
public class SQLExecAction extends EMPAction {

	private String dataSource = "dataSource";

	private String sqlService = "sqlExecService";

	private String sqlDefine;

	private int trxType = EMPTransactionDef.TRX_REQUIRED;

	public String execute(Context context) throws EMPException {
		DataSource ds = (DataSource) context.getService(dataSource);
		SQLExecService service = (SQLExecService) context.getService(sqlService);
		SQLDefine define = (SQLDefine) context.getService(sqlDefine);
		// sqlDefine has no default name, unlike the other two. Any missing service fails here,
		// before a connection is taken.
		if (ds == null || service == null || define == null)
			throw new EMPException("dataSource [" + dataSource + "], sqlService [" + sqlService
					+ "] or sqlDefine [" + sqlDefine + "] not found for SQLExecAction " + getName());
		Connection connection = ConnectionManager.getConnection(ds);
		try {
			service.executeSQLDef(define, context, connection);
		} catch (RecordNotFoundException e) {
			return "2";
		} finally {
			// Runs on every path, including the "2" return and thrown exceptions, so the
			// connection taken above is handed back on each execute.
			ConnectionManager.releaseConnection(ds, connection);
		}
		return "0";
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public void setSqlService(String sqlService) {
		this.sqlService = sqlService;
	}

	public void setSqlDefine(String sqlDefine) {
		this.sqlDefine = sqlDefine;
	}

	/**
	 * TRX_REQUIRED(默认)或TRX_REQUIRE_NEW
	 */
	public void setTransactionType(String value) {
		// Only the exact text TRX_REQUIRE_NEW selects a new transaction. Lowercase text, null or
		// any other value falls back to TRX_REQUIRED.
		trxType = "TRX_REQUIRE_NEW".equals(value) ? EMPTransactionDef.TRX_REQUIRE_NEW : EMPTransactionDef.TRX_REQUIRED;
	}

	public EMPTransactionDef getTransactionDef() {
		// Builds a new definition object from trxType on each call.
		return new EMPTransactionDef(trxType);
	}
}
