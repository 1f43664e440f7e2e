/*
 * Signals that a data type failed to convert or validate a value, carrying either a message or a
 * cause.
 */
package com.obmerex.emp.datatype;

import com.obmerex.emp.core.EMPException;

/**
 * 数据类型转换或校验失败异常
 */
public class InvalidDataException extends EMPException {

	public InvalidDataException(String message) {
		super(message);
	}

	public InvalidDataException(Throwable cause) {
		super(cause);
	}
}
