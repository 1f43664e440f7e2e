package com.obmerex.emp.jdbc;

import java.sql.Connection;

import javax.sql.DataSource;

/**
 * A connection bound to the running EMP transaction (see TransactionSynchronizer), with the
 * data source it came from.
 */
public class ConnectionHolder {

	private DataSource dataSource;

	private Connection connection;

	public ConnectionHolder(DataSource dataSource, Connection connection) {
		this.dataSource = dataSource;
		this.connection = connection;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public Connection getConnection() {
		return connection;
	}

	/**
	 * Gives the connection back: auto-commit restored, then closed; errors are ignored.
	 */
	public void releaseConnection() {
		try {
			connection.setAutoCommit(true);
		} catch (Exception e) {
		}
		try {
			connection.close();
		} catch (Exception e) {
		}
	}
}
