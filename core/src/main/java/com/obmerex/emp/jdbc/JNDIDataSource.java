/*
 * Finds its DataSource in JNDI under jndiName when first needed, caches it, and passes both
 * getConnection calls to it.
 */
package com.obmerex.emp.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * A data source looked up in JNDI by its name.
 */
public class JNDIDataSource extends EMPDataSource {

	private String jndiName;

	private DataSource dataSource;

	/**
	 * Once a lookup has succeeded, a new name has no effect, because the cached source is reused.
	 */
	public void setJndiName(String jndiName) {
		this.jndiName = jndiName;
	}

	/**
	 * Synchronized so that concurrent first calls do a single lookup. A failed lookup leaves the
	 * field null, so the next call tries again.
	 */
	private synchronized DataSource getDataSource() throws SQLException {
		if (dataSource == null) {
			try {
				dataSource = (DataSource) new InitialContext().lookup(jndiName);
			} catch (NamingException e) {
				throw new SQLException("JNDI lookup of [" + jndiName + "] failed: " + e.getMessage(), e);
			}
		}
		return dataSource;
	}

	public Connection getConnection() throws SQLException {
		return getDataSource().getConnection();
	}

	public Connection getConnection(String userName, String password) throws SQLException {
		return getDataSource().getConnection(userName, password);
	}
}
