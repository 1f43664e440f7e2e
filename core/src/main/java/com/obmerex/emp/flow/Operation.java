package com.obmerex.emp.flow;

import com.obmerex.emp.accesscontrol.AccessInfo;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.transaction.EMPTransactionDef;

/**
 * Several members cast flow to EMPFlow, so the flow must be an EMPFlow. setBizId and
 * setMonitorOpened also require the flow to be set first.
 */
public class Operation {
	private KeyedCollection input;
    private KeyedCollection output;
    
	private String bizId;

	private String id;

	private String name;

	private Flow flow;

	private boolean isDefault;

    private EMPFlow commonFlow;

	/**
	 * 公共流程段的引用Id
	 */
	private String refFlowId;

	public Operation() {
	}

	public AccessInfo getAccessInfo() {
		return ((EMPFlow) this.flow).getAccessInfo();
	}

	/**
	 * commonFlow is pushed into the flow on every execute, so a setCommonFlow call made after
	 * setFlow still takes effect.
	 */
	public String execute(Context ctx) throws Exception {
		((EMPFlow) this.flow).setCommonFlow(this.commonFlow);
		String ret = ((EMPFlow) this.flow).execute(ctx);
		return ret;
	}

	/**
	 * 获取操作中的事务定义对象
	 * 
	 * @param command
	 *            功能号命令
	 * @return 始终返回null
	 */
	public EMPTransactionDef getTransactionDef(String command) {
		// Returns null whatever the command.
		return null;
	}

	/**
	 * @param value
	 *            要设置的 id。
	 */
	public void setId(String value) {
		id = value;
	}

	/**
	 * @param value
	 *            要设置的 name。
	 */
	public void setName(String value) {
		name = value;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("\t<operation id=\"");
		buf.append(this.getName());
		buf.append("\" name=\"");
		buf.append(this.name);
		if (isDefault == true) {
			buf.append("\" default=\"true");
		}
		buf.append("\">\n");
        if(this.input != null){
            buf.append(this.input.toString(2));
		    buf.append("\n");
        }
        if(this.output != null){
            buf.append(this.output.toString(2));
        }
		if(this.flow != null)
			buf.append(this.flow.toString());
		buf.append("\t</operation>");
		return buf.toString();
	}

	/**
	 * Returns id, not name. toString writes it as the id attribute.
	 */
	public String getName() {
		return id;
	}

	public Flow getFlow() {
		return flow;
	}

	/**
	 * The flow receives the id held at this moment. A later setId is not forwarded, so set the id
	 * before the flow.
	 */
	public void setFlow(Flow flow) {
		this.flow = flow;
		((EMPFlow) flow).setId(this.id);
	}

	/**
	 * 输入格式
	 * 
	 * @return the input
	 */
	public KeyedCollection getInput() {
		return input;
	}

	/**
	 * @param input
	 *            the input to set
	 */
	public void setInput(KeyedCollection input) {
		this.input = input;
	}

	/**
	 * 输出格式
	 * 
	 * @return the output
	 */
	public KeyedCollection getOutput() {
		return output;
	}

	/**
	 * @param output
	 *            the output to set
	 */
	public void setOutput(KeyedCollection output) {
		this.output = output;
	}

	/**
	 * 判断操作是否为默认操作
	 * 
	 * @return the isDefault
	 */
	public boolean isDefault() {
		return isDefault;
	}

	/**
	 * @param isDefault
	 *            the isDefault to set
	 */
	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	/**
	 * @return the commonFlow
	 */
	public EMPFlow getCommonFlow() {
		return commonFlow;
	}

	/**
	 * @param commonFlow
	 *            the commonFlow to set
	 */
	public void setCommonFlow(EMPFlow commonFlow) {
		this.commonFlow = commonFlow;
	}

	/**
	 * @return the refFlowId
	 */
	public String getRefFlowId() {
		return refFlowId;
	}

	/**
	 * @param commonFlowRefId
	 *            the refFlowId to set
	 */
	public void setRefFlowId(String commonFlowRefId) {
		this.refFlowId = commonFlowRefId;
	}

	/**
	 * 业务编号
	 * 
	 * @return the bizId
	 */
	public String getBizId() {
		return bizId;
	}

	/**
	 * @param bizId
	 *            the bizId to set
	 */
	public void setBizId(String bizId) {
		// Forwarded to the flow, which must already be set.
		this.bizId = bizId;
		((EMPFlow) flow).setBizId(bizId);
	}

	public void setMonitorOpened(boolean open) {
		((EMPFlow) flow).setMonitorOpened(open);
	}
}
