/*
 * Runs another flow as one step of the current flow, passing the caller's own context so both
 * flows read and write the same data.
 */
package com.obmerex.emp.flow;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;

/**
 * <p>
 * Title: call the common flow 
 * <p>

 */
public class EMPCommonFlowCaller extends EMPAction{

	private String flowId;

	/**
	 * Must be set through setCommonFlow before execute runs; while it is null, execute throws an
	 * EMPException.
	 */
	private Flow commonFlow;

	/**
	 * execute this action,call the common flow
	 * @see com.obmerex.emp.flow.EMPAction#execute(com.obmerex.emp.core.Context)
	 */
	public String execute(Context context) throws EMPException{
		if(commonFlow==null)
			throw new EMPException("Flow not defined for EMPCommonFlowCaller ["+
						           this.toString()+"]...");

		// An EMPException from the called flow is rethrown unchanged, so it is not wrapped twice;
		// any other exception is wrapped in an EMPException that keeps it as the cause.
		try{
			//公共流程使用同一个context
			return commonFlow.execute(context);
		}catch (EMPException ee){
			//如果是EMP异常,不要再包一包
			throw ee;
		}catch (Exception e){
			throw new EMPException("Failed to execute Common flow ["+
							       this.toString()+"]...", e);
		}
	}

	public String getFlowId(){
		return flowId;
	}

	public void setFlowId(String flowId){
		this.flowId=flowId;
	}
	
	public Flow getCommonFlow() {
		return commonFlow;
	}

	public void setCommonFlow(Flow aflow) {
		commonFlow=aflow;
	}

}
