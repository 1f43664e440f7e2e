/*
 * Wraps a UserTransaction so a manager can drive it through getUserTransaction, while
 * rollback-only and suspension state come from EMPTransaction.
 */
package com.obmerex.emp.transaction;

import javax.transaction.UserTransaction;

/**
 * JTA事务，持有执行begin/commit/rollback的UserTransaction
 */
public class EMPJTATransaction extends EMPTransaction {

	private UserTransaction userTransaction;

	public EMPJTATransaction(UserTransaction userTransaction) {
		this.userTransaction = userTransaction;
	}

	public UserTransaction getUserTransaction() {
		return userTransaction;
	}
}
