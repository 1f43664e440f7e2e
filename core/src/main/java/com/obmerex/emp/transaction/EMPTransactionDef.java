/*
 * Carries the propagation type that EMPTransactionManager.getTransaction reads; any value other
 * than TRX_REQUIRE_NEW behaves there like TRX_REQUIRED.
 */
package com.obmerex.emp.transaction;

/**
 * 事务定义：Action执行时需要的事务类型
 */
public class EMPTransactionDef {

	/** 已有事务时加入该事务，没有时新建 */
	public static final int TRX_REQUIRED = 0;

	/** 挂起已有事务，新建事务并在Action结束时立即提交或回滚，然后恢复原事务 */
	public static final int TRX_REQUIRE_NEW = 1;

	private int trsactionReq = TRX_REQUIRED;

	public EMPTransactionDef(int trxType) {
		this.trsactionReq = trxType;
	}

	public int getTrsactionReq() {
		return trsactionReq;
	}
}
