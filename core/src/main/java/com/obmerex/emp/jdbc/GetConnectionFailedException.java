package com.obmerex.emp.jdbc;

/**
 * No connection could be had from a data source.
 */
public class GetConnectionFailedException extends EMPJDBCException {

	public GetConnectionFailedException(String message) {
		super(message);
	}

	public GetConnectionFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
