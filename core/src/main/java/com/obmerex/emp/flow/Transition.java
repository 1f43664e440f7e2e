/*
 * Decides whether a flow step moves on to the step named dest, given either the step's return
 * value or the exception it threw. A condition is one of three kinds: absent; an exception pattern
 * (exception or exception: plus a class name); or a formula. A formula is parsed and evaluated
 * against variables resolved from the return value, the exception, servlet request parameters or
 * context data. Each getDest returns dest on a match and null otherwise.
 */
package com.obmerex.emp.flow;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.data.DataElement;
import com.obmerex.emp.data.DataField;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.util.formula.CFormula;
import com.obmerex.util.formula.FormulaValue;
import com.obmerex.util.formula.LexicalAnalyser;
import com.obmerex.util.formula.VariableController;

import javax.servlet.http.HttpServletRequest;

public class Transition {
    private String condition;

    private String dest;

    public String getDest(Context ctx, String retValue) {
        // With no condition the transition always matches a normal return.
        if (condition == null) {
            return dest;
        }

        // A return value carrying the exception: prefix matches the catch-all exception condition
        // or the identical marker.
        if ((retValue != null && retValue.startsWith("exception:"))
            && (condition.equals("exception") || condition.equals(retValue))) {
            return dest;
        }
        // On this path, exception conditions are never evaluated as formulas, so they fail to
        // match an ordinary return.
        if (condition.startsWith("exception")) {
            return null;
        }
        // The formula sees the return value as $retValue and no exception.
        if (getFormulaValue(condition, ctx, retValue, null)) {
            return dest;
        }
        return null;
    }

    public String getDest(Context ctx, Exception ex) {
        // Unlike the return-value overload, an absent condition never matches an exception.
        if (condition == null) {
            return null;
        }
        // Tries the full class name first, e.g. java.io.IOException gives
        // exception:java.io.IOException.
        String retValue = "exception:" + ex.getClass().getName();
        if (condition.equals("exception") || condition.equals(retValue)) {
            return dest;
        }

        String className = ex.getClass().getName();
        int pos = className.indexOf(".");
        // A class in the default package has no short form, so only the full-name match above can
        // apply.
        if (pos == -1) {
            return null;
        }
        // Tries the short name next: java.io.IOException becomes exception:IOException.
        className = className.substring(className.lastIndexOf(".") + 1);
        retValue = "exception:" + className;
        if (condition.equals(retValue)) {
            return dest;
        }
        // Only conditions that mention exception, in any case, reach the formula; a condition on
        // $retValue alone returns null here.
        pos = condition.toLowerCase().indexOf("exception");
        if (pos == -1) {
            return null;
        }
        // An exception: pattern that matched neither form is final and is not evaluated as a
        // formula.
        if (condition.startsWith("exception:")) {
            return null;
        }

        // The formula sees an empty return value and the thrown exception as $exception.
        if (getFormulaValue(condition, ctx, "", ex)) {
            return dest;
        }

        return null;
    }

    private boolean getFormulaValue(String formula, Context aContext, String retValue, Exception exceptValue) {
        String retStr = retValue;
        Exception exception = exceptValue;
        // Null or empty formulas count as false without parsing.
        if (formula == null)
            return false;
        if (formula.length() == 0)
            return false;
        LexicalAnalyser lexical = new LexicalAnalyser();
        CFormula valueFormula = new CFormula();

        try {
            lexical.parseTheFormula(formula);
            valueFormula.setVariableController(new VariableController() {
                public FormulaValue getVariableValue(String var) throws Exception {
                    // 以'$'开头的变量从返回值、异常、请求参数或上下文数据中取值
                    char nType = var.charAt(0);
                    // The first character picks the variable kind and is then stripped; $retValue
                    // leaves retValue.
                    var = var.substring(1);
                    FormulaValue aValue = null;
                    if (nType == '$') {
                        aValue = new FormulaValue();
                        // Starts as an error value, so a lookup that matches no branch below
                        // yields dtERROR.
                        aValue.nDataType = FormulaValue.dtERROR;
                        if (var.equals("retValue")) {
                            aValue.nDataType = FormulaValue.dtSTRING;
                            aValue.sStringValue(retStr);
                        } else if (var.equals("exception")) {
                            aValue.nDataType = FormulaValue.dtOBJECT;
                            aValue.setValue(exception);
                        } else if(var.startsWith("_req.")){
                            HttpServletRequest req = (HttpServletRequest) aContext.getDataValue(EMPConstance.SERVLET_REQUEST);
                            if(req != null) {
                                // Drops the five-character _req. prefix, so $_req.x reads request
                                // parameter x.
                                String reqVar = var.substring(5);
                                String reqVal = req.getParameter(reqVar);
                                aValue.setValue(reqVal);
                            } else {
                                // With no servlet request in the context, the variable keeps the
                                // error value set above.
                                EMPLog.log(EMPConstance.EMP_FORMULA, EMPLog.ERROR, 0,
                                            "Formula Error in Do transition formula for "
                                            + Transition.this.toString() + " get servlet request valuable but " +
                                            		"HTTPServletRequest not set in context!");
                            }
                        } else {
                            try {
                                DataElement ele = aContext.getDataElement(var);
                                // A data field yields its value, with a string kept as a string;
                                // any other element, such as a collection, is passed as the
                                // element itself.
                                if (ele instanceof DataField) {
                                    Object value = aContext.getDataValue(var);
                                    if (value instanceof String) {
                                        aValue.sStringValue((String) value);
                                    }
                                    else {
                                        aValue.setValue(value);
                                    }
                                }
                                else {
                                    aValue.setValue(ele);
                                }
                            }
                            catch (Exception ex) {
                                // A failed lookup is logged, and the variable keeps the error
                                // value instead of aborting the formula.
                                EMPLog.log(EMPConstance.EMP_FORMULA, EMPLog.ERROR, 0,
                                        "Formula Error in Do transition formula for "
                                        + Transition.this.toString(), ex);
                            }
                        }
                    } else {
                        // Variables that do not start with $ resolve to an error value.
                        aValue = new FormulaValue();
                        aValue.nDataType = FormulaValue.dtERROR;
                    }
                    return aValue;
                }
            });
            valueFormula.setContent(lexical);
            FormulaValue ret;
            ret = valueFormula.getValue();
            // The formula's result, read as a boolean, decides the match.
            return ret.bBooleanValue();
        } catch (Exception e) {
            // Any exception during parsing or evaluation is logged and counts as no match, so it
            // never reaches the caller.
            EMPLog.log(EMPConstance.EMP_FORMULA, EMPLog.ERROR, 0,
                    "Formula Error in Do transition formula for "
                    + this.toString(), e);
            return false;
        }
    }

    /**
     * @return the condition
     */
    public String getCondition() {
        return condition;
    }

    /**
     * @param condition
     *            the condition to set
     */
    public void setCondition(String condition) {
        this.condition = condition;
    }

    /**
     * @return the dest
     */
    public String getDest() {
        return dest;
    }

    /**
     * @param dest
     *            the dest to set
     */
    public void setDest(String dest) {
        this.dest = dest;
    }
    
    public String toString(){
        return "<transition dest=\"" + dest + "\" condition=\"" + condition + "\"/>";
    }
}
