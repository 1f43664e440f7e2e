/*
 * Contract for an executable flow: run it against a Context, with or without a default error code,
 * close it, and look up its transaction definitions, services, formats and actions by name.
 */
package com.obmerex.emp.flow;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.format.FormatElement;
import com.obmerex.emp.service.Service;
import com.obmerex.emp.transaction.EMPTransactionDef;

/**
 * <p>
 * EMP流程
 * 
 */
public interface Flow {
	/**
	 * 执行流程
	 * 
	 * @return 流程返回值
	 */
	String execute(Context actx) throws Exception;

    /**
     * 关闭流程
     */
    public void close();
    
	public abstract EMPTransactionDef getTransactionDef(String name);
    
    public abstract String execute(Context actx, String defaultErrorCode) throws Exception;
    
    public abstract Service getService(String name);
    
    public abstract FormatElement getFormat(String name);
    
    public abstract Action getAction(String id);
    
    public abstract String getName();
}
