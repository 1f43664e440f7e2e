/*
 * Runs one electronic-journal operation per call by looking up a DataSource and an EJournalService
 * in the context under configured service names, opening a connection and dispatching on the op
 * code to a single service method. The mapping, column and condition strings are parsed through
 * superclass helpers before the switch and handed to the service methods that need them. A
 * RecordNotFoundException yields branch "2" and normal completion yields "0". Every other failure
 * leaves as an EMPException, and the connection is released in the finally block on every path.
 */
package com.obmerex.emp.ej;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.jdbc.ConnectionManager;
import com.obmerex.emp.jdbc.EMPJDBCException;
import com.obmerex.emp.jdbc.RecordNotFoundException;
import com.obmerex.emp.jdbc.table.JDBCTableAction;
import com.obmerex.emp.jdbc.table.TableEnquiryInfo;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.sql.DataSource;

public class EJournalAction extends JDBCTableAction {

	/**
	 * Op codes beside the superclass table ops; setOp maps "changeGeneration" to 6 and "backup" to
	 * 7.
	 */
	public static final int EJ_ChangeGeneration = 6;
	public static final int EJ_Backup = 7;

	private DataSource dataSource;
	private EJournalService ejService;
	private String dataSourceName = null;
	private String ejServiceName = null;

	/**
	 * Context field name passed unchanged to backupHistory, which stores the backed-up row count
	 * there.
	 */
	private String recordSizeField = null;

	public EJournalAction() {
		super();
	}
	/**
	 * Starts the JDBCAction with the specified context.
	 * 
	 * @param context
	 *            the context to start the EJAction
	 * @exception EMPException
	 *                thrown if there is any problem in executing the EJAction
	 */
	public String execute(Context context) throws EMPException {
		// A configured name replaces any held DataSource on each call; with no name, the value
		// from an earlier call is kept.
		if (dataSourceName != null && dataSourceName.length() != 0)
			this.dataSource = (DataSource) context.getService(dataSourceName);
		if (dataSource == null)
			throw new EMPException("dataSource not set for EJAction:"
					+ this.toString());
		if (ejServiceName != null && ejServiceName.length() != 0)
			this.ejService = (EJournalService) context.getService(ejServiceName);
		if (ejService == null)
			throw new EMPException("EJService not set for EJAction:"
					+ this.toString());
		Connection connection = null;
		try {
			connection = ConnectionManager.getConnection(this.dataSource);

			// Parsed for every op, including changeGeneration and backup, which ignore the
			// results.
			HashMap dataMap = super.parseDataMapping(this.dataMapStr);
			List columnNames = super.parseColumsStr(this.columnsStr);
			List conditionValues = new ArrayList();
			String condition = super.parseConditionStr(context, this.conditionStr, conditionValues);
			switch (op) {

                case EJ_ChangeGeneration :
                    this.ejService.changeEJGeneration(context, connection);
                    break;

                case EJ_Backup :
                    this.ejService.backupHistory(context, this.recordSizeField, connection);
                    break;

				//update record
				case TABLE_UPDATE :
					this.ejService.updateRecord(context, dataMap, columnNames,
							condition, conditionValues, connection);
					break;

				//retrieve records
				case TABLE_ENQUIRY : 
					this.ejService.retrieveRecords(context, columnNames, condition, conditionValues, iCollName, connection);
					break;

				// Paging state comes from the context with defaults PAGEDOWN, index 1 and size -1,
				// and the service's updated values are written back so a following request can
				// continue from them; a non-numeric value makes Integer.parseInt throw, which the
				// generic catch wraps.
				case TABLE_PAGE_ENQUIRY : {
					TableEnquiryInfo enquiryInfo = new TableEnquiryInfo();
					enquiryInfo.firstKey = this.getTableEnquiryInfo(context, "firstKey", null);
					enquiryInfo.lastKey = this.getTableEnquiryInfo(context, "lastKey", null);
					enquiryInfo.pageMode = Integer.parseInt(this.getTableEnquiryInfo(context, "pageMode", Integer.toString(TableEnquiryInfo.PAGEDOWN)));
					enquiryInfo.currentIdx = Integer.parseInt(this.getTableEnquiryInfo(context, "currentIdx", Integer.toString(1)));
					enquiryInfo.recordSize = Integer.parseInt(this.getTableEnquiryInfo(context, "recordSize", Integer.toString(-1)));
					
					this.ejService.retrieveRecords(context, columnNames, condition, conditionValues, this.iCollName, enquiryInfo, connection);
					context.setDataValue("firstKey", enquiryInfo.firstKey);
					context.setDataValue("lastKey", enquiryInfo.lastKey);
					context.setDataValue("recordSize", String.valueOf(enquiryInfo.recordSize));
					context.setDataValue("currentIdx", String.valueOf(enquiryInfo.currentIdx));
					break;
				}
				//retrieve single record
				case TABLE_RETRIEVE : 
					this.ejService.retrieveRecord(context, columnNames, condition, conditionValues, connection);
					break;

				//add record
				case TABLE_INSERT :
					this.ejService.addRecord(context, dataMap, columnNames,
							connection);
					break;

			}
		} catch (RecordNotFoundException e) {
			//extract record does not find, return branch 2
			return "2";

		} catch (EMPJDBCException je) {
			// Caught ahead of the generic handler so it propagates without another wrapper.
			throw je;

		} catch (Exception e) {
			throw new EMPException(e);

		} finally {
			// Runs on every exit, including the early return of "2".
			if (connection != null)
				ConnectionManager.releaseConnection(this.dataSource, connection);
		}

		// An op that matches no case does nothing and still returns "0".
		return "0";

	}

	/**
	 * Names other than the two journal ops are delegated to the superclass mapping.
	 */
	public void setOp(String op) {

        if ("changeGeneration".equals(op)) {
            this.op = EJ_ChangeGeneration;

        } else if ("backup".equals(op)) {
            this.op = EJ_Backup;

        } else {
            super.setOp(op);
        }

	}

	public void setRecordSizeField(String recordSizeField) {
		this.recordSizeField = recordSizeField;
	}

	public void setEjService(String ejService) {
		this.ejServiceName = ejService;
	}

	public void setDataSource(String service) {
		this.dataSourceName = service;
	}

}
