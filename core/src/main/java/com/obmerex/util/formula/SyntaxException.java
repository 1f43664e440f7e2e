package com.obmerex.util.formula;

/**
 * Error while reading the text of a formula.
 */
public class SyntaxException extends Exception {

    public SyntaxException(String message) {
        super(message);
    }

    public SyntaxException(String message, Throwable cause) {
        super(message, cause);
    }
}
