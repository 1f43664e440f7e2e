/*
 * DB2 implementation of ProcedureOp. callProc builds a JDBC call escape with one placeholder per
 * input and output, binds the inputs and registers the outputs. processResultSets walks the
 * executed statement's results in order and fills the indexed collection named by each
 * ResultSetDefine, looked up in the context or, when that is null, in the given keyed collection.
 */
package com.obmerex.emp.jdbc.procedure;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.jdbc.EMPJDBCException;
import com.obmerex.emp.jdbc.sql.SQLParameter;
import com.obmerex.emp.log.EMPLog;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class ProcedureOpForDB2 implements ProcedureOp {

	public CallableStatement callProc(Connection aConnection, String aProcName,
			List aInValues, List aInParams, List aResults, int aResultSetCnt)
			throws EMPJDBCException {
		CallableStatement call = null;
		try {
			StringBuffer param = new StringBuffer("{ call " + aProcName + " (");

			for (int i = 0; i < aInParams.size(); i++) {
				param = param.append("?, ");
			}

			for (int i = 0; i < aResults.size(); i++) {
				param = param.append("?, ");
			}

			// With two parameters the buffer ends "?, ?, ", so position len-2 holds the last comma
			// and is blanked; with no parameters it ends "(" and nothing changes.
			int len = param.length();
			if(param.charAt(len-2) == ','){
				param.setCharAt(len-2,' ');
			}

			param = param.append(") }");
			call = aConnection.prepareCall(param.toString());

			int outIdx = aInParams.size() + 1;

			for (int i = 0; i < aInParams.size(); i++) {
				String aValue = (String) aInValues.get(i);
				SQLParameter aParam = (SQLParameter) aInParams.get(i);

				// Inputs are trimmed and bound as strings; a null is bound with setNull using the
				// parameter's declared SQL type.
				if (aValue != null) {
					call.setObject(1 + i, aValue.trim());
				} else {
					call.setNull(1 + i, aParam.dataType);
				}
			}


			for (int i = 0; i < aResults.size(); i++) {
				call.registerOutParameter(outIdx++,
						((SQLParameter) aResults.get(i)).dataType);
			}

			return call;
		} catch (SQLException se) {
			// A partly prepared statement is closed before wrapping; on success the caller owns
			// the returned statement and closes it.
			try {
				if (call != null)
					call.close();
			} catch (Exception e) {
			}
			throw new EMPJDBCException("Failed to creat CallableStatement:"+call,se);
		}
	}

	/**
	 * Assigns the JDBC results to aResultSets in order, with i counting the definitions consumed.
	 * Update counts are skipped by advancing, and the loop stops when no results remain or every
	 * definition has been used.
	 */
	public void processResultSets(Context aContext, KeyedCollection kInColl,
			List aResultSets, CallableStatement aCall, int outIdx)
			throws EMPJDBCException {
		StringBuffer logBuffer = new StringBuffer();
		ResultSet rset = null;
		try {
			int i = 0;

			do {
				rset = aCall.getResultSet();
				if (rset != null) {
					// all defined result sets consumed: continue goes to the loop condition and ends the loop
					if (i == aResultSets.size()) {
						continue;
					}

					logBuffer.append("Procedure's ResultSets[" + i + "]:"
                            + "\n");

					ResultSetDefine resultSetDefine = (ResultSetDefine) aResultSets
							.get(i++);

					String iCollName = resultSetDefine.getICollName();
					boolean isAppend = resultSetDefine.getIsAppend();
					List resultSetParams = resultSetDefine.getParameters();

					IndexedCollection iColl = null;

					if (aContext != null) {
						iColl = (IndexedCollection) aContext
								.getDataElement(iCollName);
					} else {
						iColl = (IndexedCollection) kInColl
								.getDataElement(iCollName);
					}

					KeyedCollection kColl = null;

					kColl = (KeyedCollection) iColl.getDataElement();

					// Without append the collection is emptied first, so every row read becomes a
					// clone added at the end; with append, rows follow the existing ones.
					if (!isAppend) {
						iColl.removeAll();
					}

					int idx = 0;

					while (rset.next()) {
						if (isAppend || idx >= iColl.size()) {
							kColl = kColl.clone();
							iColl.addDataElement(kColl);
						} else {
							kColl = (KeyedCollection) iColl.getElementAt(idx);
						}

						// Columns are mapped by position: column j goes to the j-th parameter's
						// dataName with its value trimmed, and extra columns are ignored.
						for (int j = 1; j <= resultSetParams.size(); j++) {
							String dataName = ((SQLParameter) resultSetParams
									.get(j - 1)).dataName;
							String value = rset.getString(j);

							if (value != null)
								value = value.trim();

							kColl.setDataValue(dataName, value);
						}

						idx++;
					}

					logBuffer.append(iColl.toString() + "\n");
					rset.close();
				} else if (aCall.getUpdateCount() < 0) {
					break;
				}

				// Moves to the next result; the no-argument form also closes the current result
				// set.
				aCall.getMoreResults();
			} while (i < aResultSets.size());
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.DEBUG, 0, logBuffer
					.toString());
		} catch (SQLException se) {
			// Advances past the failed result before closing, and ignores cleanup errors so the
			// original SQLException is the one thrown.
			try {
				aCall.getMoreResults();
				if (rset != null)
					rset.close();
			} catch (Exception e) {
			}
			throw new EMPJDBCException("Failed to process ResultSet!", se);
		} catch (EMPException ee) {
			throw new EMPJDBCException("Failed to process ResultSet!", ee);
		} finally {
			try {
				aCall.getMoreResults();
				if (rset != null)
					rset.close();
			} catch (Exception e) {
			}
		}
	}

}
