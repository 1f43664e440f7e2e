/*
 * An EMPTransaction subtype that adds no state or behaviour of its own.
 */
package com.obmerex.emp.transaction;

/**
 * 数据源(JDBC连接)事务，连接由TransactionSynchronizer按线程绑定
 */
public class EMPJDBCTransaction extends EMPTransaction {

	public EMPJDBCTransaction() {
	}
}
