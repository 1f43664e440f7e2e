/*
 * A flow step that looks up three services by name in the context and takes a connection from
 * ConnectionManager. It then runs the procedure once, or once per record of iCollName, and always
 * releases the connection.
 */
package com.obmerex.emp.jdbc.procedure;

import java.sql.Connection;

import javax.sql.DataSource;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.flow.EMPAction;
import com.obmerex.emp.jdbc.ConnectionManager;
import com.obmerex.emp.transaction.EMPTransactionDef;

/**
 * 在流程中调用存储过程：由ProcedureAccessService(procedureService)执行JDBCProcedureDefine服务(procedureDefine)。
 * 设置了iCollName时对集合的每条记录调用一次(isBatch时遇到非0返回码即停止)。返回存储过程的返回码。
 */
public class ProcedureAccessAction extends EMPAction {

	/**
	 * These are names of context services, not the objects. procedureDefine has no default, so it
	 * has to be configured.
	 */
	private String dataSource = "dataSource";

	private String procedureService = "procedureService";

	private String procedureDefine;

	private String iCollName;

	private boolean isBatch = false;

	public String execute(Context context) throws EMPException {
		DataSource ds = (DataSource) context.getService(dataSource);
		ProcedureAccessService service = (ProcedureAccessService) context.getService(procedureService);
		JDBCProcedureDefine define = (JDBCProcedureDefine) context.getService(procedureDefine);
		// All three services are checked before a connection is taken, so a missing one fails
		// without touching the database.
		if (ds == null || service == null || define == null)
			throw new EMPException("dataSource [" + dataSource + "], procedureService [" + procedureService
					+ "] or procedureDefine [" + procedureDefine + "] not found for ProcedureAccessAction " + getName());
		// Inside a running transaction this is the connection bound to the transaction, and the
		// release below leaves it open for the transaction manager. Outside a transaction it is a
		// fresh connection, which the release closes.
		Connection connection = ConnectionManager.getConnection(ds);
		try {
			// Only a null iCollName picks the single call. isBatch is passed only on the
			// per-record path and has no effect otherwise.
			if (iCollName != null)
				return service.executeProcedure(define, iCollName, isBatch, context, connection);
			return service.executeProcedure(define, context, connection);
		} finally {
			// Runs even when the procedure throws, so a connection that no transaction holds is
			// always closed.
			ConnectionManager.releaseConnection(ds, connection);
		}
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public void setProcedureService(String procedureService) {
		this.procedureService = procedureService;
	}

	public void setProcedureDefine(String procedureDefine) {
		this.procedureDefine = procedureDefine;
	}

	public void setICollName(String iCollName) {
		this.iCollName = iCollName;
	}

	public void setIsBatch(boolean isBatch) {
		this.isBatch = isBatch;
	}

	public EMPTransactionDef getTransactionDef() {
		return new EMPTransactionDef(EMPTransactionDef.TRX_REQUIRED);
	}
}
