/*
 * A base for data source services: an EMPService that is also a javax.sql.DataSource. It keeps the
 * log writer and the login timeout in plain fields and answers the wrapper methods against itself,
 * while subclasses supply the connections.
 */
package com.obmerex.emp.jdbc;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

import com.obmerex.emp.service.EMPService;

/**
 * The base of the data source services: a service that is a javax.sql.DataSource.
 */
public abstract class EMPDataSource extends EMPService implements DataSource {

	private PrintWriter logWriter;

	/**
	 * The value is only stored and returned, and it is 0 until set.
	 */
	private int loginTimeout;

	public PrintWriter getLogWriter() throws SQLException {
		return logWriter;
	}

	public void setLogWriter(PrintWriter out) throws SQLException {
		this.logWriter = out;
	}

	public int getLoginTimeout() throws SQLException {
		return loginTimeout;
	}

	public void setLoginTimeout(int seconds) throws SQLException {
		this.loginTimeout = seconds;
	}

	/**
	 * Always throws, the JDBC way of saying no parent logger is offered.
	 */
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Unwraps only to a type this object itself implements, such as DataSource or its own
		// subclass; any other type throws.
		if (iface.isInstance(this))
			return iface.cast(this);
		throw new SQLException("Not a wrapper for " + iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}
}
