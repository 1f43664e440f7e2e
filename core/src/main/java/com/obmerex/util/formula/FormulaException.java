/*
 * Checked exception for failures while a formula is evaluated, with a message and an optional
 * cause.
 */
package com.obmerex.util.formula;

/**
 * Error while evaluating a formula.
 */
public class FormulaException extends Exception {

    public FormulaException(String message) {
        super(message);
    }

    public FormulaException(String message, Throwable cause) {
        super(message, cause);
    }
}
