package com.obmerex.util.formula;

/**
 * Supplies the value of a $variable of a formula; the name comes with its '$'.
 */
public interface VariableController {

    public FormulaValue getVariableValue(String name) throws Exception;
}
