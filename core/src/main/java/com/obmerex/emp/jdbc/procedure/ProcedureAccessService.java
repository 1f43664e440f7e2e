/*
 * Runs a stored procedure through a ProcedureOp whose class is loaded by name on every call, so
 * opClass must be set before either execute method. The single-call method reads input values from
 * the Context and has the op prepare the statement and register its outputs. It then executes the
 * call, copies non-null outputs back, picks the return code, and lets the op fill result-set
 * collections when that code is zero. The batch method repeats this for each KeyedCollection row
 * of an indexed collection. Both methods record the call in accessInfo and may send a JMX warning
 * when a call runs too long.
 */
package com.obmerex.emp.jdbc.procedure;

import com.obmerex.emp.accesscontrol.AccessInfo;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.jdbc.EMPJDBCException;
import com.obmerex.emp.jdbc.InvalidParamException;
import com.obmerex.emp.jdbc.sql.SQLParameter;
import com.obmerex.emp.jmx.support.EMPJMXManager;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.service.EMPService;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ProcedureAccessService extends EMPService {

	/**
	 * Fully qualified name of the ProcedureOp implementation; it is instantiated by reflection on
	 * each execute call, so it needs an accessible no-argument constructor.
	 */
	private String opClass = null;

	/**
	 * Alarm threshold in milliseconds; the comparison is strict, so a call taking exactly 1000 ms
	 * raises no warning.
	 */
	int alarmResponseTime = 1000;
	/**
	 * Shared by both execute methods: newAccess is called at the start of each call and endAccess
	 * with the elapsed time in the finally block.
	 */
	AccessInfo accessInfo = new AccessInfo();

	boolean alarmOpened = true;

	/**
	 * Returns the return code read from the output parameter selected by getIndexOf, or "0" when
	 * none is selected. For example, with two inputs and outputs [A, RET] and retCodeName "RET",
	 * the index is 2 and the code is read from position 2+2=4.
	 */
	public String executeProcedure(JDBCProcedureDefine aProcedureDefine,
			Context aContext, Connection connection) throws EMPJDBCException {
		String retCode = "-1";
		CallableStatement call = null;
		ProcedureOp procedureOp = null;
		long beginTime = System.currentTimeMillis();

		accessInfo.newAccess();

		try {
			StringBuffer logBuffer = new StringBuffer();

			procedureOp = (ProcedureOp) Class.forName(opClass).newInstance();

			String procedureName = aProcedureDefine.getProcedureName();
			List inParams = aProcedureDefine.getInParams();
			List inputValues = new ArrayList();

			logBuffer.append("Procedure["
					+ procedureName + "]'s input paramaters: \n");

			for (int i = 0; i < inParams.size(); i++) {
				String inName = ((SQLParameter) inParams.get(i)).dataName;
				String inValue = null;

				// Values are cast to String, so a context value of another type fails with
				// ClassCastException, which the generic catch wraps as EMPJDBCException.
				inValue = (String) aContext.getDataValue(inName);

				inputValues.add(inValue);

				logBuffer.append(inName + " = " + inValue + "\n");
			}

			List results = aProcedureDefine.getOutParams();
			List resultSets = aProcedureDefine.getResultSets();

			call = procedureOp.callProc(connection, procedureName, inputValues,
					inParams, results, resultSets.size());

			call.execute();

			logBuffer.append("Procedure["
					+ procedureName + "]'s output paramaters: \n");

			// JDBC positions are 1-based and outputs follow all inputs, so with 3 inputs the first
			// output is position 4; after the loop outIdx points one past the last output and is
			// handed to processResultSets.
			int outIdx = inParams.size() + 1;

			for (int i = 0; i < results.size(); i++) {
				String paramName = ((SQLParameter) results.get(i)).dataName;
				Object value = call.getObject(outIdx++);

				// A null output leaves the context value unchanged but is still written to the
				// debug log.
				if (value != null) {
					// Only the errorCodeField parameter may be missing from the context, where it
					// is added as a new field; for any other name an EMPException from
					// setDataValue reaches the generic catch.
					if (aProcedureDefine.errorCodeField != null
							&& aProcedureDefine.errorCodeField.equals(paramName)) {
						try {
							aContext.setDataValue(paramName, value.toString());
						}
						catch (EMPException ee) {
							EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.DEBUG,
									0, "ErrorMsgField["
                                    + aProcedureDefine.errorCodeField + "] not Defined in Context", ee);
							aContext.addDataField(paramName, value.toString());
						}
					} else {
						aContext.setDataValue(paramName, value.toString());
					}
				}

				logBuffer.append(paramName + " = " + value + "\n");
			}
			int retCodeIdx = getIndexOf(results, aProcedureDefine.retCodeName);
			if (retCodeIdx > 0) {
				retCode = call.getString(inParams.size() + retCodeIdx);
			} else {
				retCode = "0";
			}

			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.DEBUG, 0, logBuffer
					.toString());

			try {
				// A non-numeric return code skips result-set processing silently through the empty
				// catch, and the raw string is still returned.
				if (Integer.parseInt(retCode) == 0 && resultSets.size() > 0) {
					procedureOp.processResultSets(aContext, null, resultSets,
							call, outIdx);
				}
			} catch (NumberFormatException e) {
			}
		} catch (SQLException se) {
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0,
					"ProcedureAccessService[" + getName()
                    + "].executeProcedure", se);
			throw new EMPJDBCException("Failed to execute procedure["
                + aProcedureDefine.getProcedureName() + "]!", se);
		} catch (EMPJDBCException je) {
			// Rethrown as is, so EMPJDBCException from the op is not wrapped a second time by the
			// generic catch below.
			throw je;
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0,
					"ProcedureAccessService[" + getName()
                    + "].executeProcedure", e);
			throw new EMPJDBCException("ProcedureAccessService[" + getName()
                + "].execute", e);
		} finally {
			// Close errors are ignored so that timing and the alarm still run after a failure.
			try {
				if (call != null)
					call.close();
			} catch (Exception e) {
			}

			long endTime = System.currentTimeMillis() - beginTime;

			accessInfo.endAccess(endTime);
			if (endTime > alarmResponseTime && alarmOpened) {
				StringBuffer buf = new StringBuffer(
						"Warning!!! procedure execute time=" + endTime
                        + " over(>) " + alarmResponseTime);
				buf.append("\nprocedureId=");
				buf.append(aProcedureDefine.getProcedureName());

				// Notification failures are swallowed so they never replace the method's return
				// value or exception.
				try {
					EMPJMXManager.sendLogNotification(this, getName(),
							"WARNING", buf.toString());
				} catch (Exception e) {

				}
			}
		}

		return retCode;
	}

	/**
	 * Runs the procedure once per KeyedCollection in the indexed collection named iCollName; each
	 * row supplies the inputs and receives the outputs and result sets. With isBatch true, the
	 * first row with a non-zero code stops the loop and that code is returned, and earlier rows
	 * keep their written outputs. Otherwise every row runs and "0" is returned regardless of
	 * per-row codes. An empty collection is rejected before any call.
	 */
	public String executeProcedure(JDBCProcedureDefine aProcedureDefine,
			String iCollName, boolean isBatch, Context aContext,
			Connection connection) throws EMPJDBCException {
		String retCode = "-1";
		CallableStatement call = null;
		ProcedureOp procedureOp = null;
		IndexedCollection iColl = null;
		KeyedCollection kColl = null;
		int i = 0;
		long beginTime = System.currentTimeMillis();

		accessInfo.newAccess();

		try {

			iColl = (IndexedCollection) aContext.getDataElement(iCollName);

			if (iColl.size() <= 0) {
				throw new InvalidParamException("No Input values!iColl.size()<=0");
			}

			procedureOp = (ProcedureOp) Class.forName(opClass).newInstance();

			for (int j = 0; j < iColl.size(); j++) {

				kColl = (KeyedCollection) iColl.getElementAt(j);
				String procedureName = aProcedureDefine.getProcedureName();
				List inParams = aProcedureDefine.getInParams();
				List inputValues = new ArrayList();

				for (i = 0; i < inParams.size(); i++) {
					String inName = ((SQLParameter) inParams.get(i)).dataName;
					String inValue = null;

					inValue = (String) kColl.getDataValue(inName);

					inputValues.add(inValue);
				}

				List results = aProcedureDefine.getOutParams();

				List resultSets = aProcedureDefine.getResultSets();

				// The previous row's statement is closed before the next one is prepared, so at
				// most one is open; the last one is closed in finally.
				try {
					if (call != null)
						call.close();
				} catch (Exception e) {
				}

				call = procedureOp.callProc(connection, procedureName,
						inputValues, inParams, results, resultSets.size());

				call.execute();

				int outIdx = inParams.size() + 1;

				for (i = 0; i < results.size(); i++) {
					String paramName = ((SQLParameter) results.get(i)).dataName;
					Object value = call.getObject(outIdx++);

					if (value != null) {
						if (aProcedureDefine.errorCodeField != null
								&& aProcedureDefine.errorCodeField.equals(paramName)) {
							try {
								kColl.setDataValue(paramName, value.toString());
							}
							catch (EMPException ee) {
								EMPLog.log(EMPConstance.EMP_JDBC,
										EMPLog.DEBUG,
										0,
										"ErrorMsgField["
                                        + aProcedureDefine.errorCodeField
                                        + "] not Defined in Context", ee);
								kColl.addDataField(paramName, value.toString());
							}
						} else {
							kColl.setDataValue(paramName, value.toString());
						}
					}
				}

				int retCodeIdx = getIndexOf(results,
						aProcedureDefine.retCodeName);
				if (retCodeIdx > 0) {
					retCode = call.getString(inParams.size() + retCodeIdx);
				} else {
					retCode = "0";
				}

				// Unlike the single-call method, a non-numeric code here is not caught and fails
				// the whole batch through the generic catch.
				if (Integer.parseInt(retCode) == 0) {
					if (resultSets.size() > 0) {
						// A null context makes the op look up the result-set collections inside
						// the current row.
						procedureOp.processResultSets(null, kColl, resultSets,
								call, outIdx);
					}
				} else if (isBatch) {
					// Returning from inside the try still runs the finally block, so the statement
					// is closed and the call is timed.
					return retCode;
				}
			}

			retCode = "0";

		} catch (SQLException se) {
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0,
					"ProcedureAccessService[" + getName()
                    + "].executeProcedure", se);
			throw new EMPJDBCException("Failed to execute procedure["
                + aProcedureDefine.getProcedureName() + "]!", se);
		} catch (EMPJDBCException je) {
			throw je;
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0,
					"ProcedureAccessService[" + getName()
                    + "].executeProcedure", e);
			throw new EMPJDBCException("ProcedureAccessService[" + getName()
                + "].execute", e);
		} finally {
			try {
				if (call != null)
					call.close();
			} catch (Exception e) {
			}

			long endTime = System.currentTimeMillis() - beginTime;

			accessInfo.endAccess(endTime);
			if (endTime > alarmResponseTime && alarmOpened) {
				StringBuffer buf = new StringBuffer(
						"Warning!!! procedure execute time=" + endTime
                        + " over(>) " + alarmResponseTime);
				buf.append("\nprocedureId=");
				buf.append(aProcedureDefine.getProcedureName());

				try {
					EMPJMXManager.sendLogNotification(this, getName(),
							"WARNING", buf.toString());
				} catch (Exception e) {

				}
			}
		}

		return retCode;
	}

	public void setOpClass(String opClass) {
		this.opClass = opClass;
	}

	/**
	 * Returns the 1-based position of the output named dataName, or -1 when it is absent or the
	 * list is empty. A null or blank name with a non-empty list selects the first output (1). For
	 * example, outputs [A, B] with name "B" give 2, and with name "C" give -1.
	 */
	private int getIndexOf(List results, String dataName) {

		if (results.size() > 0 && (dataName == null || dataName.trim().length() == 0))
			return 1;

		for (int i = 0; i < results.size(); i++) {

			SQLParameter param = (SQLParameter) results.get(i);

			if (param.dataName.equals(dataName))
				return i + 1;
		}

		return -1;
	}

	public boolean isAlarmOpened() {
		return alarmOpened;
	}

	public void setAlarmOpened(boolean alarmOpened) {
		this.alarmOpened = alarmOpened;
	}

	public int getAlarmResponseTime() {
		return alarmResponseTime;
	}

	public void setAlarmResponseTime(int alarmResponseTime) {
		this.alarmResponseTime = alarmResponseTime;
	}

	/**
	 * Returns the live shared counter object, so callers see updates from later calls.
	 */
	public AccessInfo getAccessInfo() {
		return accessInfo;
	}

}
