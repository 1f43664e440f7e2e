package com.obmerex.emp.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * A data source over a JDBC driver and URL.
 */
public class JDBCDriverDataSource extends EMPDataSource {

	private String driverName;

	private String dbURL;

	private String userName;

	private String password;

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	public void setDbURL(String dbURL) {
		this.dbURL = dbURL;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Loads the driver class, if one is named (JDBC 4 drivers also register themselves).
	 */
	public void initialize() throws ClassNotFoundException {
		if (driverName != null && driverName.length() > 0)
			Class.forName(driverName);
	}

	public Connection getConnection() throws SQLException {
		return getConnection(userName, password);
	}

	public Connection getConnection(String userName, String password) throws SQLException {
		return DriverManager.getConnection(dbURL, userName, password);
	}
}
