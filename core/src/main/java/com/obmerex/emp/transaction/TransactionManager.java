/*
 * Contract implemented by EMPTransactionManager; of its five methods, only getTransaction and both
 * commit forms declare TransactionException.
 */
package com.obmerex.emp.transaction;

/**
 * 事务管理器
 */
public interface TransactionManager {

	public EMPTransaction getTransaction(EMPTransactionDef trxDef) throws TransactionException;

	public void commit(EMPTransaction transaction) throws TransactionException;

	public void commit() throws TransactionException;

	public void rollback();

	public void setRollBackOnly();
}
