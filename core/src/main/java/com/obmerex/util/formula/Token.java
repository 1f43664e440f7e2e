package com.obmerex.util.formula;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

/**
 * One token of a formula. Type codes: -1 end, -2 int, -3 real, -5 string, -6 date, -7 $name,
 * -8 @name, -9 error, -19 none, -10 "<=", -11 ">=", -12 "!=", -14 and, -15 or, -18 bool,
 * -21 space, -22 BigInteger, -23 BigDecimal, any other value is the symbol's char code.
 * Each typed value setter also sets the matching type code.
 */
public class Token {

    int tokenType = -19;
    String tokenName = null;

    private int tokenInt;
    private Float tokenReal;
    private boolean tokenBool;
    private Date tokenDate;
    private BigInteger tokenBigInteger;
    private BigDecimal tokenDecimal;

    public Token() {
    }

    public int getType() {
        return tokenType;
    }

    public void setType(int type) {
        tokenType = type;
    }

    public String getTokenName() {
        return tokenName;
    }

    public void setTokenName(String name) {
        tokenName = name;
    }

    public int getTokenInt() {
        return tokenInt;
    }

    public void setTokenInt(int value) {
        tokenInt = value;
        tokenType = -2;
    }

    public Float getTokenReal() {
        return tokenReal;
    }

    public void setTokenReal(Float value) {
        tokenReal = value;
        tokenType = -3;
    }

    public boolean getTokenBool() {
        return tokenBool;
    }

    public void setTokenBool(boolean value) {
        tokenBool = value;
        tokenType = -18;
    }

    public Date getTokenDate() {
        return tokenDate;
    }

    public void setTokenDate(Date value) {
        tokenDate = value;
        tokenType = -6;
    }

    public BigInteger getTokenBigInteger() {
        return tokenBigInteger;
    }

    public void setTokenBigInteger(BigInteger value) {
        tokenBigInteger = value;
        tokenType = -22;
    }

    public BigDecimal getTokenDecimal() {
        return tokenDecimal;
    }

    public void setTokenDecimal(BigDecimal value) {
        tokenDecimal = value;
        tokenType = -23;
    }

    public String toString() {
        return "Token[" + tokenType + "," + tokenName + "]";
    }
}
