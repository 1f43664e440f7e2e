/*
 * Returns the next value of an Oracle sequence whose name is looked up in s_autocode by type and
 * owner. If the owner has no row, the lookup retries with owner "all". The method returns null
 * when neither lookup finds a name or the sequence query yields no row.
 */
package com.lanrovio.cmis.sequence;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.log.EMPLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * CMIS序列产生服务
 * <p>Title: 信贷管理系统</p>
 * <p>Description: OracleSequence实现类</p>
 */
public class CMISSequenceService4Oracle extends CMISSequenceService {
	/**
	 * 从Sequence表获得新序号的方法
	 * @param aType 序号类型
	 * @param owner 主管者
	 * @param connection 数据库连接
	 * @return 返回计算出的新值
	 */
	@Override
	protected String querySequenceFromDB(String aType,String owner, Connection connection)
			throws EMPException {
		//得到sequence名称
		String sqlStr = "select cur_sernum from s_autocode where atype=? and owner=?";
		// 声明游标对象
		ResultSet rs = null;
		// 声明查询sequence名称的数据操作对象
		PreparedStatement ps = null;
		// 声明数据操作对象
		Statement state = null;

		String cur_sernum = null;
		String retStr = null;

		try {
			ps = connection.prepareStatement(sqlStr);
			ps.setString(1, aType);
			ps.setString(2, owner);
			rs = ps.executeQuery();

			// Only the first matching row is used.
			if (rs.next()) {
				cur_sernum = rs.getString(1);
			}

			rs.close();
			rs = null;

			// 未找到时使用owner为all的公共配置
			if (cur_sernum == null) {
				// The prepared statement is reused with only the owner rebound; aType stays bound
				// from the first query.
				ps.setString(2, "all");

				rs = ps.executeQuery();

				if (rs.next()) {
					cur_sernum = rs.getString(1);
				}

				rs.close();
				rs = null;
			}

			//使用cur_sernum.nextval的方式得到流水号的下一条纪录
			if (cur_sernum != null) {
				state = connection.createStatement();
				// The sequence name is built into the SQL text because identifiers cannot be bind
				// parameters; a stored name such as S1 gives "select S1.nextval from dual".
				sqlStr = "select " + cur_sernum + ".nextval from dual";
				rs = state.executeQuery(sqlStr);
				//得到下一条纪录的流水号
				if (rs.next()) {
					retStr = rs.getString(1);
				}
			}

		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_CORE, EMPLog.ERROR, 0,
					"The CMISSequenceService4Oracle occur an error:"
							+ e.getMessage());
			// Any failure, including SQL errors, is logged with its message and rethrown wrapped
			// in an EMPException.
			throw new EMPException(e);
		}
		// 关闭游标等数据库资源
		finally {
			// Close failures are ignored so that cleanup of the remaining resources continues.
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex) {
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
				}
			}
			if (state != null) {
				try {
					state.close();
				} catch (SQLException ex) {
				}
			}
		}
		return retStr;
	}

}
