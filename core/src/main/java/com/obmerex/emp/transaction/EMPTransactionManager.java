/*
 * Drives the thread-bound transaction life cycle over subclass hooks: getTransaction reuses the
 * current transaction or creates, begins and adds one, and commit or rollback finish it through
 * doCommit or doRollback before end removes it and restores resources it suspended.
 */
package com.obmerex.emp.transaction;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.service.EMPService;

/**
 * 事务管理服务(在上下文中的服务名为transactionManager)。
 * 当前线程的事务保存在TransactionSynchronizer中，最后加入的为当前事务；
 * 子类实现具体的事务获取、开始、提交、回滚。
 */
public abstract class EMPTransactionManager extends EMPService implements TransactionManager {

	public abstract EMPTransaction doGetTransaction(EMPTransactionDef trxDef) throws TransactionException;

	protected abstract void doBegin(EMPTransaction transaction) throws TransactionException;

	public abstract void doCommit(EMPTransaction transaction) throws TransactionException;

	public abstract void doRollback(EMPTransaction transaction) throws TransactionException;

	public abstract void doSetRollBackOnly(EMPTransaction transaction) throws TransactionException;

	/**
	 * TRX_REQUIRED: 线程中已有事务时返回当前事务，否则新建并开始一个事务。
	 * TRX_REQUIRE_NEW: 总是新建事务；已有事务时先挂起其连接资源，新事务结束时恢复。
	 */
	public EMPTransaction getTransaction(EMPTransactionDef trxDef) throws TransactionException {
		EMPTransaction current = TransactionSynchronizer.getTransaction();
		// A reused transaction is returned without doBegin or a second addTransaction, so the
		// thread's list does not grow.
		if (current != null && trxDef.getTrsactionReq() != EMPTransactionDef.TRX_REQUIRE_NEW) {
			return current;
		}

		EMPTransaction transaction = doGetTransaction(trxDef);
		if (current != null) {
			// The outer resources move onto the new transaction, and the thread's are set to null
			// before doBegin runs.
			transaction.setSuspendedResources(TransactionSynchronizer.getConnectionResources());
			TransactionSynchronizer.setConnectionResources(null);
		}
		try {
			doBegin(transaction);
		} catch (TransactionException e) {
			// A failed begin never added the transaction, so only resume runs, returning the outer
			// resources before the exception propagates.
			resume(transaction);
			throw e;
		}
		TransactionSynchronizer.addTransaction(transaction);
		EMPLog.log(EMPConstance.EMP_TRANSACTION, EMPLog.DEBUG, 0, "Begin transaction " + transaction
				+ " type " + trxDef.getTrsactionReq());
		return transaction;
	}

	/**
	 * 提交指定事务；事务已标记为仅回滚时改为回滚。结束后释放其连接并恢复被挂起的事务。
	 */
	public void commit(EMPTransaction transaction) throws TransactionException {
		if (transaction == null)
			return;
		try {
			// Rollback-only means doRollback instead, and a failure there propagates, unlike in
			// rollback().
			if (transaction.isRollbackOnly()) {
				EMPLog.log(EMPConstance.EMP_TRANSACTION, EMPLog.DEBUG, 0, "Transaction " + transaction
						+ " is rollback only, roll back it");
				doRollback(transaction);
			} else {
				try {
					doCommit(transaction);
				} catch (TransactionException e) {
					// The commit exception is the one rethrown; a failure of this follow-up
					// rollback is only logged.
					try {
						doRollback(transaction);
					} catch (Exception ee) {
						EMPLog.log(EMPConstance.EMP_TRANSACTION, EMPLog.ERROR, 0,
								"Rollback after failed commit failed!", ee);
					}
					throw e;
				}
			}
		} finally {
			end(transaction);
		}
	}

	/**
	 * 提交当前事务
	 */
	public void commit() throws TransactionException {
		commit(TransactionSynchronizer.getTransaction());
	}

	/**
	 * 回滚当前事务；失败时只记录日志
	 */
	public void rollback() {
		EMPTransaction transaction = TransactionSynchronizer.getTransaction();
		if (transaction == null)
			return;
		try {
			doRollback(transaction);
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_TRANSACTION, EMPLog.ERROR, 0, "Rollback transaction "
					+ transaction + " failed!", e);
		} finally {
			end(transaction);
		}
	}

	/**
	 * 把当前事务标记为仅回滚，提交时将被回滚；失败时只记录日志
	 */
	public void setRollBackOnly() {
		EMPTransaction transaction = TransactionSynchronizer.getTransaction();
		if (transaction == null)
			return;
		try {
			// Only the subclass hook runs here, not EMPTransaction.setRollbackOnly, so commit sees
			// the flag only if doSetRollBackOnly sets it.
			doSetRollBackOnly(transaction);
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_TRANSACTION, EMPLog.ERROR, 0, "Set transaction " + transaction
					+ " rollback only failed!", e);
		}
	}

	private void end(EMPTransaction transaction) {
		// Removal comes first, so the outer transaction is current again by the time its suspended
		// resources return.
		TransactionSynchronizer.removeTransaction(transaction);
		resume(transaction);
	}

	private void resume(EMPTransaction transaction) {
		if (transaction.isSuspending()) {
			TransactionSynchronizer.setConnectionResources(transaction.getSuspendedResources());
		}
	}
}
