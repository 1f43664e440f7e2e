/*
 * Gets the next value of an Oracle sequence named from aType and owner, returned as text through
 * to_char. If the first query fails, it creates the sequence and queries again. Every error is
 * logged and rethrown as EMPException. The finally block closes the result set and statement.
 */
package com.lanrovio.cmis.pub.sequence;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.log.EMPLog;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class CMISSequenceService4Oracle extends CMISSequenceService{
	/**
	 * Suffix used in the sequence name when no owner is given.
	 */
	private String defaultOwner = "0000";
	
	@Override
	protected String querySequenceFromDB(String aType, String owner, Connection connection) throws
			EMPException {
		String sqlStr = null;
		ResultSet rs = null;

		String cur_sernum = null;

		String sequenceName = "";
		Statement state = null;
		try {
			// A null aType gives no usable sequence name, so it is rejected first.
			if(aType==null){
				EMPLog.log(EMPConstance.EMP_CORE,
						EMPLog.ERROR,
						0,
						"Can not found the sequence number for aType["
							+aType+"] and owner["
							+owner+"] beacuse ATYPE is null");
				throw new SequenceNotFoundException(
					"Can not found the sequence number for aType["
						+aType+"] and owner["
						+owner+"] beacuse ATYPE is null");
			}
			sequenceName+=aType;
			// Name is aType, an underscore, then the owner or the default owner; e.g. aType LOAN
			// with owner null gives LOAN_0000.
			if(owner!=null){
				sequenceName+="_"+owner;
			}else{
				sequenceName+="_"+this.defaultOwner;
			}
			// The name is joined straight into SQL text, so it must pass the identifier check
			// before any statement runs.
			if(!isSequenceIdentifier(sequenceName)){
				EMPLog.log(EMPConstance.EMP_CORE,
						EMPLog.ERROR,
						0,
						"Can not found the sequence number for aType["
							+aType+"] and owner["
							+owner+"] beacuse the sequence name is not a valid identifier");
				throw new SequenceNotFoundException(
					"Can not found the sequence number for aType["
						+aType+"] and owner["
						+owner+"] beacuse the sequence name is not a valid identifier");
			}
				try {
					sqlStr = "select to_char(" + sequenceName +
							 ".nextval) from dual";
					state = connection.createStatement();
					rs = state.executeQuery(sqlStr);
				} catch (SQLException ex) {
					// the sequence does not exist yet: create it and query again
					if (rs != null)
						rs.close();
					// The new sequence starts at 1, steps by 1, stops at 9999999999 and caches 20
					// values.
					String createSql = "create sequence " + sequenceName +
											" minvalue 1 maxvalue 9999999999 start with 1 increment by 1 cache 20";

					Statement stmt2 = connection.createStatement();
					try {
						stmt2.execute(createSql);
					} finally {
						stmt2.close();
					}
					// Runs the same query again on the first statement, now that the sequence
					// exists.
					rs = state.executeQuery(sqlStr);
				}
				// Only the first column of the first row is read; no row is treated as a missing
				// sequence.
				if (rs.next()) {
					cur_sernum = rs.getString(1);
				} else {
					EMPLog.log(EMPConstance.EMP_CORE,
							EMPLog.ERROR,
							0,
							"Can not found the sequence number for aType["
								+aType+"] and owner["
								+owner+"] beacuse Sequence  next is erro ");
					throw new SequenceNotFoundException(
						"Can not found the sequence number for aType["
							+aType+"] and owner["
							+owner+"] beacuse Sequence recode next is erro");
				}

			}
		catch (Exception ex) {
			// This also catches the SequenceNotFoundException thrown above, so callers only ever
			// see EMPException.
			EMPLog.log(EMPConstance.EMP_CORE,
					   EMPLog.ERROR,
					   0,
					   "The CMISSequenceService4Oracle occur an error:" +
					   ex.getMessage());
			throw new EMPException(ex);
		} finally {
			// Close failures are ignored so that cleanup never replaces the original exception.
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				} catch (SQLException ex1) { ; }
			}
			if (state != null) {
				try {
					state.close();
					state = null;
				} catch (SQLException ex2) { ; }
			}
		}
		return cur_sernum;
	}

	/**
	 * Accepts a name that starts with a letter and contains only letters, digits, '_', '$' or '#'.
	 * Character.isLetter also accepts non-ASCII letters.
	 */
	private static boolean isSequenceIdentifier(String name) {
		if (name == null || name.length() == 0 || !Character.isLetter(name.charAt(0)))
			return false;
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '#')
				return false;
		}
		return true;
	}

	public String getDefaultOwner() {
		return defaultOwner;
	}

	/**
	 * Changes the suffix for later calls that pass a null owner.
	 */
	public void setDefaultOwner(String defaultOwner) {
		this.defaultOwner = defaultOwner;
	}
	
	
	
}
