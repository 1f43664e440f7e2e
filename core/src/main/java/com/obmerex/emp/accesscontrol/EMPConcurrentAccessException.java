/*
 * Like the access-denied exception, it carries only a message and no cause.
 */
package com.obmerex.emp.accesscontrol;

import com.obmerex.emp.core.EMPException;

/**
 * 超过并发上限、访问被拒绝时抛出的异常
 */
public class EMPConcurrentAccessException extends EMPException {

	public EMPConcurrentAccessException(String message) {
		super(message);
	}
}
