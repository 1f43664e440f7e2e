/*
 * Holds the rollback-only flag and, for a transaction created over an existing one, the outer
 * connection resources that EMPTransactionManager puts back when it ends.
 */
package com.obmerex.emp.transaction;

import java.util.Map;

/**
 * 事务对象。新建事务(TRX_REQUIRE_NEW)时保存被挂起的外层事务的连接资源，结束时恢复。
 */
public class EMPTransaction {

	private boolean rollbackOnly = false;

	private boolean suspending = false;

	private Map suspendedResources;

	public boolean isRollbackOnly() {
		return rollbackOnly;
	}

	public void setRollbackOnly(boolean rollbackOnly) {
		this.rollbackOnly = rollbackOnly;
	}

	/**
	 * 是否挂起了外层事务
	 */
	public boolean isSuspending() {
		return suspending;
	}

	public Map getSuspendedResources() {
		return suspendedResources;
	}

	/**
	 * 记录被挂起的外层事务的连接资源(可为null)
	 */
	public void setSuspendedResources(Map resources) {
		this.suspendedResources = resources;
		// suspending turns true even for a null map, so resume still passes that null back to
		// TransactionSynchronizer.
		this.suspending = true;
	}
}
