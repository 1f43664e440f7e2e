package com.obmerex.emp.jdbc;

import com.obmerex.emp.core.EMPException;

/**
 * A failure of a JDBC service, action or connection.
 */
public class EMPJDBCException extends EMPException {

	public EMPJDBCException(String message) {
		super(message);
	}

	public EMPJDBCException(Throwable cause) {
		super(cause);
	}

	public EMPJDBCException(String message, Throwable cause) {
		super(message, cause);
	}
}
