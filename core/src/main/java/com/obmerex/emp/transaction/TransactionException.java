/*
 * Raised by the transaction hooks; message and cause pass unchanged to EMPException.
 */
package com.obmerex.emp.transaction;

import com.obmerex.emp.core.EMPException;

/**
 * 事务的获取、提交或回滚失败
 */
public class TransactionException extends EMPException {

	public TransactionException(String message, Throwable cause) {
		super(message, cause);
	}
}
