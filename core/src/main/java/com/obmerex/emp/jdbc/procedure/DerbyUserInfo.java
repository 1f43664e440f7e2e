package com.obmerex.emp.jdbc.procedure;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * The body of the Derby procedure USER_INFO(IN USERID, OUT RC, OUT UNAME) with one result set, which the
 * operation derbyProcedure of biz/jdbcSchema.xml creates: Derby holds procedures only as Java methods.
 */
public class DerbyUserInfo {

	public static void userInfo(String userId, String[] rc, String[] name, ResultSet[] rs) throws Exception {
		Connection c = DriverManager.getConnection("jdbc:default:connection");
		PreparedStatement ps = c.prepareStatement("select NAME from P_USER where USERID = ?");
		try {
			ps.setString(1, userId);
			ResultSet one = ps.executeQuery();
			rc[0] = one.next() ? "0" : "1";
			name[0] = "0".equals(rc[0]) ? one.getString(1) : null;
			one.close();
		} finally {
			ps.close();
		}
		rs[0] = c.prepareStatement("select USERID, NAME from P_USER order by USERID").executeQuery();
	}
}
