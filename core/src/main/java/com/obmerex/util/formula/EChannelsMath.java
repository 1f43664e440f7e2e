package com.obmerex.util.formula;

import java.math.BigDecimal;

/**
 * Arithmetic on numbers held as text.
 */
public class EChannelsMath {

    /** Sum of two decimal numbers given as text, e.g. "0.1" and "12" give "12.1". */
    public static String addBigDecimal(String a, String b) {
        return new BigDecimal(a.trim()).add(new BigDecimal(b.trim())).toPlainString();
    }
}
