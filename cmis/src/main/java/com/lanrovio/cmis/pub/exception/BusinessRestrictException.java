/*
 * Checked exception carrying only a message, outside the CMISException hierarchy.
 */
package com.lanrovio.cmis.pub.exception;

public class BusinessRestrictException extends Exception {
    public BusinessRestrictException(String msg) {
        super(msg);
    }

}
