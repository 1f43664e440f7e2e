/*
 * An action that holds its own ActionProcedure and an optional boolean formula. execute runs the
 * inner actions through that procedure and returns the last result. isConditionTrue evaluates
 * caseCondition, reading its variables from the context. addAction and setFlow keep the inner
 * actions on the same flow as this action, and initialize rejects a missing condition.
 */
package com.obmerex.emp.processor;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.DataElement;
import com.obmerex.emp.data.DataField;
import com.obmerex.emp.flow.Action;
import com.obmerex.emp.flow.EMPAction;
import com.obmerex.emp.flow.Flow;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.util.formula.CFormula;
import com.obmerex.util.formula.FormulaValue;
import com.obmerex.util.formula.LexicalAnalyser;
import com.obmerex.util.formula.VariableController;

public class CaseConditionAction extends EMPAction {

    /*
     * Case Action中定义的Action动作链
     */
    private ActionProcedure procedure;

    /**
     * Formula text. When it is null, isConditionTrue returns true, but initialize throws.
     */
    private String caseCondition;

    /**
     * 构造器初始化内置Action序列
     */
    public CaseConditionAction() {
        procedure = new ActionProcedure();
    }

    /**
     * CaseConditionAction必须实现的execute方法，调用内置序列的execute方法，
     * 做过一些异常的处理
     * 
     * @param context
     * @return 序列执行结束后最后一个Action设置的返回值
     * @exception EMPException
     */
    public String execute(Context context) throws EMPException {
        String retValue = null;
        try {
            EMPLog.log(EMPConstance.EMP_FLOW, EMPLog.DEBUG, 0,
                    "Begin to Execute the Case Action procedure " + this.getName() + " ...");
            // The inner procedure returns "0" when no actions were added.
            retValue = procedure.execute(context);
            EMPLog.log(EMPConstance.EMP_FLOW, EMPLog.DEBUG, 0,
                    "Execute the Case Action procedure " + this.getName() + " End.");
            return retValue;
        } catch (EMPException ee) {
            throw ee;
        } catch (Exception e) {
            throw new EMPException(e);
        }
    }
    
    /**
     * caseCondition为null时返回true；否则解析该公式，
     * 结果为false时返回false，为true时返回true，
     * 结果不是布尔类型时抛出异常
     * 
     * @param context
     * @return boolean
     * @exception EMPException
     */
    public boolean isConditionTrue(Context context) throws EMPException {
    	if(caseCondition == null){
			return true;
    	}
	    
    	// A final copy is needed so that the anonymous VariableController can read the context.
    	final Context aContext = context;
    	CFormula conditionFormula = null;
    	try{
			LexicalAnalyser lexical = new LexicalAnalyser();
		    conditionFormula = new CFormula();
		    
            VariableController vaController = new VariableController(){
					// Strips a leading '$', so "$amount" reads the context element "amount".
					// Strings go through sStringValue, other field values through setValue, and
					// non-field elements are passed whole. Lookup errors are only logged, and the
					// FormulaValue is returned as it stands at that point.
					public FormulaValue getVariableValue(String variableName)throws Exception{
						String var = variableName;
						FormulaValue formulaValue = new FormulaValue();
						// 去掉变量名前的'$'标记
						if (var.charAt(0) == '$') {
							var = var.substring(1);
						}
						try{
							DataElement element = aContext.getDataElement(var);
							if(element instanceof DataField){
								Object value = aContext.getDataValue(var);
								if(value instanceof String){
									formulaValue.sStringValue((String)value);
								}else{
									formulaValue.setValue(value);
								}
							}else{
								formulaValue.setValue(element);
							}
						}catch(Exception e){
							EMPLog.log(EMPConstance.EMP_FORMULA, EMPLog.ERROR, 0,
									"Formula Error in Do transition formula for " +
									this.toString(),e);
						}
		                return formulaValue;
		            }
		        };
	        conditionFormula.setVariableController(vaController);
	        lexical.parseTheFormula(caseCondition);
	        conditionFormula.setContent(lexical);
	        // 返回是否正确的判断,true和false之外的情况
	        FormulaValue value = conditionFormula.getValue();
	        // 3为布尔类型
	        if(value.nDataType != FormulaValue.dtBOOL){
				// A non-boolean result, such as a number, raises EMPException instead of being
				// read as false.
				throw new EMPException("Case condition formula return not boolean data type formula:"+caseCondition);
	        }
	        if(!value.bBooleanValue()){
				return false;
		    }
     	}catch(EMPException ee){
 			// EMPException passes through unchanged; parse or evaluation errors are wrapped with
 			// the action's description.
 			throw ee;
     	}catch(Exception e){
     		throw new EMPException("Failed to initialize the formula in execute the case condition Action "+this.toString(),e);
     	}
		return true;
    }

    /**
     * 向内置Action序列中添加Action.同时对Action做了setFlow的处理。
     * 
     * @param action
     */
    public void addAction(Action action) {
        // Takes the flow current at add time; a later setFlow call overwrites it on all inner
        // actions.
        action.setFlow(getFlow());
        procedure.addAction(action);
    }
    public String getCaseCondition() {
        return caseCondition;
    }

    public void setCaseCondition(String value) {
        this.caseCondition = value;
    }
    
    /**
     * 设置内置Action列表对应的Flow对象
     * 
     * @param flow
     */
    public void setFlow(Flow flow) {
        // Stores the flow in the field inherited from EMPAction, then passes it to the inner
        // actions.
        this.flow = flow;
        procedure.setFlow(flow);
    }
    public void initialize() throws Exception{
    	if(caseCondition == null){
    		throw new EMPException(" caseCondition not set for 'case' action!");
    	}
    }
    /**
     * Renders a Case element with its id, its condition when set, and the inner actions' text.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("\t\t<Case");
        buf.append(" id=\"" + getName() + "\"");
        if (caseCondition != null) {
            buf.append(" caseCondition=\"" + caseCondition + "\"");
        }
        buf.append(">\n");
        buf.append(procedure.toString());
        buf.append("</Case>\n");
        return buf.toString();
    }
}
