package com.obmerex.util.formula;

/**
 * A symbol or keyword of the formula language and the token type it produces.
 */
public class Symbol {

    private String string;
    private int type;

    public Symbol(String string, int type) {
        this.string = string;
        this.type = type;
    }

    public String getString() {
        return string;
    }

    public int getType() {
        return type;
    }
}
