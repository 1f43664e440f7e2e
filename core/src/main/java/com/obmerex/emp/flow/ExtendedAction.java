/*
 * Runs an ordered list of steps on behalf of a placeholder step. The placeholder's two-argument
 * execute asks its parent flow for the action under its extendId and runs that target's steps
 * through executeTheExtendedAction. Steps are kept twice: in a list for sequential advance and in
 * a name map for jumps. Each step may run inside a transaction from the context's transaction
 * service, and getDestAction turns its result or exception into the next step's name.
 */
package com.obmerex.emp.flow;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.transaction.EMPTransaction;
import com.obmerex.emp.transaction.EMPTransactionDef;
import com.obmerex.emp.transaction.EMPTransactionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * 扩展Action，委托所在流程中标识为extendId的扩展Action执行其步骤
 *
 */
public class ExtendedAction extends EMPAction {
	protected List actions;

	/**
	 * Maps step names to steps for jump targets; setActionMap replaces it without touching
	 * actions, so jumps and sequential advance can then see different steps.
	 */
	protected Map actionMap;
    
    /**
     * 默认返回值
     */
    private String defaultRetValue = null;
    
    /**
     * 扩展流程标识
     */
    private String extendId;
	/**
	 * 实例化Action流程
	 */
	public ExtendedAction() {
		this.actions = new ArrayList();
		this.actionMap = new HashMap();
	}
    
    public void setExtendId(String id){
        this.extendId = id;
    }
    
    public String getExtendId(){
        return this.extendId;
    }
    
	/**
	 * 执行Action
	 * 
	 * @param ctx
	 *            Action执行上下文
	 * @return 流程返回值
	 */
	public String execute(Context ctx) throws EMPException{
		//Do nothing.
		return defaultRetValue;
	}
    
    /**
     * 代理执行扩展Action
     * @param ctx 上下文
     * @param parentFlow 所在流程
     * @return 扩展Action的返回值，未找到扩展Action时为默认返回值
     * @throws Exception
     */
    public String execute(Context ctx, EMPFlow parentFlow) throws Exception{
        //Extended Action 执行所在流程中扩展Action的各个步骤
        ExtendedAction op = (ExtendedAction)parentFlow.getAction(getExtendId());
        // A missing target is not an error and yields this placeholder's default; a target that is
        // not an ExtendedAction fails at the cast above with ClassCastException.
        if(op == null){
            return defaultRetValue;
        }else{
            EMPLog.log(EMPConstance.EMP_FLOW, EMPLog.DEBUG, 0, "Execute the Extended Action [" + getName() + "]...", null);
            // Passes this placeholder's default, which the target returns only when it has no
            // steps.
            String res = op.executeTheExtendedAction(ctx, defaultRetValue);
            EMPLog.log(EMPConstance.EMP_FLOW, EMPLog.DEBUG, 0, "Execute the Extended Action [" + getName() + "] return: " + res, null);
            return res;
        }
    }
    
    
    protected String executeTheExtendedAction(Context ctx, String defaultRetValue) throws Exception {
		if (this.actions.size() == 0) {
			return defaultRetValue;
		}
        
		Action action = (Action) this.actions.get(0);
		EMPTransaction transaction = null;
        // Without this service every transaction definition is ignored, and steps run with no
        // commit or rollback.
        EMPTransactionManager trxMgr = (EMPTransactionManager)ctx.getService(EMPConstance.TRX_SVC_NAME);
        
        String ret = null;
        // This start value is never returned: every break below follows a step that finished
        // normally, so the result is always that last step's own return value.
        ret = this.defaultRetValue;
        int activeActionIndex = 0;
		do {
            EMPLog.log(EMPConstance.EMP_FLOW, EMPLog.DEBUG, 0, "Execute the step [" + action.getName() + "]...", null);  
			EMPTransactionDef trs = action.getTransactionDef();

			if (trs != null && trxMgr != null) {
                transaction = trxMgr.getTransaction(trs);
            }
			try {
				ret = action.execute(ctx);
			} catch (Exception ex) {
				// Requirement value 1 rolls back at once; any other value only marks the
				// transaction rollback-only.
				if (trs != null && trxMgr != null && trs.getTrsactionReq() == 1) {
					trxMgr.rollback();
				} else if (trs != null && trxMgr != null){
					trxMgr.setRollBackOnly();
				}
                // The exception picks the route; with no route it is rethrown unchanged to the
                // caller.
                String nextAction = action.getDestAction(ctx, ex);
                if(nextAction == null){
                    throw ex;
                }
                action = (Action)this.actionMap.get(nextAction);
                if(action == null){
                    EMPLog.log(EMPConstance.EMP_FLOW, EMPLog.ERROR, 0, "Dest action ["+nextAction+"] not defined in flow ["+getName()+"]!", null);
                    throw new EMPFlowException("Dest action "+nextAction+"not defined in flow ["+getName()+"]");
                }
                // Brings the list position in line with the jumped-to step, so a later sequential
                // advance continues after it.
                activeActionIndex = this.actions.indexOf(action);
				continue;
			}
			if (trs != null && trxMgr != null && trs.getTrsactionReq() == 1) {
				
                trxMgr.commit(transaction);
                
			}
            
            EMPLog.log(EMPConstance.EMP_FLOW, EMPLog.DEBUG, 0, "The step ["+action.getName()+"] return value: "+ret, null);
            
			// Null and next (any case) advance to the following list entry and end the loop after
			// the last one; end stops at once; anything else is a step name. For example, with
			// steps A, B, C, if B routes to end, C never runs.
			String nextAction = action.getDestAction(ctx, ret);
            if(nextAction == null){
                activeActionIndex++;
                if(activeActionIndex<this.actions.size()){
                    action = (Action)this.actions.get(activeActionIndex);
                    continue;
                }else
                    break;
            }else if("next".equalsIgnoreCase(nextAction)){
                activeActionIndex++;
                if(activeActionIndex<this.actions.size()){
                    action = (Action)this.actions.get(activeActionIndex);
                    continue;
                }else
                    break;
            }else if("end".equalsIgnoreCase(nextAction)){
                break;
            }
            // An unknown name aborts the whole run with EMPFlowException rather than ending it.
            action = (Action)this.actionMap.get(nextAction);
            if(action == null){
                EMPLog.log(EMPConstance.EMP_FLOW, EMPLog.ERROR, 0, "Dest action ["+nextAction+"] not defined in flow ["+getName()+"]!", null);
                throw new EMPFlowException("Dest action "+nextAction+"not defined in flow ["+getName()+"]");
            }
            activeActionIndex = this.actions.indexOf(action);
        } while (true);
		
        return ret;
	}
	

	/**
	 * 添加Action
	 * 
	 * @param action
	 *            子Action
	 */
	public void addAction(Action action) {
		this.actions.add(action);
		// A repeated name stays twice in the list, but only the later step remains in the map.
		this.actionMap.put(action.getName(), action);
	}

	/**
	 * 返回字符串描述
	 */
	public String toString() {
		return toString(0);
	}
    
    /**
     * Indents the tags by tabCount tabs and each step by one more, so tabCount 1 gives one tab
     * before flow and its closing tag and two before each step. A step that is not an EMPAction
     * fails the cast with ClassCastException.
     */
    public String toString(int tabCount) {
        StringBuffer buf = new StringBuffer();
        for(int i = 0; i < tabCount; i++){
            buf.append("\t");
        }
        buf.append("<flow>\n");
        for (int i = 0; i < this.actions.size(); i++) {
            EMPAction act = (EMPAction)this.actions.get(i);
            for(int k = 0; k < tabCount + 1; k++){
                buf.append("\t");
            }
            buf.append(act.toString());
            buf.append("\n");
        }
        for(int i = 0; i < tabCount; i++){
            buf.append("\t");
        }
        buf.append("</flow>");
        return buf.toString();
    }

	/**
	 * @return the actionMap
	 */
	public Map getActionMap() {
		return actionMap;
	}

	/**
	 * @param actionMap the actionMap to set
	 */
	public void setActionMap(Map actionMap) {
		this.actionMap = actionMap;
	}

	/**
	 * @return the defaultRetValue
	 */
	public String getDefaultRetValue() {
		return defaultRetValue;
	}

	/**
	 * @param defaultRetValue the defaultRetValue to set
	 */
	public void setDefaultRetValue(String defaultRetValue) {
		this.defaultRetValue = defaultRetValue;
	}
}
