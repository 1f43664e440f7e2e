/*
 * Checked exception for failures while a flow runs, carrying only a message.
 */
package com.obmerex.emp.flow;

import com.obmerex.emp.core.EMPException;

/**
 * 流程执行异常，如跳转的目标Action在流程中未定义
 */
public class EMPFlowException extends EMPException {

	public EMPFlowException(String message) {
		super(message);
	}
}
