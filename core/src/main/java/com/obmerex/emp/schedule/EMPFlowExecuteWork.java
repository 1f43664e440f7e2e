package com.obmerex.emp.schedule;

import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.flow.EMPFlow;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.transaction.EMPTransactionManager;

/**
 * Execute a EMP flow.
 *
 */
public class EMPFlowExecuteWork implements EMPWork {
	/**
	 * @see com.obmerex.emp.schedule.EMPWork#execute()
	 */
	public void execute() {
		// Each run executes the flow on a clone of the flow's context, commits on success, rolls
		// back on failure and always terminates the clone. Exceptions are logged and not passed
		// on.
		EMPTransactionManager transactionManager = null;
		Context context = null;
		try {
			EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.INFO, 0, "Begin to execute the scheduled flow: "+this.flowId+"...");
			// The flow is looked up on the first run and kept, so factoryName and flowId must name
			// an existing factory and flow by then, and changing them later does not change the
			// flow that runs.
			if (theFlow == null) {
				EMPFlowComponentFactory factory = (EMPFlowComponentFactory)EMPFlowComponentFactory.getComponentFactory(factoryName);
				theFlow = factory.getEMPFlow(flowId);
			}
			context = (Context)theFlow.getContext().clone();
			// The context may have no transaction service; commit and rollback are then skipped.
			transactionManager = (EMPTransactionManager) context.getService(EMPConstance.TRX_SVC_NAME);
			theFlow.execute(context, opId);

			if(transactionManager!=null) {
			  // A failing commit is caught below and leads to a rollback.
			  transactionManager.commit();
			}
			EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.INFO, 0, "Execute the scheduled flow: "+this.flowId+" OK!");
		}
		catch(Exception e) {
			EMPLog.log(EMPConstance.EMP_SCHEDULE, EMPLog.ERROR, 0, "Failed to execute scheduled EMPFlow "+this.flowId, e);
			if(transactionManager!=null) {
				transactionManager.rollback();
			}
		}
		finally {
			// context stays null when the lookup or the cloning failed, so there is nothing to
			// terminate.
			if(context!=null) {
				context.terminate();
			}
		}

	}

	/** Holds value of property opId. */
	private String opId;

	/** Holds value of property flowId. */
	private String flowId;

	/** Holds value of property factoryName. */
	private String factoryName;

	/** Holds value of property theFlow. */
	private EMPFlow theFlow;


	/** Creates a new instance of EMPFlowExecuteWork */
	public EMPFlowExecuteWork() {}


	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer("<EMPFlowExecWork factoryName=\"");
		buf.append(this.factoryName);
		buf.append("\" flowId=\"");
		buf.append(this.flowId);
		buf.append("\" opId=\"");
		buf.append(this.opId);
		buf.append("\"/>");
		return buf.toString();
	}

	/** Getter for property opId.
	 * @return Value of property opId.
	 */
	public String getOpId() {
		return this.opId;
	}

	/** Setter for property opId.
	 * @param opId New value of property opId.
	 */
	public void setOpId(String opId) {
		this.opId = opId;
	}

	/** Getter for property flowId.
	 * @return Value of property flowId.
	 */
	public String getFlowId() {
		return this.flowId;
	}

	/** Setter for property flowId.
	 * @param flowId New value of property flowId.
	 */
	public void setFlowId(String flowId) {
		this.flowId = flowId;
	}

	/** Getter for property factoryName.
	 * @return Value of property factoryName.
	 */
	public String getFactoryName() {
		return this.factoryName;
	}

	/** Setter for property factoryName.
	 * @param factoryName New value of property factoryName.
	 */
	public void setFactoryName(String factoryName) {
		this.factoryName = factoryName;
	}

}
