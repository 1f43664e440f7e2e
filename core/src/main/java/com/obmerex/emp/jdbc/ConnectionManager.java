package com.obmerex.emp.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import com.obmerex.emp.transaction.TransactionSynchronizer;

/**
 * Hands out connections. While an EMP transaction runs on this thread, each data source gives
 * one connection, bound to the transaction, which the transaction manager commits or rolls back
 * and releases; otherwise a plain connection of the data source.
 */
public class ConnectionManager {

	public static Connection getConnection(DataSource ds) throws GetConnectionFailedException {
		try {
			if (!TransactionSynchronizer.isHaveTransaction())
				return ds.getConnection();
			ConnectionHolder holder = TransactionSynchronizer.getConnectionResource(ds);
			if (holder == null) {
				Connection connection = ds.getConnection();
				connection.setAutoCommit(false);
				holder = new ConnectionHolder(ds, connection);
				TransactionSynchronizer.bindConnectionResource(ds, holder);
			}
			return holder.getConnection();
		} catch (SQLException e) {
			throw new GetConnectionFailedException("Failed to get a connection: " + e.getMessage(), e);
		}
	}

	/**
	 * Closes a connection that no transaction holds; a held one is released with its transaction.
	 */
	public static void releaseConnection(DataSource ds, Connection connection) throws EMPJDBCException {
		if (connection == null)
			return;
		ConnectionHolder holder = TransactionSynchronizer.getConnectionResource(ds);
		if (holder != null && holder.getConnection() == connection)
			return;
		try {
			connection.close();
		} catch (SQLException e) {
			throw new EMPJDBCException("Failed to close a connection: " + e.getMessage(), e);
		}
	}
}
