/*
 * Database-specific strategy for ProcedureAccessService: callProc prepares, binds and registers a
 * CallableStatement, and after execution processResultSets copies returned result sets into data
 * collections.
 */
package com.obmerex.emp.jdbc.procedure;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.jdbc.EMPJDBCException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.util.List;

public interface ProcedureOp {

	public CallableStatement callProc(Connection aConnection, String aProcName,
			List aInValues, List aInParams, List aResults, int aResultSetCnt)
			throws EMPJDBCException;

	public void processResultSets(Context aContext, KeyedCollection kInColl,
			List aResultSets, CallableStatement aCall, int mOutIdx)
			throws EMPJDBCException;
}
