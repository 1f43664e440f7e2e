package com.obmerex.util.formula;

import java.util.Vector;

/**
 * Evaluates an @function that FunctionManager does not know. The name comes without its '@',
 * the arguments as evaluated FormulaValues.
 */
public interface FunctionController {

    public FormulaValue getFunctionValue(String name, Vector args) throws Exception;
}
