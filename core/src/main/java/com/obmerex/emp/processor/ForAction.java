/*
 * Runs a list of actions repeatedly, like a for loop whose counter lives in the flow context. Each
 * execute parses three formula strings. The counter formula is evaluated once and stored under
 * "_forCt_" plus this action's name. The condition is evaluated before every pass, and the
 * updator's result replaces the counter after each pass. Formulas read the counter as counterValue
 * and other variables from the context. The counter entry is removed when the loop ends, whether
 * it ends normally or by an exception.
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

/**
 * ForAction. Supported Action
 * 
 * 
 */
public class ForAction extends EMPAction {
    /**
     * Loop body; actions arrive through addAction.
     */
    private ActionProcedure procedure = new ActionProcedure();

    /**
     * Formula for the starting counter value.
     */
    private String cycleCounter;

    /**
     * Formula that must evaluate to a boolean; false ends the loop.
     */
    private String cycleCondition;

    /**
     * Formula for the next counter value, evaluated after each pass.
     */
    private String cycleUpdator;

    /* execute the procedure while the cycle condition is true
     * @see com.obmerex.emp.flow.EMPAction#execute(com.obmerex.emp.core.Context)
     */
    public String execute(Context context) throws EMPException {

        EMPLog.log(EMPConstance.EMP_FLOW, EMPLog.DEBUG, 0, "Begin to Execute the For Action procedure " + getName()
                + " ...");
        String retValue = null;
        final Context aContext = context;
        // Actions in the body can reach the counter under this name; because it includes the
        // action name, nested For actions with distinct names keep separate counters.
        final String ctName = "_forCt_" + getName();

        CFormula cycleCounterFormula = null;
        CFormula cycleConditionFormula = null;
        CFormula cycleUpdatorFormula = null;

        try {

            // A leading '$' is stripped. "counterValue" returns the current loop counter, and
            // other names are read from the context. A failed lookup is logged and yields a value
            // of data type dtERROR with no value set.
            VariableController vaController = new VariableController() {

                public FormulaValue getVariableValue(String variableName) throws Exception {
                    String var = variableName;
                    if (var.charAt(0) == '$') {
                        var = var.substring(1);
                    }

                    FormulaValue formulaValue = new FormulaValue();
                    formulaValue.nDataType = FormulaValue.dtERROR;
                    if (var.equals("counterValue")) {
                        return (FormulaValue) aContext.getDataValue(ctName);
                    }

                    try {
                        DataElement element = aContext.getDataElement(var);
                        if (element instanceof DataField) {
                            Object value = aContext.getDataValue(var);
                            if (value instanceof String) {
                                formulaValue.sStringValue((String) value);
                            } else {
                                formulaValue.setValue(value);
                            }
                        } else {
                            formulaValue.setValue(element);
                        }
                    } catch (Exception e) {
                        EMPLog.log(EMPConstance.EMP_FORMULA, EMPLog.ERROR, 0,
                                "Formula Error in Do transition formula for " + toString(), e);
                    }
                    return formulaValue;
                }
            };

            LexicalAnalyser lexical = new LexicalAnalyser();
            cycleCounterFormula = new CFormula();
            cycleCounterFormula.setVariableController(vaController);
            lexical.parseTheFormula(cycleCounter);
            cycleCounterFormula.setContent(lexical);

            cycleConditionFormula = new CFormula();
            cycleConditionFormula.setVariableController(vaController);
            lexical.parseTheFormula(cycleCondition);
            cycleConditionFormula.setContent(lexical);

            cycleUpdatorFormula = new CFormula();
            cycleUpdatorFormula.setVariableController(vaController);
            lexical.parseTheFormula(cycleUpdator);
            cycleUpdatorFormula.setContent(lexical);

        } catch (Exception e) {
            // A parse or setup failure is reported before the counter is added to the context, so
            // nothing is left to clean up.
            throw new EMPException("Failed to initialize the formula in execute the for Action " + toString(), e);
        }

        try {
            FormulaValue counterValue = cycleCounterFormula.getValue();
            // Stored as a FormulaValue object, the form the variable controller and
            // GetKCollFromICollByCycleIndex cast it back to.
            aContext.addDataField(ctName, counterValue);

            // Runs until the condition is false or an exception escapes; a condition that never
            // becomes false keeps looping.
            for (;;) {
                FormulaValue value = cycleConditionFormula.getValue();

                // data type 3 is boolean
                if (value.nDataType != FormulaValue.dtBOOL) {
                    // A non-boolean condition ends the loop with an error, even after earlier
                    // passes have run.
                    throw new EMPException("For condition formula return not boolean data type formula:"
                            + cycleCondition);
                } else {
                    // True, execute the procedure and update the counter
                    if (value.bBooleanValue()) {
                        // Only the last pass's result is kept. With a counter starting at 0, a
                        // condition true below 3 and an updator adding 1, the body runs for 0, 1
                        // and 2, and the third pass's result is returned; if the condition is
                        // false at the start, execute returns null.
                        retValue = procedure.execute(context);
                        FormulaValue aValue = cycleUpdatorFormula.getValue();
                        aContext.setDataValue(ctName, aValue);
                    } else
                        break;
                }
            }

        } catch (EMPException ee) {
            throw ee;
        } catch (Exception e1) {
            // Non-EMP exceptions are wrapped without an extra message.
            throw new EMPException(e1);
        } finally {
            // Remove the counter
            try {
                // A failed removal is ignored, so it cannot replace the loop's own exception or
                // result.
                context.removeDataElement(ctName);
            } catch (Exception e1) {
            }
        }

        EMPLog.log(EMPConstance.EMP_FLOW, EMPLog.DEBUG, 0, "Execute the For Action procedure " + getName() + " End.");

        return retValue;
    }

    /**
     * addAction
     */
    public void addAction(Action action) {
        // The action receives this action's flow at the moment it is added; a later setFlow passes
        // the new flow to the procedure.
        action.setFlow(this.getFlow());
        procedure.addAction(action);
    }

    /**
     * Returns the cycleCondition.
     * 
     * @return String
     */
    public String getCycleCondition() {
        return cycleCondition;
    }

    /**
     * Sets the cycleCondition.
     * 
     * @param cycleCondition
     *            The cycleCondition to set
     */
    public void setCycleCondition(String cycleCondition) {
        this.cycleCondition = cycleCondition;
    }

    /**
     * Returns the cycleCounter.
     * 
     * @return String
     */
    public String getCycleCounter() {
        return cycleCounter;
    }

    /**
     * Sets the cycleCounter.
     * 
     * @param cycleCounter
     *            The cycleCounter to set
     */
    public void setCycleCounter(String cycleCounter) {
        this.cycleCounter = cycleCounter;
    }

    /**
     * Returns the cycleUpdator.
     * 
     * @return String
     */
    public String getCycleUpdator() {
        return cycleUpdator;
    }

    /**
     * Sets the cycleUpdator.
     * 
     * @param cycleUpdator
     *            The cycleUpdator to set
     */
    public void setCycleUpdator(String cycleUpdator) {
        this.cycleUpdator = cycleUpdator;
    }

    /**
     * setFlow.(set the flow to the procedure and other actions)
     */
    public void setFlow(Flow flow) {
        // Keeps the body's flow in step with this action's.
        this.flow = flow;
        procedure.setFlow(flow);
    }

    /**
     * 
     * initialize - check the expression
     */
    public void initialize() throws Exception {
        // Checked at initialize, so a missing formula fails at setup rather than on the first
        // execute.
        if (cycleCounter == null)
            throw new EMPException(" cucleCounter not set for 'For' action!");

        if (cycleCondition == null)
            throw new EMPException(" cycleCondition not set for 'For' action!");

        if (cycleUpdator == null)
            throw new EMPException(" cycleUpdator not set for 'For' action!");
    }

    /**
     * 
     * @see com.obmerex.emp.flow.Action#toString()
     */
    public String toString() {
        // XML-like description with the three formulas as attributes and the body nested inside.
        StringBuffer buf = new StringBuffer();
        buf.append("<For cycleConter=\"");
        buf.append(cycleCounter);
        buf.append("\" cycleCondition=\"");
        buf.append(cycleCondition);
        buf.append("\" cycleUpdator=\"");
        buf.append(cycleUpdator);
        buf.append("\">\n");

        buf.append(procedure.toString());
        buf.append("</For>\n");

        return buf.toString();
    }

}
