/*
 * Checked exception for packing or unpacking failures, optionally chaining the underlying cause.
 */
package com.obmerex.emp.format;

import com.obmerex.emp.core.EMPException;

/**
 * 格式化(打包)或反格式化(解包)失败
 */
public class EMPFormatException extends EMPException {

	public EMPFormatException(String message) {
		super(message);
	}

	public EMPFormatException(String message, Throwable cause) {
		super(message, cause);
	}
}
