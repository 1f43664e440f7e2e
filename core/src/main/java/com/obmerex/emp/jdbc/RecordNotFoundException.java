package com.obmerex.emp.jdbc;

/**
 * No record matched the query.
 */
public class RecordNotFoundException extends EMPJDBCException {

	public RecordNotFoundException(String message) {
		super(message);
	}
}
