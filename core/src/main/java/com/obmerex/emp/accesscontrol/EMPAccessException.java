/*
 * Carries only a message through EMPException and wraps no cause.
 */
package com.obmerex.emp.accesscontrol;

import com.obmerex.emp.core.EMPException;

/**
 * 访问被拒绝时抛出的异常，如流程已被停止访问
 */
public class EMPAccessException extends EMPException {

	public EMPAccessException(String message) {
		super(message);
	}
}
