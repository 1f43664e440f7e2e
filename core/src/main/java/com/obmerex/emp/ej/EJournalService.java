/*
 * Keeps an electronic journal in two alternating tables whose names live in EJControl, plus a
 * history table that receives retired rows. initEJGeneration copies the current names from
 * EJControl into two context fields, while changeEJGeneration swaps them in EJControl and in the
 * context and marks a change in progress with a timestamp in seconds. backupHistory then copies
 * the previous table into history, reports its row count and empties it. The context fields are
 * shared state read by getTableName and getLastTableName, so one of the first two methods must run
 * in the same context before table operations or a backup. Optional channel splitting appends the
 * channel value to each table name, and a schema prefix is added when set.
 */
package com.obmerex.emp.ej;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.jdbc.EMPJDBCException;
import com.obmerex.emp.jdbc.table.JDBCTableService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 日志服务。
 * 
 * 特点：
 * 1、采用两张表交替使用的策略
 * 2、支持日志按渠道进行拆分
 * 
 *  在配置该组件时：
 *  1、需要配置两个数据域名，workingTableField与lastingTableField，分别存放当前正在使用的日志表名与上一日志表名。如果支持分渠道拆分的话，需要定义channelDataField字段；
 *  2、定义historyTableName为需要备份的历史日志表名；
 *  3、splitForChannel指定是否需要拆分渠道，拆分时表名以渠道值为后缀
 * 
 * 日志交替的流程： 1、切换日志并设置EJControl中的标志 2、将切换前的日志表备份到历史表中
 */
public class EJournalService extends JDBCTableService {
	/**
	 * Hold the names of context data fields, not table names; the table names are read from those
	 * fields.
	 */
	private String workingTableField;
	private String lastingTableField;
	/**
	 * Used as configured; only the appended channel value passes checkName.
	 */
	private String historyTableName;

	private boolean splitForChannel = false;
	private String channelDataField = "clientType"; //渠道数据域名

	/**
	 * 从EJControl中读取当前日志表与上一日志表名称，放入上下文中
	 * 
	 * @param context
	 * @param connection
	 * @throws EMPJDBCException
	 */
	public void initEJGeneration(Context context, Connection connection) throws EMPJDBCException {
		String strSQL = null;
		Statement state = null;
		try {
			//get current generation's id.
			strSQL = "Select * from EJControl";
			state = connection.createStatement();

			ResultSet rs = state.executeQuery(strSQL);
			String workingTableName = null;
			String lastTableName = null;
			// Only the first row is read; no row raises an EMPException, which the catch below
			// rewraps as EMPJDBCException.
			if (rs.next()) {
				workingTableName = rs.getString("workingTable");
				lastTableName = rs.getString("lastTable");
				//去掉前后空格
				workingTableName = workingTableName == null ? null : workingTableName.trim();
				lastTableName = lastTableName == null ? null : lastTableName.trim();

				rs.close();
			} else {
				rs.close();
				throw new EMPException("[2003]EJService.initEJGeneration:系统未初始化好！从数据库中没有查到相关的数据。");
			}

			// Written even when the column was null.
			context.setDataValue(workingTableField, workingTableName);
			context.setDataValue(lastingTableField, lastTableName);
		} catch (SQLException se) {
			throw new EMPJDBCException("Failed to init EJGeneration!", se);
		} catch (EMPException ee) {
			throw new EMPJDBCException("EJService[" + getName() + "].initEJGeneration", ee);
		} finally {
			// Closing the statement also closes any result set still open on it.
			if (state != null) {
				try {
					state.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	/**
	 * 切换日志表单
	 * 
	 * @param context
	 * @param connection
	 * @throws EMPJDBCException
	 */
	public void changeEJGeneration(Context context, Connection connection) throws EMPJDBCException {
		String strSQL = null;
		Statement state = null;
		try {
			//get current EJControl 's value.
			strSQL = "Select * from EJControl";
			state = connection.createStatement();

			ResultSet rs = state.executeQuery(strSQL);
			if (!rs.next()) {
				rs.close();
				throw new EMPException("[2003]EJService.changeEJGeneration:日志表单切换失败！");
			}

			String workingTableName = rs.getString("workingTable");
			String lastTableName = rs.getString("lastTable");
			//去掉前后空格
			workingTableName = workingTableName == null ? null : workingTableName.trim();
			lastTableName = lastTableName == null ? null : lastTableName.trim();

			// timeStamp is in seconds, as written by the update below.
			int isInChange = rs.getInt("isChanging");
			long timeStamp = rs.getLong("timeStamp");
			rs.close();

			//正在切换且距上次切换不足5分钟时，不允许再次切换
			long curTime = System.currentTimeMillis();
			// Example: stored timeStamp 1000 and curTime 1200000 ms gives 1200000 - 1000000 =
			// 200000 < 300000, so the change is refused; once 300000 ms have passed, or when
			// isChanging is not 1, it proceeds.
			if (isInChange == 1 && curTime - timeStamp * 1000 < 5 * 60 * 1000) {
				rs.close();
				throw new EMPException("[9001]EJService.changeEJGeneration:日志正在切换！");
			}

			//交换当前日志表与上一日志表，并设置切换标志
			strSQL = "update EJControl set workingTable=?, lastTable=?, isChanging= 1, timeStamp=?";

			PreparedStatement pstmt = connection.prepareStatement(strSQL);
			try {
				pstmt.setString(1, lastTableName);
				pstmt.setString(2, workingTableName);
				pstmt.setLong(3, System.currentTimeMillis() / 1000);
				pstmt.executeUpdate();
			} finally {
				pstmt.close();
			}

			// The context mirrors the swap so that a later backupHistory in the same context
			// targets the table just retired.
			context.setDataValue(workingTableField, lastTableName);
			context.setDataValue(lastingTableField, workingTableName);

		} catch (SQLException se) {
			throw new EMPJDBCException("Failed to change EJGeneration!", se);
		} catch (EMPException ee) {
			throw new EMPJDBCException("EJService[" + getName() + "].changeEJGeneration", ee);
		} finally {
			if (state != null) {
				try {
					state.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	/**
	 * 用于切换后，向历史日志表中备份数据以及清除切换前日志表的信息
	 */
	public void backupHistory(Context context, String recordSizeField, Connection connection) throws EMPJDBCException {
		String strSQL = null;
		Statement state = null;
		String hisTable = null, lastTable = null;
		try {
			hisTable = this.getHistoryTableName(context);
			lastTable = this.getLastTableName(context);
			if (hisTable == null || lastTable == null) {
				throw new EMPException("[ ]EJService.backupHistory:日志恢复失败！");
			}

			// Queried only for its column metadata; no rows are read.
			strSQL = "Select * from " + lastTable;
			state = connection.createStatement();

			ResultSet rs = state.executeQuery(strSQL);
			ResultSetMetaData metaData = rs.getMetaData();

			StringBuffer columnNames = new StringBuffer("");
			String columnName = null;
			// JDBC columns are 1-based, and the sequence column is left out; for columns ID, SEQ,
			// MSG with SEQ as tableSequenceColumn the list is "ID,MSG".
			for (int i = 0; i < metaData.getColumnCount(); i++) {
				columnName = metaData.getColumnName(i + 1);
				if (!columnName.equals(this.tableSequenceColumn)) {
					if (columnNames.length() == 0)
						columnNames.append(columnName);
					else
						columnNames.append("," + columnName);
				}
			}
			rs.close();

			// sequence field ignored
			String backupStr = "INSERT INTO " + hisTable + " (" + columnNames + ") SELECT " + columnNames + " FROM " + lastTable;

			state.execute(backupStr);

			//将日志表记录数放入上下文中
			ResultSet set = state.executeQuery("select count(*) from " + lastTable);
			if (set.next()) {
				if (recordSizeField != null) {
					try {
						String value = set.getString(1);
						//去除空格
						value = value == null ? null : value.trim();
						context.setDataValue(recordSizeField, value);
					} catch (Exception ex) {
					}
				}
			}
			set.close();

			// Empties the retired table after its rows are copied, leaving it ready for the next
			// swap.
			String delStr = "delete from " + lastTable;
			state.executeUpdate(delStr);
			state.close();
		} catch (SQLException se) {
			throw new EMPJDBCException("Failed to backup History EJournal from table[" + lastTable + "]!", se);
		} catch (EMPException ee) {
			throw new EMPJDBCException("EJService[" + getName() + "].backupHistory", ee);
		} finally {
			if (state != null) {
				try {
					state.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	/**
	 * @see com.obmerex.emp.jdbc.table.JDBCTableService#getTableName(Context)
	 */
	public String getTableName(Context context) throws EMPException {
		// The channel value is appended with no separator: working "EJ_A", channel "01" and schema
		// "S" give "S.EJ_A01".
		String workingTableName = checkName((String) context.getDataValue(this.workingTableField));
		if (splitForChannel) {
			String clientType = checkName((String) context.getDataValue(this.channelDataField));
            if (schema != null) {
                return schema + "." + workingTableName + clientType;
            }
                return workingTableName + clientType; 
		} else {
            if (schema != null) {
            	return schema + "." + workingTableName ;
            }
                return workingTableName;
		}
	}

	/**
	 * 获取上一日志表的名称，用于备份历史日志
	 * 
	 * @param context
	 * @return
	 * @throws EMPException
	 */
	private String getLastTableName(Context context) throws EMPException {
		// Built like getTableName but from the previous-table field, giving the source table for
		// backupHistory.
		String lastingTableName = checkName((String) context.getDataValue(this.lastingTableField));
		if (splitForChannel) {
			String clientType = checkName((String) context.getDataValue(this.channelDataField));

            if (schema != null) {
                return schema + "." + lastingTableName + clientType;
            }
                return lastingTableName + clientType;
		} else {
			
            if (schema != null) {
                return schema + "." + lastingTableName ;
            }
                return lastingTableName;
            
		}
	}

	private String getHistoryTableName(Context context) throws EMPException {
		if (this.splitForChannel) {
			String clientType = checkName((String) context.getDataValue(this.channelDataField));
            if (schema != null) {
                return schema + "." + historyTableName + clientType ;
            }
                return historyTableName + clientType ;
		} else {
            if (schema != null) {
            	return schema + "." + historyTableName ;
            }
            	return historyTableName ;
		}
	}

	/**
	 * Allows only letters, digits and '_', so a dot or space raises EMPException and a schema must
	 * come from the schema field; null passes through unchanged.
	 */
	private static String checkName(String name) throws EMPException {
		if (name != null) {
			for (int i = 0; i < name.length(); i++) {
				char c = name.charAt(i);
				if (!Character.isLetterOrDigit(c) && c != '_')
					throw new EMPException("Invalid table name: " + name);
			}
		}
		return name;
	}

	public void setChannelDataField(String channelDataField) {
		this.channelDataField = channelDataField;
	}

	public void setHistoryTableName(String historyTableName) {
		this.historyTableName = historyTableName;
	}

	public void setLastingTableField(String lastTableField) {
		this.lastingTableField = lastTableField;
	}

	/**
	 * Only the exact string "true" enables splitting; "TRUE" or null leaves it off.
	 */
	public void setSplitForChannel(String value) {
		if ("true".equals(value))
			this.splitForChannel = true;
		else
			this.splitForChannel = false;
	}

	public void setWorkingTableField(String workingTableField) {
		this.workingTableField = workingTableField;
	}
}
