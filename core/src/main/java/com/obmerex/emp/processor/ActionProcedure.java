/*
 * Runs an ordered list of actions as a small state machine: execute starts at the first added
 * action and, after each one, asks it for a destination, which may be an action name, "next",
 * "end" or null. actionMap resolves named destinations, and actions gives the order used for
 * fall-through, so addAction fills both. setFlow passes the flow to every action added so far.
 * Each result is also written to the context field "retValue" through setRetValue. Around each
 * action, a transaction from the context's transaction service is committed on success when
 * required, and rolled back or marked rollback-only on failure.
 */
package com.obmerex.emp.processor;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.DataField;
import com.obmerex.emp.flow.Action;
import com.obmerex.emp.flow.EMPAction;
import com.obmerex.emp.flow.EMPFlowException;
import com.obmerex.emp.flow.Flow;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.transaction.EMPTransaction;
import com.obmerex.emp.transaction.EMPTransactionDef;
import com.obmerex.emp.transaction.EMPTransactionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  用来定义Action序列的实体类定义；内部包含的Action序列可以被
 *   BasicProcessor或CaseConditionAction或ForEachAction进行调度
 *
 */

public class ActionProcedure {
    
    private List actions; // list of action element
    
    /**
     * Used in execute only to name the flow in errors about unknown destinations.
     */
    private Flow flow;
    /**
     * Maps each action's name to the action. A duplicate name overwrites the entry, so jumps go to
     * the last action added under that name, while the list keeps both.
     */
    private Map actionMap;
    

    /**
     * 构造器初始化各个内部成员
     */
    public ActionProcedure() {
        actions = new ArrayList();
        actionMap = new HashMap();
    }
    
    /**
     * 序列化执行Action的入口方法，每个Action执行前检查是否有事务定义，
     * 如有则调用EMPTransactionManager获得相应的事务，然后执
     * 行该Action
     *  
     * @param context  上下文
     * @return 执行Action动作链结束后，最后一个Action设置的返回值
     * @exception EMPException
     */
    public String execute(Context context) throws EMPException {
        String retValue;
        // The service may be absent; every transaction step below is then skipped.
        EMPTransactionManager transactionManager = (EMPTransactionManager) context
                .getService(EMPConstance.TRX_SVC_NAME);
        EMPLog.log(EMPConstance.EMP_FLOW, EMPLog.DEBUG, 0,
                       "Begin to Execute Action procedure ...");

        // An empty procedure returns "0" without running anything or setting retValue.
        if (actions.size() == 0) {
            return "0"; // do nothing
        }
        /**
         * 获得第一个Action对象，进行动作链的执行，遇到正确返回值时加1，
         * 遇到错误返回值时按照Action对象中的错误设置方法查找相应的Action
         * 对象后执行直至执行完成。
         */
        try {
            Action action = (Action) actions.get(0);
            EMPTransaction transaction = null;
            retValue = null;
            // Tracks the position in actions so that fall-through after a jump continues from the
            // target; for example, after a jump to index 3, the next "next" runs index 4.
            int curIdx = 0;
            while (true) {
                EMPLog.log(EMPConstance.EMP_FLOW, EMPLog.DEBUG, 0,
                               "Execute the action ["
                               + action.getFullName() + "]...", null);
                EMPTransactionDef transactionDef = action
                        .getTransactionDef();
                // 获取Action对象中的事务对象定义
                if (transactionDef != null && transactionManager!=null) {
                    // 如果相应的事务对象存在，则获得相应的数据库事务对象
                    transaction = transactionManager
                            .getTransaction(transactionDef);
                }
                try {
                    retValue = action.execute(context);
                    // The result goes into the context before routing, so later actions and
                    // condition formulas can read the previous step's result.
                    setRetValue(context,retValue);
                } catch (Exception e) {
                    EMPLog.log(EMPConstance.EMP_FLOW, EMPLog.DEBUG, 0,
                            "Execute the action ["
                            + action.getFullName() + "] end dure to Exception : "
                            + e, e);
                    // A definition whose getTrsactionReq is 1 is rolled back at once; any other
                    // definition only marks the transaction rollback-only.
                    if (transactionDef != null && transactionManager != null
                            && transactionDef.getTrsactionReq() == 1) {
                        transactionManager.rollback();
                    } else if (transactionDef != null && transactionManager != null) {
                        transactionManager.setRollBackOnly();
                    }
                    // The failing action chooses where to go from the exception. Null rethrows it,
                    // and a name jumps to that action and drops the exception; on this path "next"
                    // and "end" have no special meaning and are looked up as action names.
                    String dst = action.getDestAction(context, e);
                    if (dst == null) {
                        throw e;
                    }
                    action = (Action) actionMap.get(dst);
                    if (action == null) {
                        EMPLog.log(EMPConstance.EMP_FLOW, EMPLog.ERROR, 0,
                                "Dest action [" + dst
                                + "] not defined in flow ["
                                + flow.getName() + "]!");
                        throw new EMPFlowException("Dest action " + dst
                                + " not defined in flow [" + flow.getName()
                                + "]!");
                    }
                    curIdx = actions.indexOf(action);
                    continue;
                }

                if (transactionDef != null && transactionManager != null
                        && transactionDef.getTrsactionReq() == 1) {
                    // Only definitions whose getTrsactionReq is 1 commit here; for other
                    // definitions, no commit is issued in this loop.
                    transactionManager.commit(transaction);
                }
                EMPLog.log(EMPConstance.EMP_FLOW, EMPLog.DEBUG, 0,
                               "The step [" + action.getFullName()
                               + "] returns value: "
                               + retValue, null);
                // Both null and "next" advance to the following action; stepping past the last
                // action ends the loop, so with three actions, "next" from the third returns that
                // action's retValue.
                String dst = action.getDestAction(context, retValue);
                if (dst == null) {
                    curIdx++;
                    if (curIdx < actions.size()) {
                        action = (Action) actions.get(curIdx);
                    } else {
                        break;
                    }
                } else if ("next".equalsIgnoreCase(dst)){
                	curIdx++;
                    if (curIdx < actions.size()) {
                        action = (Action) actions.get(curIdx);
                    } else {
                        break;
                    }
                } else if ("end".equalsIgnoreCase(dst)) {
                    // "end" stops at once, even if actions remain after this one.
                    break;
                } else {
                    action = (Action) actionMap.get(dst);
                    if (action == null) {
                        EMPLog.log(EMPConstance.EMP_FLOW, EMPLog.ERROR, 0,
                                "Dest action [" + dst
                                + "] not defined in flow [" + flow.getName()
                                + "]!");
                        throw new EMPFlowException("Dest action " + dst
                                + " not defined in flow [" + flow.getName()
                                + "]!");
                    }
                    // A jump can go backwards, so two actions can form a loop; this method puts no
                    // limit on repeats.
                    curIdx = actions.indexOf(action);
                }
            }
            EMPLog.log(EMPConstance.EMP_FLOW, EMPLog.DEBUG, 0,
                    "Action procedure, retValue="
                    + retValue);
            return retValue;
        } catch (EMPException ee) {
            throw ee;
        } catch (Exception e) {
            throw new EMPException(e);
        }

    }

    /**
     * 设置内部Action序列对应的Flow对象
     *  
     * @param flow
     */
    public void setFlow(Flow flow) {
        this.flow = flow;
        // Only actions already added receive the flow; actions added later do not get it from this
        // call.
        for (int i = 0; i < actions.size(); i++) {
            EMPAction action = (EMPAction) actions.get(i);
            action.setFlow(flow);
        }
    }

    /**
     * 向procedure中添加Action
     *  
     * @param action
     */
    public void addAction(Action action) {
        actions.add(action);
        actionMap.put(action.getName(), action);
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < actions.size(); i++) {
            EMPAction action = (EMPAction) actions.get(i);
            buf.append("\t\t");
            buf.append(action.toString());
            buf.append("\n");
        }
        return buf.toString();
    }
    
    /**
     * Updates the existing "retValue" field when the lookup finds one; otherwise it adds a new
     * field. Errors from both steps are ignored, so a failure to record the value never stops the
     * procedure.
     */
    public void setRetValue(Context context,String retValue){
        DataField field = null;
        try{
            field = (DataField)context.getDataElement("retValue");
        }
        catch(EMPException e){
            ;//just absorb it
        }
        try{
        if(field != null){
            context.setDataValue("retValue",retValue);
        }
        else{
            context.addDataField("retValue",retValue);
        }}
        catch(EMPException e){
            ;//just absorb it
        }
    }
}
