package com.obmerex.emp.jdbc;

/**
 * A parameter value does not fit its column or SQL parameter type.
 */
public class InvalidParamException extends EMPJDBCException {

	public InvalidParamException(String message) {
		super(message);
	}
}
